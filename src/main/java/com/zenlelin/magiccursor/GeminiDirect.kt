/*
 * Implements AiBackend over the Gemini REST API with HttpURLConnection POSTs carrying JSON built
 * from the conversation turns. stream reads a server-sent-event response and hands the caller the
 * accumulated answer as events arrive. image makes one blocking request for text plus image output
 * and decodes the picture. Both walk a model list from an index in the companion, moving on after
 * model, rate-limit or server errors and wrapping to the first model only after all have failed.
 * These indexes and the web flag are shared by every instance.
 */
package com.zenlelin.magiccursor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks straight to Google's Gemini API using the given key.
 * The key goes in the x-goog-api-key header, never the URL. Falls back through
 * the model lists on errors, strips thinking parts, and surfaces clean errors.
 */
class GeminiDirect(private val key: String) : AiBackend {

    companion object {
        val MODELS = listOf("gemini-3.5-flash-lite", "gemini-3.8-flash",
            "gemini-3.6-flash", "gemini-flash-lite-latest", "gemini-flash-latest")
        val IMAGE_MODELS = listOf("gemini-3.1-flash-image",
            "gemini-3.1-flash-lite-image", "gemini-2.5-flash-image")
        @Volatile var imageIdx = 0
        /**
         * Kept across calls, so a failed model is skipped until the whole list has failed and
         * stream resets this to 0.
         */
        @Volatile var modelIdx = 0
        /**
         * Once cleared by a tool refusal, search and URL tools are left out of every later stream
         * request. Nothing here sets it back to true.
         */
        @Volatile var webOk = true
        /** Where the API is served; a run or a test here points it at the stand-in. */
        @Volatile var base = "https://generativelanguage.googleapis.com"
    }

    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 20000
        c.readTimeout = 90000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("x-goog-api-key", key)
        return c
    }

    /**
     * Puts the turns in order under contents. Adds the system text only when non-null (image
     * passes null), the google_search and url_context tools when web is set, and TEXT plus IMAGE
     * modalities when imageOut is set.
     */
    private fun body(turns: List<Turn>, system: String?, web: Boolean, imageOut: Boolean): String {
        val root = JSONObject()
        val contents = JSONArray()
        for (t in turns) contents.put(t.toJson())
        root.put("contents", contents)
        if (system != null) root.put("system_instruction", JSONObject()
            .put("parts", JSONArray().put(JSONObject().put("text", system))))
        if (web) {
            root.put("tools", JSONArray()
                .put(JSONObject().put("google_search", JSONObject()))
                .put(JSONObject().put("url_context", JSONObject())))
        }
        if (imageOut) root.put("generationConfig", JSONObject()
            .put("responseModalities", JSONArray().put("TEXT").put("IMAGE")))
        return root.toString()
    }

    /**
     * Takes error.message from the JSON error body, or the raw body if that field is absent. An
     * empty or non-JSON body, or one with no error object, gives "HTTP <code>".
     */
    private fun readErr(c: HttpURLConnection): String = try {
        val s = c.errorStream?.bufferedReader()?.readText().orEmpty()
        JSONObject(s).getJSONObject("error").optString("message", s)
    } catch (_: Exception) { "HTTP ${c.responseCode}" }

    /**
     * Checked in order. Anything unmatched keeps the code and raw text, e.g. "Something went wrong
     * (500): Internal error".
     */
    private fun friendly(code: Int, msg: String) = when {
        code == 400 && msg.contains("API key", true) ->
            "Your Gemini API key doesn't work. Open Magic Cursor settings and paste a new one."
        code == 403 -> "Your Gemini API key was refused. Open Magic Cursor settings and check it."
        code == 429 -> "Gemini is busy or your free limit is used up. Try again in a minute."
        else -> "Something went wrong ($code): $msg"
    }

    override fun stream(turns: List<Turn>, system: String, onText: (String) -> Unit): String {
        var err = "No model answered."
        while (modelIdx < MODELS.size) {
            val model = MODELS[modelIdx]
            val useWeb = webOk
            val c = open("$base/v1beta/models/$model:streamGenerateContent?alt=sse")
            try {
                // Writing the body opens the connection, so DNS, connect or timeout failures
                // surface here and become the connection message without trying another model.
                c.outputStream.use { it.write(body(turns, system, useWeb, false).toByteArray()) }
            } catch (e: AiError) {
                c.disconnect(); throw e
            } catch (e: Exception) {
                c.disconnect(); throw AiError("Couldn't reach Gemini. Check your internet connection.")
            } catch (e: Throwable) {
                c.disconnect(); throw e
            }
            try {
                val code = c.responseCode
                if (code != 200) {
                    val msg = readErr(c); err = friendly(code, msg)
                    // server-side tools refused -> retry plain before counting as an error
                    if (useWeb && code == 400 && (msg.contains("tool", true) ||
                                msg.contains("search", true) || msg.contains("url", true))) {
                        // modelIdx is not advanced, so the same model is retried at once without
                        // tools, e.g. after a 400 whose message mentions search.
                        webOk = false; c.disconnect(); continue
                    }
                    // A missing model, a model-related 400, 429 or 5xx moves on to the next model.
                    // After the last model the index goes back to the first and the error is thrown.
                    if (code == 404 || (code == 400 && msg.contains("model", true)) ||
                        code == 429 || code >= 500) {
                        modelIdx++; c.disconnect(); continue
                    }
                    // Other failures, such as a 403 or a 400 about the API key, are thrown right
                    // away and leave modelIdx where it is.
                    throw AiError(err)
                }
                // Collects the non-thought text of every event. onText receives the whole text so
                // far, not just the new piece.
                val sb = StringBuilder()
                c.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        if (!line.startsWith("data:")) continue
                        // Drops the "data:" prefix and the space after it. Blank payloads and
                        // non-data lines such as separators are skipped.
                        val data = line.substring(5).trim()
                        if (data.isEmpty()) continue
                        try {
                            val obj = JSONObject(data)
                            val cands = obj.optJSONArray("candidates") ?: continue
                            val parts = cands.getJSONObject(0).optJSONObject("content")
                                ?.optJSONArray("parts") ?: continue
                            for (i in 0 until parts.length()) {
                                val p = parts.getJSONObject(i)
                                if (p.optBoolean("thought", false)) continue
                                val t = p.optString("text", "")
                                if (t.isNotEmpty()) sb.append(t)
                            }
                            // Called after each event that has candidate parts, even one that
                            // added no text. An event that fails to parse is silently dropped.
                            onText(sb.toString())
                        } catch (_: Exception) {}
                    }
                }
                // An empty answer is an error for this call and does not fall back to the next
                // model.
                if (sb.isEmpty()) throw AiError("Gemini didn't send an answer. Try asking again.")
                return sb.toString()
            } catch (e: AiError) { throw e }
            catch (e: Exception) {
                throw AiError("Couldn't reach Gemini. Check your internet connection.")
            } finally { c.disconnect() }
        }
        // Reached only after every model failed with a fallback error. Resetting lets the next
        // call start from the first model, and err holds the last failure.
        modelIdx = 0
        throw AiError(err)
    }

    override fun image(turns: List<Turn>): Pair<String, Bitmap?> {
        var err = "No picture model answered."
        while (imageIdx < IMAGE_MODELS.size) {
            val model = IMAGE_MODELS[imageIdx]
            val c = open("$base/v1beta/models/$model:generateContent")
            try {
                c.outputStream.use { it.write(body(turns, null, false, true).toByteArray()) }
            } catch (e: AiError) { c.disconnect(); throw e }
            catch (e: Exception) {
                c.disconnect(); throw AiError("Couldn't make the picture. Check your internet connection.")
            } catch (e: Throwable) { c.disconnect(); throw e }
            try {
                val code = c.responseCode
                if (code != 200) {
                    err = friendly(code, readErr(c))
                    // Unlike stream, every 400 moves on to the next picture model, including one
                    // about the API key.
                    if (code == 404 || code == 400 || code == 429 || code >= 500) {
                        imageIdx++; c.disconnect(); continue
                    }
                    throw AiError(err)
                }
                val root = JSONObject(c.inputStream.bufferedReader().readText())
                val parts = root.getJSONArray("candidates").getJSONObject(0)
                    .getJSONObject("content").getJSONArray("parts")
                var text = ""; var img: Bitmap? = null
                for (i in 0 until parts.length()) {
                    val p = parts.getJSONObject(i)
                    if (p.has("text") && !p.optBoolean("thought", false))
                        text += p.getString("text")
                    // Accepts both camelCase and snake_case keys. If several parts carry images,
                    // the last one wins, and undecodable bytes give a null bitmap.
                    val inline = p.optJSONObject("inlineData") ?: p.optJSONObject("inline_data")
                    if (inline != null) {
                        val bytes = Base64.decode(inline.getString("data"), Base64.DEFAULT)
                        img = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                }
                // The caption is the joined non-thought text and may be empty. The bitmap is null
                // if no image part came back.
                return text to img
            } catch (e: AiError) { throw e }
            catch (e: Exception) {
                throw AiError("Couldn't make the picture. Check your internet connection.")
            } finally { c.disconnect() }
        }
        imageIdx = 0
        throw AiError(err)
    }
}
