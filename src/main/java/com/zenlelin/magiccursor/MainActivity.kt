/*
 * Builds a single scrolling setup screen entirely in code and walks the user through three steps:
 * saving a Gemini API key, allowing the overlay permission, and starting or stopping MagicService.
 * onCreate creates the views once and keeps the ones whose state changes in lateinit fields.
 * refresh rewrites their text, colors and visibility from Prefs, the overlay and microphone
 * permissions, and MagicService.running. Because refresh runs on every onResume, the screen
 * updates when the user comes back from the system settings or permission pages. toggle checks the
 * prerequisites in order, and start launches the foreground service only after every check passes.
 */
package com.zenlelin.magiccursor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {

    /**
     * Read on every access instead of cached, so dp always uses the current display metrics; at
     * density 2.75, dp(20f) is 55 pixels, with any fraction dropped by toInt.
     */
    private val density get() = resources.displayMetrics.density
    private fun dp(v: Float) = (v * density).toInt()

    /**
     * Assigned first in onCreate; every view helper below reads its colors, so none of them may
     * run before this line.
     */
    private lateinit var p: Palette
    /**
     * These views are assigned in onCreate and later rewritten by refresh; onResume always follows
     * onCreate, so refresh finds them set.
     */
    private lateinit var keyState: TextView
    private lateinit var keyInput: EditText
    private lateinit var overlayState: TextView
    private lateinit var overlayBtn: TextView
    private lateinit var power: TextView
    private lateinit var micBtn: TextView
    private lateinit var powerNote: TextView

    /**
     * Returns a fresh drawable on each call, so no two views share one mutable background.
     */
    private fun round(color: Int, radiusDp: Float) = GradientDrawable().apply {
        setColor(color); cornerRadius = radiusDp * density
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p = Palette(Prefs.isDark(this))
        window.statusBarColor = p.bg

        val scroll = ScrollView(this).apply { setBackgroundColor(p.bg); isFillViewport = true }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20f), dp(28f), dp(20f), dp(28f)) }
        scroll.addView(col); setContentView(scroll)

        // Brand header
        val head = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(ImageView(this).apply { setImageBitmap(Panel.logo(this@MainActivity)) },
            LinearLayout.LayoutParams(dp(52f), dp(52f)))
        val title = TextView(this).apply {
            text = "Magic Cursor"; textSize = 28f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); setTextColor(p.accent)
            // The view's width is zero until layout, so the gradient shader is applied in a posted
            // callback that spans Palette.BRAND across the measured width; until then the plain
            // accent color shows, and invalidate redraws with the shader.
            post { paint.shader = LinearGradient(
                0f, 0f, width.toFloat(), 0f, Palette.BRAND,
                null, Shader.TileMode.CLAMP); invalidate() }
        }
        // In these LayoutParams, -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
        head.addView(title, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(12f) })
        col.addView(head)
        col.addView(text("Shake your phone or tap the bubble, drag around anything on your screen, and ask Gemini about it. Works on top of any app.",
            15.5f, p.sub).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f); bottomMargin = dp(18f) } })

        // ── 1. API key ──
        val keyCard = card(col, "1. Your free Gemini API key")
        keyState = text("", 14f, p.sub); keyCard.addView(keyState)
        keyInput = EditText(this).apply {
            hint = "Paste your key here"; setHintTextColor(p.sub); setTextColor(p.text)
            // The password variation masks the key while it is typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            background = round(p.bg, 14f); setPadding(dp(14f), dp(12f), dp(14f), dp(12f)); setSingleLine()
        }
        keyCard.addView(keyInput, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
        val row = LinearLayout(this)
        row.addView(button("Save key", true) {
            // A trimmed key shorter than 20 characters is rejected with a toast and nothing is
            // stored; otherwise it is saved, the field is cleared so the key does not stay
            // visible, and refresh switches the status line to the saved text.
            val k = keyInput.text.toString().trim()
            if (k.length < 20) Toast.makeText(this, "That key looks too short.", Toast.LENGTH_SHORT).show()
            else { Prefs.setApiKey(this, k); keyInput.setText(""); refresh(); Toast.makeText(this, "Key saved", Toast.LENGTH_SHORT).show() }
        })
        row.addView(button("Get a free key", false) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://aistudio.google.com/apikey")))
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(10f) })
        keyCard.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })

        // ── 2. Overlay permission ──
        val overCard = card(col, "2. Let it float over other apps")
        overlayState = text("", 14f, p.sub); overCard.addView(overlayState)
        // Opens the system overlay permission page for this package; the outcome reaches this
        // screen only when the user returns, through onResume calling refresh.
        overlayBtn = button("Allow", true) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        overCard.addView(overlayBtn, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(10f) })

        // ── 3. The switch ──
        val onCard = card(col, "3. Turn it on")
        powerNote = text("", 14f, p.sub); onCard.addView(powerNote)
        power = button("Turn on Magic Cursor", true) { toggle() }
        onCard.addView(power, LinearLayout.LayoutParams(-1, dp(52f)).apply { topMargin = dp(12f) })

        // ── Options ──
        val optCard = card(col, "Options")
        optCard.addView(Switch(this).apply {
            text = "Shake to open"; setTextColor(p.text); textSize = 15.5f
            isChecked = Prefs.shake(this@MainActivity)
            // The new value is always stored, but it is sent to the service with the "shake_pref"
            // action only while MagicService.running is true.
            setOnCheckedChangeListener { _, v ->
                Prefs.setShake(this@MainActivity, v)
                if (MagicService.running)
                    startService(Intent(this@MainActivity, MagicService::class.java).setAction("shake_pref"))
            }
        }, LinearLayout.LayoutParams(-1, -2))
        micBtn = button("Allow microphone (talk to it)", false) {
            // Request code 5 takes the refresh branch in onRequestPermissionsResult, which hides
            // this button once the permission is granted.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5)
        }
        optCard.addView(micBtn, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(12f) })

        col.addView(text("When you open it, Android asks to share your screen. Pick \"Entire screen\" so Magic Cursor can see what you're looking at. Nothing is saved; your picture goes only to Gemini with your own key.",
            13f, p.sub).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8f) } })
        col.addView(text("Magic Cursor · Part of Sample Studio · Created by Alex Example", 12.5f, p.sub)
            .apply { gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(22f) } })
    }

    override fun onResume() { super.onResume(); refresh() }

    private fun overlayOk() = Settings.canDrawOverlays(this)

    /**
     * Derives every status line, button label and visibility from current state, so calling it
     * repeatedly is harmless.
     */
    private fun refresh() {
        val hasKey = Prefs.apiKey(this).isNotEmpty()
        keyState.text = if (hasKey) "✓ Key saved. Paste a new one to replace it."
                        else "Needed for answers. It's free from Google AI Studio and stays on this phone."
        // Each step turns green when it is satisfied and otherwise uses the subtitle color; the
        // overlay step below follows the same rule.
        keyState.setTextColor(if (hasKey) 0xFF34A853.toInt() else p.sub)

        val ov = overlayOk()
        overlayState.text = if (ov) "✓ Allowed" else "Needed so the bubble can sit on top of other apps. Find Magic Cursor in the list and switch it on."
        overlayState.setTextColor(if (ov) 0xFF34A853.toInt() else p.sub)
        overlayBtn.visibility = if (ov) View.GONE else View.VISIBLE

        val running = MagicService.running
        power.text = if (running) "Turn off Magic Cursor" else "Turn on Magic Cursor"
        // While running, the button is a flat surface pill with normal text; while stopped, it is
        // the brand gradient with white text.
        power.background = if (running) round(p.surface, 26f) else brand()
        power.setTextColor(if (running) p.text else Color.WHITE)
        powerNote.text = if (running) "It's on. Shake your phone or tap the bubble in any app."
                         else "The bubble shows up on the side of your screen."

        micBtn.visibility = if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) View.GONE else View.VISIBLE
    }

    /**
     * Stopping sends the "stop" action, then waits 300 ms before refresh so that
     * MagicService.running is read after the service has had time to handle it.
     */
    private fun toggle() {
        if (MagicService.running) {
            startService(Intent(this, MagicService::class.java).setAction("stop"))
            power.postDelayed({ refresh() }, 300); return
        }
        // The checks run in order: key, then overlay, then notification permission. Each failure
        // shows a toast and returns, so start runs only when all three pass.
        if (Prefs.apiKey(this).isEmpty()) {
            Toast.makeText(this, "Save your Gemini key first (step 1).", Toast.LENGTH_LONG).show(); return
        }
        if (!overlayOk()) {
            Toast.makeText(this, "Allow it to float over other apps first (step 2).", Toast.LENGTH_LONG).show(); return
        }
        // Notifications permission (Android 13+).
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 4 makes onRequestPermissionsResult call start whatever the user
            // answers, so the service still starts if notifications are denied.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4); return
        }
        start()
    }

    private fun start() {
        startForegroundService(Intent(this, MagicService::class.java))
        power.postDelayed({ refresh() }, 300)
        Toast.makeText(this, "Magic Cursor is on. Shake your phone or tap the bubble.", Toast.LENGTH_LONG).show()
        // Sends this task to the back so the user lands on whatever was underneath it.
        moveTaskToBack(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 4, the notification request from toggle, always goes on to start without checking
        // grantResults; every other code, including 5 for the microphone, only refreshes.
        if (requestCode == 4) start() else refresh()
    }

    /**
     * A pill-shaped left-to-right gradient used by primary buttons and by the stopped power
     * button.
     */
    private fun brand() = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, Palette.BRAND).apply {
        cornerRadius = 26 * density
    }

    private fun text(s: String, sp: Float, color: Int) = TextView(this).apply {
        text = s; textSize = sp; setTextColor(color); setLineSpacing(0f, 1.2f)
    }

    /**
     * Buttons are plain TextViews with a click listener; primary ones get the gradient and white
     * text, secondary ones a background-colored pill and normal text.
     */
    private fun button(label: String, primary: Boolean, onClick: () -> Unit) = TextView(this).apply {
        text = label; gravity = Gravity.CENTER; textSize = 15f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(if (primary) Color.WHITE else p.text)
        background = if (primary) brand() else round(p.bg, 26f)
        setPadding(dp(18f), dp(11f), dp(18f), dp(11f)); setOnClickListener { onClick() }
    }

    /**
     * Builds a rounded surface card with a bold header, appends it to parent with bottom spacing,
     * and returns it so callers add their rows below the header.
     */
    private fun card(parent: LinearLayout, header: String): LinearLayout {
        val c = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = round(p.surface, 22f)
            setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
        }
        c.addView(text(header, 17f, p.text).apply { typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6f) })
        parent.addView(c, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14f) })
        return c
    }
}
