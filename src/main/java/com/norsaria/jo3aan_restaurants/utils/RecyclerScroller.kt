package com.norsaria.jo3aan_restaurants.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls load once each time a downward scroll reaches the last item; it fires again only after
 * the list has grown or been scrolled away from its end. onScrollUp and onScrollDown, when given,
 * follow the direction of each scroll.
 */
class RecyclerScroller(
    private val onScrollUp: (() -> Unit)? = null,
    private val onScrollDown: (() -> Unit)? = null,
    private val load: () -> Unit
) : RecyclerView.OnScrollListener() {

    private var loadedAtCount = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy < 0) onScrollUp?.invoke() else if (dy > 0) onScrollDown?.invoke()
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val count = manager.itemCount
        if (manager.findLastVisibleItemPosition() < count - 1) {
            loadedAtCount = -1
        } else if (dy > 0 && count != loadedAtCount) {
            loadedAtCount = count
            load()
        }
    }
}
