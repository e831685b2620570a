package com.evnevia.coopradio.model

/**
 * One entry of the drawer menu: icon and name are resource ids, value is the link (or, for the
 * header, the logo URL). opensExternally marks the entry that leaves the app (WhatsApp).
 */
class SocialLink(
    val icon: Int,
    val name: Int,
    val value: String? = null,
    val opensExternally: Boolean = false
)
