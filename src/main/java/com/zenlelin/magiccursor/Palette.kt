/*
 * Holds the colour ints for the light or dark scheme; each is picked from a pair of hex strings by
 * the dark flag and parsed once at construction, while accent is the same in both. The companion
 * arrays don't depend on the theme: RING ends with its first colour so a sweep gradient closes
 * without a seam, and BRAND is a three-stop set.
 */
package com.zenlelin.magiccursor

import android.graphics.Color

/** Colour set for the light or dark theme. */
class Palette(val dark: Boolean) {
    val bg = Color.parseColor(if (dark) "#1E1F20" else "#FFFFFF")
    val surface = Color.parseColor(if (dark) "#282A2C" else "#F0F4F9")
    val text = Color.parseColor(if (dark) "#E3E3E3" else "#1F1F1F")
    val sub = Color.parseColor(if (dark) "#A8ABB0" else "#5F6368")
    val userBubble = Color.parseColor(if (dark) "#333537" else "#E9EEF6")
    val line = Color.parseColor(if (dark) "#3C4043" else "#DADCE0")
    val code = Color.parseColor(if (dark) "#131314" else "#F1F3F4")
    val accent = Color.parseColor("#4285F4")

    companion object {
        val RING = intArrayOf(Color.parseColor("#4285F4"), Color.parseColor("#EA4335"),
            Color.parseColor("#FBBC04"), Color.parseColor("#34A853"), Color.parseColor("#4285F4"))
        val BRAND = intArrayOf(Color.parseColor("#6B95FF"), Color.parseColor("#8F78FF"),
            Color.parseColor("#A86BF2"))
    }
}
