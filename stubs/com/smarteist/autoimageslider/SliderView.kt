/*
 * Stand-in for the autoimageslider library (not served by Maven Central): shows one page of its
 * adapter at a time and, once auto cycling, moves to the next page every few seconds.
 */
package com.smarteist.autoimageslider

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class SliderView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var adapter: SliderViewAdapter<*>? = null
    private var position = 0
    private val cycle = object : Runnable {
        override fun run() {
            position++
            showPage()
            postDelayed(this, CYCLE_MILLIS)
        }
    }

    fun setSliderAdapter(sliderAdapter: SliderViewAdapter<*>) {
        adapter = sliderAdapter
        sliderAdapter.slider = this
        position = 0
        showPage()
    }

    fun startAutoCycle() {
        removeCallbacks(cycle)
        postDelayed(cycle, CYCLE_MILLIS)
    }

    internal fun showPage() {
        removeAllViews()
        val count = adapter?.getCount() ?: 0
        if (count > 0) addView(adapter!!.pageView(this, position % count))
    }

    private companion object {
        const val CYCLE_MILLIS = 4000L
    }
}

abstract class SliderViewAdapter<VH : SliderViewAdapter.ViewHolder> {
    internal var slider: SliderView? = null

    abstract fun getCount(): Int

    abstract fun onCreateViewHolder(parent: ViewGroup?): VH

    abstract fun onBindViewHolder(viewHolder: VH?, position: Int)

    fun notifyDataSetChanged() {
        slider?.showPage()
    }

    internal fun pageView(parent: ViewGroup, position: Int): View {
        val holder = onCreateViewHolder(parent)
        onBindViewHolder(holder, position)
        return holder.itemView
    }

    abstract class ViewHolder(val itemView: View)
}
