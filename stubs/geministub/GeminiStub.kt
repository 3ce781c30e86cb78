/*
 * Stand-in for Google's Gemini API, which can't be reached here: the two calls GeminiDirect makes,
 * served by the JDK's HTTP server on 127.0.0.1 at a free port. Point GeminiDirect.base at url.
 * Answers are worked out from each request: the streamed answer is Markdown that tells what was
 * received, and a picture request gets the picture sent (or a blank canvas) tinted by a colour
 * the prompt names. Errors come as the service sends them: a wrong key is a 400 about the API key,
 * a model in unserved a 404, and web tools a 400 while refuseTools is set.
 */
package geministub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class GeminiStub(private val key: String) : AutoCloseable {

    @Volatile var unserved: Set<String> = emptySet()
    @Volatile var refuseTools = false

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1beta/models/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private val colours = mapOf("red" to 0xE53935, "green" to 0x43A047, "blue" to 0x1E88E5,
        "yellow" to 0xFDD835, "purple" to 0x8E24AA, "orange" to 0xFB8C00, "pink" to 0xEC407A)

    private fun handle(ex: HttpExchange) {
        val (model, call) = ex.requestURI.path.removePrefix("/v1beta/models/").split(":", limit = 2)
            .let { it[0] to it.getOrElse(1) { "" } }
        val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        when {
            ex.requestHeaders.getFirst("x-goog-api-key") != key ->
                error(ex, 400, "API key not valid. Please pass a valid API key.")
            model in unserved -> error(ex, 404, "models/$model is not found for API version v1beta.")
            req.has("tools") && refuseTools ->
                error(ex, 400, "Tool use with google_search is not supported for this model.")
            call == "streamGenerateContent" -> stream(ex, req)
            call == "generateContent" -> image(ex, req)
            else -> error(ex, 404, "Method $call is not found.")
        }
    }

    private fun error(ex: HttpExchange, code: Int, msg: String) =
        send(ex, code, JSONObject().put("error", JSONObject().put("code", code).put("message", msg)).toString())

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** The last user turn's text and picture, if any. */
    private fun lastAsk(req: JSONObject): Pair<String, BufferedImage?> {
        val contents = req.getJSONArray("contents")
        val parts = contents.getJSONObject(contents.length() - 1).getJSONArray("parts")
        var text = ""; var img: BufferedImage? = null
        for (i in 0 until parts.length()) {
            val p = parts.getJSONObject(i)
            p.optJSONObject("inline_data")?.let {
                img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(it.getString("data"))))
            }
            if (p.has("text")) text += p.getString("text")
        }
        return text to img
    }

    private fun part(text: String, thought: Boolean = false) = JSONObject().put("candidates", JSONArray().put(
        JSONObject().put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(
            JSONObject().put("text", text).apply { if (thought) put("thought", true) }))))).toString()

    private fun stream(ex: HttpExchange, req: JSONObject) {
        val (q, img) = lastAsk(req)
        val pictures = (0 until req.getJSONArray("contents").length()).count {
            req.getJSONArray("contents").getJSONObject(it).toString().contains("inline_data")
        }
        val answer = listOf(
            "## You asked: $q\n",
            "- **Turns received:** ${req.getJSONArray("contents").length()}\n",
            "- **Picture:** ${img?.let { "${it.width}×${it.height} px" } ?: "none"} in this turn, $pictures in all\n",
            "- **Web tools:** ${if (req.has("tools")) "on" else "off"}\n",
            "\nThis answer was worked out by the *stand-in* from your request.")
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        for (chunk in listOf(part("Reading the question", thought = true)) + answer.map { part(it) }) {
            out.write("data: $chunk\r\n\r\n".toByteArray()); out.flush()
        }
    }

    private fun image(ex: HttpExchange, req: JSONObject) {
        val (q, sent) = lastAsk(req)
        val name = colours.keys.firstOrNull { Regex("\\b$it\\b", RegexOption.IGNORE_CASE).containsMatchIn(q) }
        val tint = colours[name] ?: 0x808080
        val w = sent?.width ?: 256; val h = sent?.height ?: 256
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // Each pixel is the average of the sent pixel (white on a blank canvas) and the tint.
        for (y in 0 until h) for (x in 0 until w) {
            val s = sent?.getRGB(x, y) ?: 0xFFFFFF
            var rgb = 0
            for (sh in intArrayOf(16, 8, 0)) rgb = rgb or ((((s shr sh) and 255) + ((tint shr sh) and 255)) / 2 shl sh)
            out.setRGB(x, y, rgb)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
        val caption = "Here is ${if (sent != null) "your picture" else "a new picture"}, " +
            "${w}×$h, tinted ${name ?: "grey"}."
        send(ex, 200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
            JSONObject().put("role", "model").put("parts", JSONArray()
                .put(JSONObject().put("text", caption))
                .put(JSONObject().put("inlineData", JSONObject().put("mimeType", "image/png")
                    .put("data", Base64.getEncoder().encodeToString(png)))))))).toString())
    }
}
