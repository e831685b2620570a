/*
 * Backs a menu list in which row 0 is a header image loaded from the first SocialLink's value, and
 * every later row shows a link's icon and name. It passes -1 as the layout resource because
 * getView inflates its own two layouts.
 */
package com.evnevia.coopradio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evnevia.coopradio.R
import com.evnevia.coopradio.model.SocialLink

class MenuAdapter(
    context: Context,
    private val socialLinks: List<SocialLink>
) : ArrayAdapter<SocialLink>(context, -1, socialLinks) {
    /**
     * Two kinds of rows, so that the list hands back a convertView of the position's own layout.
     */
    override fun getViewTypeCount(): Int = 2

    /**
     * Position 0 is type 0, the header, and every other position is type 1, matching the layout
     * getView inflates.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    /**
     * The layout is chosen by position; convertView always comes from the same layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(
            if (position == 0) R.layout.menu_header else R.layout.menu_item,
            parent,
            false
        )

        if (position == 0) {
            // The first entry's value must be non-null; if the load fails, the placeholder
            // drawable is shown instead.
            Glide.with(view.findViewById<ImageView>(R.id.imgHeader).context)
                .load(socialLinks[position].value!!)
                .apply(RequestOptions().error(R.drawable.img_logo_placeholder))
                .into(view.findViewById<ImageView>(R.id.imgHeader))
        } else {
            // Item rows read their icon and name from the link at the same position, so the first
            // entry's icon and name never appear.
            view.findViewById<ImageView>(R.id.icon).setImageResource(socialLinks[position].icon)
            view.findViewById<TextView>(R.id.name).setText(socialLinks[position].name)
        }

        return view
    }
}
