/*
 * Slider adapter that shows each article's title as one page. Taps are reported through
 * RssAdapter2's OnRssListener, so one listener can serve both the slider and the list.
 */
package com.evnevia.coopradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prof.rssparser.Article
import com.evnevia.coopradio.R
import com.smarteist.autoimageslider.SliderViewAdapter

class RssAdapter(
    private val onRssListener: RssAdapter2.OnRssListener
) : SliderViewAdapter<RssAdapter.ViewHolder>() {

    var articles = listOf<Article>()
        set(value) {
            // Replacing the list refreshes every page of the slider.
            field = value
            notifyDataSetChanged()
        }

    override fun getCount(): Int = articles.size

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent!!.context).inflate(R.layout.item_rss, parent, false)
        )

    override fun onBindViewHolder(viewHolder: ViewHolder?, position: Int) =
        viewHolder!!.bind(articles[position])

    inner class ViewHolder(private val view: View) : SliderViewAdapter.ViewHolder(view) {
        private val description = view.findViewById<TextView>(R.id.description)

        fun bind(article: Article) {
            // A null title shows as blank rather than the text "null".
            description.text = article.title ?: ""

            // The click listener is reset on each bind, so a recycled page reports the article it
            // currently shows.
            view.setOnClickListener {
                onRssListener.onRssClick(article)
            }
        }
    }
}
