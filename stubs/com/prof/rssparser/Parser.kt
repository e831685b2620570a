/*
 * Stand-in for rss-parser 2.x (Maven Central serves only a later API): fetches the feed and reads
 * each RSS <item> with Android's XmlPullParser. A feed that cannot be fetched or parsed throws.
 */
package com.prof.rssparser

import android.util.Xml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.net.URL

data class Article(
    var title: String? = null,
    var link: String? = null,
    var description: String? = null,
    var author: String? = null,
    var image: String? = null
)

class Parser {

    suspend fun getArticles(url: String): List<Article> = withContext(Dispatchers.IO) {
        URL(url).openStream().use { input ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(input, null)
            val articles = mutableListOf<Article>()
            var article: Article? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") {
                    articles.add(article!!)
                    article = null
                }
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val current = article
                when {
                    parser.name == "item" -> article = Article()
                    current == null -> {}
                    parser.name == "title" -> current.title = parser.nextText().trim()
                    parser.name == "link" -> current.link = parser.nextText().trim()
                    parser.name == "description" -> current.description = parser.nextText().trim()
                    parser.name == "author" || parser.name == "dc:creator" -> current.author = parser.nextText().trim()
                    parser.name == "enclosure" || parser.name.startsWith("media:") ->
                        current.image = current.image ?: parser.getAttributeValue(null, "url")
                }
            }
            articles
        }
    }
}
