/*
 * Shows a chat sheet about a captured screenshot in a full-screen overlay window and runs the
 * conversation behind it. show() builds the view tree and adds it to the WindowManager. A question
 * typed, tapped from a chip or spoken goes through send() or ask(), which adds it to turns and
 * calls the backend on a worker thread, then posts the result back through the main-thread
 * handler. Shared flags coordinate this: busy blocks a second question while one is running, and
 * closed turns any late posted update into a no-op once close() has run. show() must run first,
 * since it assigns every lateinit view.
 */
package com.zenlelin.magiccursor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.math.min

/*
 * The chat sheet that slides up from the bottom.
 * The screenshot is shown once at the top; after that it is a normal conversation for as long
 * as the sheet stays open.
 */
class Panel(private val ctx: Context, private val shot: Bitmap, private val onClosed: () -> Unit) {

    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Screen density, used by dp() and by every radius below; at density 2.75, dp(16f) gives 44
     * px, and dp(1f) at density 1.5 truncates to 1 px.
     */
    private val d = ctx.resources.displayMetrics.density
    private fun dp(v: Float) = (v * d).toInt()
    /**
     * The theme is chosen once, when the panel is built, so a dark-mode change while the sheet is
     * open does not restyle it.
     */
    private val p = Palette(Prefs.isDark(ctx))
    /**
     * Worker threads post every view update through this handler, because views may only be
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * These are assigned only inside show(); calling send(), ask() or close() before show() hits
     * an uninitialized lateinit property.
     */
    private lateinit var root: FrameLayout
    private lateinit var sheet: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var chat: LinearLayout
    private lateinit var bar: RainbowBar
    private lateinit var chips: HorizontalScrollView
    private lateinit var input: EditText
    private lateinit var mic: TextView
    /**
     * Non-null only after listen() has created a recognizer; it is replaced on each listen() and
     * destroyed in close().
     */
    private var speech: SpeechRecognizer? = null
    /**
     * Set once by close() and never cleared; posted callbacks check it so they leave the views of
     * a removed window alone.
     */
    internal var closed = false

    /** One conversation for the life of the sheet: every question and answer, in order. */
    private val turns = ArrayList<Turn>()

    /** Set whenever a picture is made, so the next change builds on that picture. */
    private var lastImage: Bitmap? = null

    /**
     * True from the moment ask() accepts a question until done(); while set, send(), ask() and
     * chip taps are ignored.
     */
    private var busy = false

    /**
     * The radius is given in dp and scaled here, so round(p.surface, 18f) at density 2 gives 36 px
     * corners; a strokeColor of 0 means no stroke at all.
     */
    private fun round(color: Int, radius: Float, strokeColor: Int = 0): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = radius * d
        if (strokeColor != 0) setStroke(dp(1f), strokeColor)
    }

    fun show() {
        // The back key closes the sheet on release, and returning true consumes it so it does not
        // reach anything behind the overlay.
        root = object : FrameLayout(ctx) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    close(); return true
                }
                return super.dispatchKeyEvent(event)
            }
        }.apply { setBackgroundColor(0x66000000) }
        // A tap on the dimmed area around the sheet closes it; the sheet is clickable, so taps
        // inside it are absorbed and never reach this listener.
        root.setOnClickListener { close() }

        // The sheet never exceeds 82% of the screen height; on a 2400 px tall screen that is 1968
        // px.
        val maxH = (ctx.resources.displayMetrics.heightPixels * 0.82).toInt()
        // Cap the sheet's height; when the window reports no height, the cap alone applies.
        sheet = object : LinearLayout(ctx) {
            override fun onMeasure(ws: Int, hs: Int) {
                val avail = MeasureSpec.getSize(hs)
                // With the keyboard up, a window height of 1500 px gives cap = min(1968, 1500) =
                // 1500; an unspecified height of 0 falls back to 1968.
                val cap = if (avail > 0) min(maxH, avail) else maxH
                super.onMeasure(ws, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                // Only the two top corners are rounded (28 dp); the bottom corners sit on the
                // screen edge and stay square.
                setColor(p.bg); cornerRadii = floatArrayOf(28f * d, 28f * d, 28f * d, 28f * d, 0f, 0f, 0f, 0f)
            }
            setPadding(dp(16f), dp(8f), dp(16f), dp(12f)); isClickable = true
        }
        root.addView(sheet, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        // A small rounded bar centred at the top acts as the drag handle.
        sheet.addView(View(ctx).apply { background = round(p.line, 3f) }, LinearLayout.LayoutParams(dp(36f), dp(4f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(8f)
        })

        // Header: logo, name, close.
        sheet.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(ctx).apply { setImageBitmap(logo(ctx)) }, LinearLayout.LayoutParams(dp(26f), dp(26f)))
            addView(TextView(ctx).apply {
                text = "Magic Cursor"; textSize = 18f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                // Once the word has a measured width, lay a gradient over it.
                post {
                    paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, Palette.BRAND, null, Shader.TileMode.CLAMP)
                    invalidate()
                }
                setTextColor(p.accent)
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(10f) })
            addView(iconButton("✕") { close() })
        }, LinearLayout.LayoutParams(-1, -2))

        bar = RainbowBar(ctx)
        sheet.addView(bar, LinearLayout.LayoutParams(-1, dp(3f)).apply { topMargin = dp(8f); bottomMargin = dp(6f) })
        // The bar is idle until a question is in flight; ask() turns it on and done() turns it
        // off.
        bar.running = false

        // The conversation.
        scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = false; isFillViewport = false }
        chat = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(chat)
        // Because of the weight, the conversation gives up height once the sheet reaches its cap,
        // so the chips and the asker stay inside the sheet.
        sheet.addView(scroll, LinearLayout.LayoutParams(-1, -2, 1f))

        // The screenshot, once, at the top of the conversation.
        chat.addView(ImageView(ctx).apply {
            // FIT_START with a 150 dp maximum height keeps a tall screenshot from filling the
            // sheet.
            setImageBitmap(shot); adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_START
            maxHeight = dp(150f)
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    // The outline clips the image to 14 dp rounded corners, using the view's
                    // current size.
                    o.setRoundRect(0, 0, v.width, v.height, 14 * d)
                }
            }
        }, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END; bottomMargin = dp(10f) })

        // Suggested follow-ups, shown until the conversation starts.
        chips = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(ctx).apply {
                listOf("Explain this", "Summarize", "Translate to English", "Solve it", "What is this?").forEach { s ->
                    addView(TextView(ctx).apply {
                        text = s; setTextColor(p.text); textSize = 14f
                        background = round(p.surface, 18f)
                        setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
                        // A chip sends its label straight to ask() without going through the input
                        // box; if there is no API key the chips stay visible.
                        setOnClickListener { ask(s) }
                    }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8f) })
                }
            })
        }
        sheet.addView(chips, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6f) })

        // The asker.
        sheet.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = round(p.surface, 26f)
            setPadding(dp(16f), dp(2f), dp(6f), dp(2f))
            input = EditText(ctx).apply {
                hint = "Ask Magic Cursor"; setHintTextColor(p.sub); setTextColor(p.text); textSize = 16f
                background = null; maxLines = 5; imeOptions = EditorInfo.IME_ACTION_SEND
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                // A long question wraps onto more lines rather than running off sideways.
                setHorizontallyScrolling(false)
                // Returning true consumes the send action so the keyboard does not also insert a
                // line break.
                setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEND) { send(); true } else false }
            }
            addView(input, LinearLayout.LayoutParams(0, -2, 1f))
            // Kept as a field so listen() and stopMic() can recolour it while listening.
            mic = iconButton("🎙") { listen() }
            addView(mic)
            addView(iconButton("➤") { send() }.apply { setTextColor(p.accent) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })

        // An application overlay window like this needs the draw-over-other-apps permission to be
        // granted before it can be added.
        wm.addView(root, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Resize the sheet for the keyboard so the asker stays above it, and animate the
            // window so the sheet rises instead of popping open.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            windowAnimations = android.R.style.Animation_InputMethod
        })

        // The sheet starts 600 dp below its place and slides up over 260 ms.
        sheet.translationY = 600f * d
        sheet.animate().translationY(0f).setDuration(260).start()
    }

    private fun iconButton(label: String, onTap: () -> Unit) = TextView(ctx).apply {
        text = label; setTextColor(p.sub); textSize = 20f; gravity = Gravity.CENTER
        setPadding(dp(10f), dp(8f), dp(10f), dp(8f)); setOnClickListener { onTap() }
    }

    // ---- Asking ----

    private fun send() {
        // Surrounding spaces are trimmed, so a box holding only spaces sends nothing.
        val q = input.text.toString().trim()
        if (q.isEmpty() || busy) return
        ask(q)
        // Clear the box only once ask() took the question; without a key it stays.
        if (busy) input.setText("")
    }

    /**
     * Adds the question to the conversation and fetches an answer, either as a picture or as
     * streamed text.
     */
    private fun ask(q: String) {
        if (busy) return
        // The key is read again on every question, so one added in the app while the sheet is open
        // works straight away.
        val key = Prefs.apiKey(ctx)
        if (key.isEmpty()) {
            Toast.makeText(ctx, "Add your Gemini API key in the Magic Cursor app first.", Toast.LENGTH_LONG).show(); return
        }
        // The chips disappear for good once the first question is accepted.
        chips.visibility = View.GONE
        hideKeyboard()
        addUser(q)

        // The first message also carries the screenshot, so Gemini sees what you were looking at.
        val firstQuestion = turns.isEmpty()
        // If this looks like a change to something you have already made, build it into a new picture.
        val isImageRequest = Ai.wantsImage(q, lastImage != null)
        // Only the first user turn carries the screenshot; later turns are text only.
        val userTurn = if (firstQuestion) Turn("user", q, shot) else Turn("user", q)
        turns += userTurn
        val backend: AiBackend = GeminiDirect(key)

        busy = true; bar.running = true

        // A picture request sends no history, only this question and one image: the screenshot the
        // first time, then the last picture made, so each change builds on the previous result.
        if (isImageRequest) {
            val reply = addAnswer("Making the picture…")
            Thread {
                try {
                    val (text, image) = backend.image(listOf(Turn("user", q, lastImage ?: shot)))
                    main.post {
                        if (closed) return@post
                        // With no text and no image the user gets a fallback line; with an image
                        // but blank text the text view is hidden.
                        val shown = if (text.isNotBlank() || image != null) text
                            else "I couldn't make that picture. Try describing it differently."
                        reply.text.text = Md.render(shown, p, d)
                        if (shown.isBlank()) reply.text.visibility = View.GONE
                        if (image != null) {
                            lastImage = image
                            reply.showImage(image)
                        }
                        // Only text goes into the history, so later questions see "(made a
                        // picture)" rather than the picture itself.
                        turns += Turn("model", if (shown.isBlank()) "(made a picture)" else shown)
                        done()
                    }
                } catch (e: Exception) {
                    // Dropping the last turn removes this question's user turn, so the history
                    // never holds a question without its answer.
                    main.post { if (!closed) { reply.text.text = e.message; turns.removeAt(turns.size - 1); done() } }
                }
            }.start()
            return
        }

        val reply = addAnswer("")

        Thread {
            try {
                var lastUi = 0L
                // The backend gets a copy of the turns, so the main thread can add to the list
                // without disturbing a read on the worker thread.
                val full = backend.stream(turns.toList(), Ai.SYSTEM) { soFar ->
                    val now = System.currentTimeMillis()
                    // Repaints run at most once per 60 ms: with chunks at 0, 30 and 70 ms, only
                    // the ones at 0 and 70 repaint. Skipped text is not lost, because the final
                    // post renders the full answer.
                    if (now - lastUi > 60) {                       // throttle repaints
                        lastUi = now
                        main.post { if (!closed) { reply.text.text = Md.render(soFar, p, d); follow() } }
                    }
                }
                main.post {
                    if (closed) return@post
                    reply.text.text = Md.render(full, p, d)
                    // The complete text is kept for Copy and Share, and those buttons appear only
                    // now that the stream has finished.
                    reply.answer = full
                    reply.actions.visibility = View.VISIBLE
                    turns += Turn("model", full)
                    follow(); done()
                }
            } catch (e: Exception) {
                // The partly streamed text is replaced by the error message, and the user turn is
                // removed as in the picture path.
                main.post { if (!closed) { reply.text.text = e.message ?: "Something went wrong."; turns.removeAt(turns.size - 1); done() } }
            }
        }.start()
    }

    private fun done() { busy = false; bar.running = false }

    /** Keep the newest text in view while it streams, unless you have scrolled up to read. */
    private fun follow() {
        val h = scroll.getChildAt(0)?.bottom ?: return
        val atBottom = h - (scroll.height + scroll.scrollY) < dp(160f)
        if (atBottom) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    // ---- Bubbles ----

    private fun addUser(q: String) {
        chat.addView(TextView(ctx).apply {
            text = q; setTextColor(p.text); textSize = 15.5f
            background = round(p.userBubble, 20f)
            setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
        }, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END; bottomMargin = dp(12f); leftMargin = dp(48f) })
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * The box holds the text at index 0 and the action row last; answer starts empty and is filled
     * only when a streamed reply completes.
     */
    inner class Answer(val box: LinearLayout, val text: TextView, val actions: LinearLayout) {
        var answer: String = ""
        fun showImage(b: Bitmap) {
            // Index 1 places the picture between the text and the action row.
            box.addView(ImageView(ctx).apply {
                setImageBitmap(b); adjustViewBounds = true
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) {
                        o.setRoundRect(0, 0, v.width, v.height, 16 * d)
                    }
                }
            }, 1, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6f) })
            // For a picture answer, Copy and Share are replaced by a single Save button.
            actions.removeAllViews()
            actions.addView(action("Save to Photos") { savePicture(b) })
            actions.visibility = View.VISIBLE
        }
    }

    /**
     * The action row is created hidden and is shown only when the reply finishes or a picture
     * arrives.
     */
    private fun addAnswer(initial: String): Answer {
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val text = TextView(ctx).apply {
            text = initial; setTextColor(p.text); textSize = 15.5f
            setLineSpacing(0f, 1.25f)
        }
        box.addView(text)
        val actions = LinearLayout(ctx).apply { visibility = View.GONE }
        box.addView(actions, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8f) })
        chat.addView(box, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(16f) })
        val a = Answer(box, text, actions)
        // Copy reads a.answer when tapped, so it copies the complete reply, not the text present
        // when the bubble was made.
        actions.addView(action("Copy") {
            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("Magic Cursor", a.answer))
            Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
        }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8f) })
        actions.addView(action("Share") {
            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, a.answer)
            }, "Share answer").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            close()
        })
        return a
    }

    private fun action(label: String, onTap: () -> Unit) = TextView(ctx).apply {
        text = label; setTextColor(p.sub); textSize = 13.5f
        // A fill colour of 0 is transparent, so the button shows only its outlined border.
        background = round(0, 16f, strokeColor = p.line)
        setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
        setOnClickListener { onTap() }
    }

    /** Save a picture to Photos. */
    internal fun savePicture(b: Bitmap) {
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "MagicCursor_${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Magic Cursor")
            }
            val resolver = ctx.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            resolver.openOutputStream(uri)!!.use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Toast.makeText(ctx, "Saved to Photos", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { Toast.makeText(ctx, "Couldn't save the picture.", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Needs the input's window token, so it only works while the sheet is attached.
     */
    private fun hideKeyboard() {
        (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
    }

    // ---- Voice ----

    private fun listen() {
        if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ctx, "Allow the microphone in the Magic Cursor app to talk.", Toast.LENGTH_LONG).show(); return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            Toast.makeText(ctx, "Voice typing isn't available on this phone.", Toast.LENGTH_LONG).show(); return
        }
        speech?.destroy()
        val s = SpeechRecognizer.createSpeechRecognizer(ctx)
        speech = s
        // The mic is tinted and the hint changed while listening; stopMic() undoes both.
        mic.setTextColor(Palette.RING[1]); input.hint = "Listening…"
        s.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(r: Bundle?) {
                val partial = r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // Each partial result replaces the whole box, so the text follows the recognizer
                // as it revises.
                if (!TextUtils.isEmpty(partial)) input.setText(partial)
            }
            override fun onResults(r: Bundle?) {
                stopMic()
                val said = r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // The final result is sent straight away; send() clears the box only if ask()
                // accepted it.
                if (!said.isNullOrBlank()) { input.setText(said); send() }
            }
            // An error only resets the mic look; the recognizer stays until the next listen() or
            // close().
            override fun onError(error: Int) { stopMic() }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        s.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    private fun stopMic() { mic.setTextColor(p.sub); input.hint = "Ask Magic Cursor" }

    // ---- Closing ----

    fun close() {
        if (closed) return
        closed = true
        speech?.destroy(); speech = null
        // Take the keyboard down with the sheet rather than letting it sit over your screen.
        try { hideKeyboard() } catch (_: Exception) {}
        // Sliding by the sheet's own height moves it fully off screen; the window is removed and
        // onClosed runs only after the 200 ms animation.
        sheet.animate().translationY(sheet.height.toFloat()).setDuration(200).withEndAction {
            try { wm.removeView(root) } catch (_: Exception) {}
            onClosed()
        }.start()
    }

    companion object {
        /**
         * Shared by every Panel in the process, so the logo is decoded on first use and reused for
         * as long as the process lives.
         */
        private var cached: Bitmap? = null

        /** The app logo, decoded once and reused. */
        fun logo(ctx: Context): Bitmap {
            cached?.let { return it }
            val b = BitmapFactory.decodeResource(ctx.resources, R.drawable.logo)
            cached = b
            return b
        }
    }

}
