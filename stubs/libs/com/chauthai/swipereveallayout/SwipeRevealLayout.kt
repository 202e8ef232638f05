// Stand-in for the SwipeRevealLayout library: first child is the hidden layer, second the main layer;
// a horizontal drag on the main layer reveals the hidden layer from the drag edge.
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * Imitates the library's two-layer swipe: a touch that moves sideways past the touch slop, and
 * more than it moves vertically, becomes a drag that shifts the main layer's translationX, clamped
 * between zero and the hidden layer's width toward the drag edge, and the hidden layer is visible
 * only while that offset is nonzero.
 */
class SwipeRevealLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private var dragEdge = DRAG_EDGE_LEFT
    private var lockDrag = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false

    private val hiddenLayer: View? get() = if (childCount > 1) getChildAt(0) else null
    private val mainLayer: View? get() = if (childCount > 1) getChildAt(1) else null

    fun setDragEdge(dragEdge: Int) {
        this.dragEdge = dragEdge
        setOffset(0f)
        requestLayout()
    }

    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            width = maxOf(width, child.measuredWidth)
            height = maxOf(height, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
        val innerHeight = measuredHeight - paddingTop - paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.layoutParams.height == LayoutParams.MATCH_PARENT) {
                child.measure(
                    MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY)
                )
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val rightEdge = child == hiddenLayer && dragEdge == DRAG_EDGE_RIGHT
            val left = if (rightEdge) r - l - paddingRight - child.measuredWidth else paddingLeft
            child.layout(left, paddingTop, left + child.measuredWidth, paddingTop + child.measuredHeight)
        }
        hiddenLayer?.visibility = if (mainLayer!!.translationX != 0f) VISIBLE else INVISIBLE
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag || mainLayer == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startDrag(ev)
            MotionEvent.ACTION_MOVE -> if (!dragging && isHorizontalDrag(ev)) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag || mainLayer == null) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startDrag(ev)
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && isHorizontalDrag(ev)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) setOffset(startOffset + ev.x - downX)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val range = hiddenLayer?.width ?: 0
                    // On release the stub jumps straight to open or closed, choosing open only
                    // past half the hidden layer's width, with no animation or fling speed, unlike
                    // the library, which settles the layer through ViewDragHelper.
                    val open = abs(mainLayer!!.translationX) > range / 2f
                    setOffset(if (!open) 0f else if (dragEdge == DRAG_EDGE_LEFT) range.toFloat() else -range.toFloat())
                }
                dragging = false
            }
        }
        return true
    }

    private fun startDrag(ev: MotionEvent) {
        downX = ev.x
        downY = ev.y
        startOffset = mainLayer?.translationX ?: 0f
        dragging = false
    }

    private fun isHorizontalDrag(ev: MotionEvent): Boolean {
        val dx = abs(ev.x - downX)
        return dx > touchSlop && dx > abs(ev.y - downY)
    }

    private fun setOffset(offset: Float) {
        val main = mainLayer ?: return
        val range = (hiddenLayer?.width ?: 0).toFloat()
        main.translationX = if (dragEdge == DRAG_EDGE_LEFT) offset.coerceIn(0f, range) else offset.coerceIn(-range, 0f)
        hiddenLayer?.visibility = if (main.translationX != 0f) VISIBLE else INVISIBLE
    }

    companion object {
        const val DRAG_EDGE_LEFT = 1
        const val DRAG_EDGE_RIGHT = 2
    }
}
