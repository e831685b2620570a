/*
 * RecyclerView adapter listing RSS articles with image, title, author and description. Taps are
 * forwarded to an OnRssListener, the same interface RssAdapter uses. Assigning articles redraws
 * every row.
 */
package com.evnevia.coopradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.prof.rssparser.Article
import com.evnevia.coopradio.R

class RssAdapter2(
    private val onRssListener: OnRssListener
) : RecyclerView.Adapter<RssAdapter2.ViewHolder>() {

    var articles: List<Article> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_rss2, parent, false)
    )

    override fun getItemCount(): Int = articles.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(articles[position])

    /**
     * Callback shared with RssAdapter; the implementer receives the Article that was tapped.
     */
    interface OnRssListener {
        fun onRssClick(article: Article)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The four views are found once per holder and reused on every bind.
         */
        private val image: ImageView = view.findViewById(R.id.image)
        private val title: TextView = view.findViewById(R.id.title)
        private val author: TextView = view.findViewById(R.id.author)
        private val description: TextView = view.findViewById(R.id.description)

        fun bind(article: Article) {
            // An article image cross-fades in, and the launcher icon is shown if the load fails.
            // With no image, the launcher icon is still loaded through Glide, which also replaces
            // any image a recycled row was showing or still loading.
            if (article.image != null) {
                Glide.with(image.context).load(article.image).transition(
                    DrawableTransitionOptions.withCrossFade()
                ).apply(RequestOptions().error(R.mipmap.ic_launcher)).into(image)
            } else Glide.with(image.context).load(R.mipmap.ic_launcher).transition(
                DrawableTransitionOptions.withCrossFade()
            ).into(image)
            // Null fields become empty strings, so a recycled row never keeps the previous
            // article's text.
            author.text = article.author ?: ""
            title.text = article.title ?: ""
            description.text = article.description ?: ""

            // itemView is the holder's root view. Setting the listener on every bind makes it
            // capture this article, not the one the row held before.
            itemView.setOnClickListener {
                onRssListener.onRssClick(article)
            }
        }
    }
}
