// Stand-in for the ExpandableLayout library: a FrameLayout that shows or hides its content on toggle().
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var isExpanded = false
        private set

    init {
        visibility = GONE
    }

    fun toggle() {
        isExpanded = !isExpanded
        visibility = if (isExpanded) VISIBLE else GONE
    }
}
