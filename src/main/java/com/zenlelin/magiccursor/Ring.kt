/*
 * Strokes a rounded rectangle with a sweep gradient rotated by the caller's angle, so animating
 * the angle makes the colours travel around the outline. Three wide translucent strokes form a
 * glow, then a thin opaque stroke goes on top. Paint, matrix and path are reused between calls,
 * but the shader is rebuilt each time because it is centred on the given rect.
 */
package com.zenlelin.magiccursor

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SweepGradient

/**
 * A rotating multicolor sweep ring with soft glow layers,
 * drawn along a rounded-rect path.
 */
class Ring(private val density: Float) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val m = Matrix()
    private val path = Path()

    fun draw(c: Canvas, r: RectF, angle: Float, radius: Float) {
        val shader = SweepGradient(r.centerX(), r.centerY(), Palette.RING, null)
        // Rotating the shader's local matrix about the rect centre turns the colours without
        // moving the path.
        m.setRotate(angle, r.centerX(), r.centerY())
        shader.setLocalMatrix(m)
        paint.shader = shader
        path.reset(); path.addRoundRect(r, radius, radius, Path.Direction.CW)
        // layered glow, then crisp core
        floatArrayOf(14f, 9f, 5f).forEachIndexed { i, w ->
            paint.strokeWidth = w * density
            // Opacity rises as the stroke narrows: 14 dp at alpha 28, 9 dp at 50 and 5 dp at 90.
            paint.alpha = intArrayOf(28, 50, 90)[i]
            c.drawPath(path, paint)
        }
        paint.strokeWidth = 2.6f * density
        paint.alpha = 255
        c.drawPath(path, paint)
    }
}
