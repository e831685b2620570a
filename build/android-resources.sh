#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, gives kotlinc, javac and surefire their
# classes, and runs Debian's aapt once over the app's and the libraries' resources: R for the app
# and each library package, and the resources .ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/android-libs" "$t/android-test-libs" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/android-libs" "$t/android-test-libs/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
unpack() { # aar, folder for its classes
  local d="$t/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 takes no AAPT2 <id name="x"/> in values
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/android-libs"; done
for aar in "$t"/aars/test/*.aar; do [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/android-test-libs"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/android-test-libs/com/android/tools/test_config.properties"
