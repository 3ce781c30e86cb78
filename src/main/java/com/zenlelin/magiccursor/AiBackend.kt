package com.zenlelin.magiccursor

import android.graphics.Bitmap

/**
 * The returned bitmap may be null, leaving only the caption.
 */
interface AiBackend {
    /** Streams the answer; [onText] receives the growing text. Returns the final text. */
    fun stream(turns: List<Turn>, system: String, onText: (String) -> Unit): String

    /** Generates a picture; returns (caption, image). */
    fun image(turns: List<Turn>): Pair<String, Bitmap?>
}
