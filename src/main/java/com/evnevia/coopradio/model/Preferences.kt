package com.evnevia.coopradio.model

/**
 * The station's settings, as MainActivity.createApp reads them from the "app" documents.
 */
class Preferences {
    /**
     * Every field starts null, so readers must handle a setting not yet read.
     */
    var rssUrl: String? = null
    var videoInHomeUrl: String? = null
    var radioDesc: String? = null
    var radioUrl: String? = null
    var showMetadata: Boolean? = null
    var playStoreUrl: String? = null
    var socialLinks: List<SocialLink>? = null
    var logoUrl: String? = null
    var splashUrl: String? = null
}
