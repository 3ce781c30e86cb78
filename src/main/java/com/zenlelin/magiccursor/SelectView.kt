/*
 * Shows a screenshot stretched to the view and lets the user drag out a rectangle. A large enough
 * drag is mapped from view pixels to bitmap pixels on release and passed to onDone. Everything
 * outside the selection is dimmed, and a Ring outlines it, rotated by an angle that a
 * ValueAnimator cycles between attach and detach. With no selection the whole screen is dimmed and
 * the ring is inset around the edges. wholeScreen reports the full bitmap bounds without any drag.
 */
package com.zenlelin.magiccursor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Drag-to-select rectangle over a screenshot. */
class SelectView(
    ctx: Context,
    private val shot: Bitmap,
    private val onDone: (Rect) -> Unit
) : View(ctx) {
    private val d = resources.displayMetrics.density
    private val ring = Ring(d)
    private val src = Rect(0, 0, shot.width, shot.height)
    private val dst = RectF()
    /**
     * Black at alpha 120 of 255 darkens the screenshot without hiding it.
     */
    private val dim = Paint().apply { color = Color.argb(120, 0, 0, 0) }
    private val clear = Paint(Paint.FILTER_BITMAP_FLAG)
    private val sel = RectF()
    private var sx = 0f; private var sy = 0f
    private var drawing = false
    private var angle = 0f

    private val anim = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 2600; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { angle = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        // The bitmap fills the view, so if their aspect ratios differ, x and y are scaled by
        // different amounts.
        dst.set(0f, 0f, width.toFloat(), height.toFloat())
        c.drawBitmap(shot, src, dst, clear)
        // A selection under 2 px on either side counts as none, which covers a touch that has not
        // moved yet.
        if (sel.width() < 2 || sel.height() < 2) {
            c.drawRect(dst, dim)
            // Idle border: ring inset around the whole screen.
            ring.draw(c, RectF(4 * d, 4 * d, width - 4 * d, height - 4 * d), angle, 22 * d)
            return
        }
        // clipOutRect removes the selection from the dim pass, and save/restore keeps that clip
        // from affecting the ring.
        c.save(); c.clipOutRect(sel); c.drawRect(dst, dim); c.restore()
        ring.draw(c, sel, angle, 14 * d)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // A new touch discards any earlier selection.
            MotionEvent.ACTION_DOWN -> { sx = e.x; sy = e.y; drawing = true; sel.setEmpty() }
            MotionEvent.ACTION_MOVE -> if (drawing) {
                sel.set(min(sx, e.x), min(sy, e.y), max(sx, e.x), max(sy, e.y)); invalidate()
            }
            MotionEvent.ACTION_UP -> {
                drawing = false
                // Drags shorter than 24 dp on either axis are discarded; at density 3 that is 72
                // px.
                if (abs(e.x - sx) < 24 * d || abs(e.y - sy) < 24 * d) { sel.setEmpty(); invalidate() }
                else finish()
            }
        }
        // Returning true for every event keeps MOVE and UP events coming to this view.
        return true
    }

    fun wholeScreen() { sel.setEmpty(); onDone(Rect(0, 0, shot.width, shot.height)) }

    private fun finish() {
        // E.g. a 1080 px wide bitmap shown in a 540 px view gives xScale 2, so sel.left 100 maps
        // to 200.
        val xScale = shot.width.toFloat() / width
        val yScale = shot.height.toFloat() / height
        val r = Rect((sel.left * xScale).toInt(), (sel.top * yScale).toInt(),
            (sel.right * xScale).toInt(), (sel.bottom * yScale).toInt())
        // Truncation and rounding could leave the rect past the bitmap edges, so it is clamped to
        // the bitmap bounds.
        r.intersect(0, 0, shot.width, shot.height)
        onDone(r)
    }
}
