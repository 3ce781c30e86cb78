/*
 * Exercises Panel, the chat sheet shown over a screenshot, against a GeminiStub server whose URL
 * replaces GeminiDirect.base, so requests go to a local server. answer alternates sleeping with
 * idling the main looper until the progress bar hides, then reads the newest reply from the view
 * tree by child position. Photos is registered under the media store authority to catch saved
 * pictures. RulesTest checks Markdown rendering, the picture-request rule and a turn's JSON
 * without any UI.
 */
package com.zenlelin.magiccursor

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import geministub.GeminiStub
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** Stands in for the device's media store, keeping each inserted picture in a file. */
class Photos : ContentProvider() {
    /**
     * One temp file is made per insert, in insert order. Tests read the files back to check the
     * saved pixels.
     */
    val saved = ArrayList<File>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The returned Uri ends in the number of inserts so far, so the first insert gives one
        // ending in 1.
        saved += File.createTempFile("photo", ".png"); return Uri.withAppendedPath(uri, "${saved.size}")
    }
    /**
     * Always opens the newest file, so a write that follows an insert lands in the file just made.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(saved.last(), ParcelFileDescriptor.parseMode(mode))
    /**
     * Queries, type lookups, deletes and updates do nothing.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "AIzaSyStandInKey0123456789"
    /**
     * The stub is built with this key, and the wrong-key test expects a different key to be
     * refused.
     */
    private val stub = GeminiStub(key)
    /**
     * Panel is built on a running MagicService, which adds its bubble window first.
     */
    private val service = Robolectric.setupService(MagicService::class.java)
    /**
     * A white 120 × 80 screenshot. The answers report this size, and the colour checks measure
     * tint against it.
     */
    private val shot = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    /**
     * Counts calls of Panel's close callback. The close tests expect exactly one call per opening.
     */
    private var closed = 0
    private lateinit var sheet: View

    @Before fun setUp() {
        freshPrefs(); Prefs.setApiKey(app, key)
        // GeminiDirect keeps its endpoint, model and image indexes and web flag in shared state.
        // The fallback test changes some of it, so every test resets all four.
        GeminiDirect.base = stub.url; GeminiDirect.modelIdx = 0; GeminiDirect.imageIdx = 0; GeminiDirect.webOk = true
    }

    /**
     * Stops the stub's server after each test.
     */
    @After fun tearDown() = stub.close()

    private fun open(): Panel {
        val p = Panel(service, shot) { closed++ }
        // Idling lets show finish adding the sheet, which is then the newest window.
        p.show(); idle()
        sheet = windows(app).last()
        return p
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    private fun view(text: String) = sheet.find(text)!!
    private val input get() = view("Ask Magic Cursor") as EditText
    /**
     * Positions inside the sheet's first child: 2 is the progress bar, 3 is the scroller holding
     * the chat list, and 4 is the suggestion chips.
     */
    private fun part(i: Int) = ((sheet as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(i)
    private val bar get() = part(2)
    private val chat get() = (part(3) as ViewGroup).getChildAt(0) as LinearLayout
    private val chips get() = part(4)

    /** Waits until the request ends (the rainbow bar stops) and returns the newest answer's text. */
    private fun answer(): TextView {
        // Waits up to ten seconds. Each pass sleeps so the request can progress, then idles so
        // that work posted to the main thread runs.
        val end = System.currentTimeMillis() + 10000
        do { Thread.sleep(20); idle() } while (bar.visibility == View.VISIBLE && System.currentTimeMillis() < end)
        // Each reply is a row whose first child is its text.
        return (chat.getChildAt(chat.childCount - 1) as LinearLayout).getChildAt(0) as TextView
    }

    /**
     * The keyboard's send action submits the box.
     */
    private fun ask(q: String): TextView { input.setText(q); input.onEditorAction(EditorInfo.IME_ACTION_SEND); return answer() }

    @Test fun typedQuestionsStreamRenderedAnswersWithTheScreenshotThenTheHistory() {
        open()
        val first = ask("What is on my screen?")
        assertTrue(first.text.startsWith("You asked: What is on my screen?"))
        // The first turn is the only one received so far, and it carries the 120 × 80 screenshot.
        assertTrue(first.text.contains("Turns received: 1"))
        assertTrue(first.text.contains("Picture: 120×80 px in this turn"))
        // The interim progress text is gone once the answer arrives. Bold is shown as a StyleSpan
        // with no asterisks left.
        assertFalse(first.text.contains("Reading the question"))
        assertFalse(first.text.contains("**"))
        assertTrue((first.text as Spanned).getSpans(0, first.text.length, StyleSpan::class.java).isNotEmpty())
        assertEquals(View.GONE, chips.visibility)

        input.setText("And what next?"); view("➤").performClick()
        val second = answer()
        // Three turns reach the server: question, answer, question. The screenshot stays only in
        // the first turn.
        assertTrue(second.text.contains("Turns received: 3"))
        assertTrue(second.text.contains("Picture: none in this turn, 1 in all"))

        view("Copy").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Copy puts the chat on the clipboard as Markdown, with each question as a heading.
        assertTrue(clip.startsWith("## You asked: What is on my screen?"))
        sheet.find("Share")!!.performClick()
        // Share starts a chooser, and after idle the sheet has closed once.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        idle()
        assertEquals(1, closed)
    }

    @Test fun aChipAsksItsText() {
        open()
        view("Summarize").performClick()
        assertTrue(answer().text.startsWith("You asked: Summarize"))
        // The chips hide once a question is sent.
        assertEquals(View.GONE, chips.visibility)
    }

    /**
     * A picture reply's row holds the text at index 0 and the ImageView at index 1.
     */
    private fun pictureIn(t: TextView) =
        ((t.parent as ViewGroup).getChildAt(1) as ImageView).drawable.let { (it as BitmapDrawable).bitmap }

    @Test fun picturesShowSaveAndATweakBuildsOnTheLastOne() {
        // Registered under MediaStore.AUTHORITY, so Save to Photos writes into Photos.
        val photos = Robolectric.setupContentProvider(Photos::class.java, MediaStore.AUTHORITY)
        open()
        val made = ask("Draw me a red picture of this")
        assertEquals("Here is your picture, 120×80, tinted red.", made.text.toString())
        // The centre pixel of the 120 × 80 picture.
        val red = pictureIn(made).getPixel(60, 40)
        assertTrue(Color.red(red) > 220 && Color.green(red) < 180)
        view("Save to Photos").performClick()
        assertEquals("Saved to Photos", ShadowToast.getTextOfLatestToast())
        // The single saved file holds the same pixel as the picture on screen.
        assertEquals(red, BitmapFactory.decodeFile(photos.saved.single().path).getPixel(60, 40))

        // Blue over the red picture, not over the white screenshot.
        val tweak = pictureIn(ask("Now make it blue"))
        assertTrue(Color.green(tweak.getPixel(60, 40)) < 170)
    }

    @Test fun aPictureReplyWithNeitherTextNorPictureSaysSoAndRecordsNoPicture() {
        // A one-route server on a free loopback port answers every request with a candidate whose
        // parts are empty.
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> val b = """{"candidates":[{"content":{"parts":[]}}]}""".toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        // Points GeminiDirect at that server instead of the stub.
        GeminiDirect.base = "http://127.0.0.1:${empty.address.port}"
        val panel = open()
        // finally stops the server even when ask throws.
        val reply = try { ask("Draw me a cat picture") } finally { empty.stop(0) }
        val said = "I couldn't make that picture. Try describing it differently."
        assertEquals(said, reply.text.toString())
        assertEquals(View.VISIBLE, reply.visibility)
        @Suppress("UNCHECKED_CAST")
        val turns = Panel::class.java.getDeclaredField("turns").apply { isAccessible = true }.get(panel) as List<Turn>
        // Read from Panel's private turns: the fallback message is kept as the last turn's text.
        assertEquals(said, turns.last().text)
    }

    @Test fun voiceFillsTheBoxAndSendsTheFinalResult() {
        open()
        // Without the record permission, the mic button only shows a toast.
        view("🎙").performClick()
        assertEquals("Allow the microphone in the Magic Cursor app to talk.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognizer = ComponentName("speech", "speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        // A service answering the recognition interface makes speech recognition available.
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val box = input
        view("🎙").performClick()
        // While the recogniser listens, the box's hint changes.
        assertEquals("Listening…", box.hint)
        val speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun heard(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
        // Partial results fill the box without sending it.
        speech.triggerOnPartialResults(heard("what is"))
        assertEquals("what is", box.text.toString())
        speech.triggerOnResults(heard("what is this"))
        // The final result is sent as the question.
        assertTrue(answer().text.startsWith("You asked: what is this"))
    }

    @Test fun withoutAKeyNothingIsSent() {
        Prefs.setApiKey(app, "")
        open()
        view("Explain this").performClick()
        assertEquals("Add your Gemini API key in the Magic Cursor app first.", ShadowToast.getTextOfLatestToast())
        // The chat holds only the screenshot row; nothing was added for the chip.
        assertEquals(1, chat.childCount)
        assertEquals(View.VISIBLE, chips.visibility)
    }

    @Test fun aWrongKeyShowsTheKeyMessageAndDropsTheQuestion() {
        Prefs.setApiKey(app, "AIzaSyWrongKey000000000000")
        open()
        // A refused key produces the key message as the reply.
        assertEquals("Your Gemini API key doesn't work. Open Magic Cursor settings and paste a new one.",
            ask("Hello?").text.toString())
        Prefs.setApiKey(app, key)
        // One turn after the key is fixed shows that the failed question was dropped from the
        // history.
        assertTrue(ask("Hello again?").text.contains("Turns received: 1"))
    }

    @Test fun anUnknownModelFallsBackAndRefusedToolsAreRetriedWithout() {
        // The stub does not serve the first model and refuses the web tools.
        stub.unserved = setOf(GeminiDirect.MODELS[0]); stub.refuseTools = true
        open()
        val a = ask("Any news?")
        assertTrue(a.text.contains("Web tools: off"))
        // The answer came without tools, and modelIdx moved on to the next model, index 1.
        assertEquals(1, GeminiDirect.modelIdx)
    }

    @Test fun backKeyCloseButtonAndATapOutsideEachCloseOnce() {
        open()
        sheet.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // The second BACK arrives after closing and must not call the callback again.
        sheet.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertEquals(1, closed)
        assertFalse(windows(app).contains(sheet))
        open(); view("✕").performClick(); idle()
        assertEquals(2, closed)
        // A click on the sheet itself counts as a tap outside, which closes it.
        open(); sheet.performClick(); idle()
        assertEquals(3, closed)
        // Only the service's bubble window is left.
        assertEquals(1, windows(app).size)
    }
}

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun markdownRendersBlocksAndInlineStyles() {
        // The input covers a heading, inline bold, italic and code, a lone asterisk, a bullet with
        // a nested bullet, a "2)" line, a rule and a fenced block.
        val out = Md.render("# Title\nSome **bold**, *it*, `code` and a * b\n- item\n  - nested\n2) second\n---\n```\nx = 1\n```",
            Palette(false), 1f)
        // Markers are stripped and the lone asterisk in "a * b" stays. The rule becomes an empty
        // line, and the fence lines vanish.
        assertEquals("Title\nSome bold, it, code and a * b\nitem\nnested\n2) second\n\nx = 1", out.toString())
        fun <T> marked(type: Class<T>, test: (T) -> Boolean = { true }) =
            out.getSpans(0, out.length, type).filter(test).map { out.substring(out.getSpanStart(it), out.getSpanEnd(it)) }
        assertEquals(listOf("Title", "bold"), marked(StyleSpan::class.java) { it.style == android.graphics.Typeface.BOLD })
        assertEquals(listOf("it"), marked(StyleSpan::class.java) { it.style == android.graphics.Typeface.ITALIC })
        assertEquals(listOf("Title"), marked(android.text.style.RelativeSizeSpan::class.java))
        assertEquals(listOf("code", "x = 1"), marked(android.text.style.TypefaceSpan::class.java))
        assertEquals(listOf("item", "nested"), marked(android.text.style.BulletSpan::class.java))
        // After the first LeadingMarginSpan, the next two report margins of 14 and 4 at scale 1f.
        assertEquals(listOf(14, 4), out.getSpans(0, out.length, android.text.style.LeadingMarginSpan.Standard::class.java)
            .drop(1).map { it.getLeadingMargin(true) })
    }

    @Test fun picturesAreWantedWhenAskedForOrWhenTweakingOne() {
        assertTrue(Ai.wantsImage("Draw me a cat picture", false))
        assertFalse(Ai.wantsImage("What is in this image?", false))
        // "Make it bigger" asks for a picture only when the second argument is true.
        assertFalse(Ai.wantsImage("Make it bigger", false))
        assertTrue(Ai.wantsImage("Make it bigger", true))
    }

    @Test fun aTurnPutsThePictureBeforeTheTextAndSkipsEmptyText() {
        // A 4 × 4 bitmap with text gives the image part first, as JPEG inline data.
        val parts = Turn("user", "hi", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).toJson().getJSONArray("parts")
        assertEquals("image/jpeg", parts.getJSONObject(0).getJSONObject("inline_data").getString("mime_type"))
        assertEquals("hi", parts.getJSONObject(1).getString("text"))
        // Empty text with no picture gives no parts at all.
        assertEquals(0, Turn("model", "").toJson().getJSONArray("parts").length())
    }
}
