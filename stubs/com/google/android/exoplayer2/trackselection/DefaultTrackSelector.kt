/* Stand-in for ExoPlayer 2.9's track selector: the stand-in player has one stream and no tracks to pick. */
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector
