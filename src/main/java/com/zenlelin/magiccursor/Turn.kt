/*
 * A Turn is one conversation message that serialises to a JSON object with a role and a parts
 * array. An image, if present, comes first as an inline_data part holding a base64 JPEG at quality
 * 88; a non-empty text part follows. A turn with neither produces an empty parts array.
 */
package com.zenlelin.magiccursor

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

// ---- conversation model ----------------------------------------------------

class Turn(val role: String, val text: String, val image: Bitmap? = null) {
    fun toJson(): JSONObject {
        val parts = JSONArray()
        if (image != null) {
            val bos = ByteArrayOutputStream()
            // NO_WRAP keeps the base64 output on one line, so the JSON string gets no embedded
            // newlines.
            image.compress(Bitmap.CompressFormat.JPEG, 88, bos)
            parts.put(JSONObject().put("inline_data", JSONObject()
                .put("mime_type", "image/jpeg")
                .put("data", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP))))
        }
        if (text.isNotEmpty()) parts.put(JSONObject().put("text", text))
        return JSONObject().put("role", role).put("parts", parts)
    }
}
