/*
 * Draws a pill-shaped bar filled with a repeating colour gradient that slides sideways while
 * running. A looping ValueAnimator moves shift from 0 to 1 every 1.4 s and invalidates; onDraw
 * rebuilds the gradient offset by shift. Setting running shows and starts, or hides and stops, the
 * animation, and detaching from the window cancels it.
 */
package com.zenlelin.magiccursor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator

/** Animated rainbow progress bar. */
class RainbowBar(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shift = 0f
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1400; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { shift = it.animatedValue as Float; invalidate() }
    }
    var running = false
        set(v) { field = v; visibility = if (v) VISIBLE else INVISIBLE; if (v) anim.start() else anim.cancel() }

    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        // The nine stops span 2w and repeat the four RING colours, so the pattern repeats every w;
        // shift going from 0 to 1 moves it by exactly w, so each loop restarts seamlessly.
        p.shader = LinearGradient(w * shift - w, 0f, w * shift + w, 0f,
            intArrayOf(Palette.RING[0], Palette.RING[1], Palette.RING[2], Palette.RING[3],
                Palette.RING[0], Palette.RING[1], Palette.RING[2], Palette.RING[3], Palette.RING[0]),
            null, Shader.TileMode.REPEAT)
        // A corner radius of half the height gives fully rounded ends.
        c.drawRoundRect(0f, 0f, w, height.toFloat(), height / 2f, height / 2f, p)
    }
}
