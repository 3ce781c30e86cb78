/*
 * Checks MainActivity's setup screen under Robolectric. It covers the status lines drawn from
 * Prefs, granted permissions and MagicService.running, as well as the key box, the overlay and
 * microphone requests, the order of checks behind the power button, the shake switch and the theme
 * values. Views are found by their text with find, which the other test files reuse, so renaming a
 * label breaks those lookups too.
 */
package com.zenlelin.magiccursor

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Finds the TextView showing [text] (or with it as hint) under this view. */
fun View.find(text: String): TextView? {
    // Matches shown text or the hint, so an empty EditText can be found by its placeholder. The
    // search is depth first and returns the first match in child order.
    if (this is TextView && (this.text.toString() == text || hint?.toString() == text)) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
    return null
}

/** Prefs keeps its encrypted store for the process; each test starts from its own files. */
fun freshPrefs() = Prefs::class.java.getDeclaredField("secure").run { isAccessible = true; set(Prefs, null) }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Long enough to pass the save check, unlike "short-key" below.
     */
    private val key = "AIzaSyExampleKey0123456789"

    /**
     * running is static and outlives each test, so it is reset along with Prefs.
     */
    @Before fun setUp() { freshPrefs(); MagicService.running = false }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * !! fails the test at once when no view shows the text.
     */
    private fun MainActivity.view(text: String) = window.decorView.find(text)!!

    @Test fun opensWithStatusDrawnFromPrefsAndPermissions() {
        val a = open()
        assertTrue(a.view("Magic Cursor").isShown)
        assertTrue(a.view("Needed for answers. It's free from Google AI Studio and stays on this phone.").isShown)
        assertTrue(a.view("Allow").isShown)
        assertTrue(a.view("Turn on Magic Cursor").isShown)

        // The settings are changed before a second activity is opened, so the new screen is drawn
        // from them.
        Prefs.setApiKey(app, key); Prefs.setTheme(app, 2)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MagicService.running = true
        val b = open()
        assertTrue(b.view("✓ Key saved. Paste a new one to replace it.").isShown)
        assertTrue(b.view("✓ Allowed").isShown)
        assertFalse(b.view("Allow").isShown)
        assertFalse(b.view("Allow microphone (talk to it)").isShown)
        assertTrue(b.view("Turn off Magic Cursor").isShown)
        // Theme 2 is dark, so the root's background is the dark palette's bg.
        assertEquals(Palette(true).bg, ((b.findViewById<View>(android.R.id.content) as ViewGroup)
            .getChildAt(0).background as ColorDrawable).color)
    }

    @Test fun savesATrimmedKeyAndRefusesAShortOne() {
        val a = open()
        val input = a.view("Paste your key here") as EditText
        // A short value with a trailing space is refused and nothing is stored.
        input.setText("short-key ")
        a.view("Save key").performClick()
        assertEquals("That key looks too short.", ShadowToast.getTextOfLatestToast())
        assertEquals("", Prefs.apiKey(app))

        // The spaces and newline are trimmed before saving, and the box is cleared afterwards.
        input.setText("  $key\n")
        a.view("Save key").performClick()
        assertEquals(key, Prefs.apiKey(app))
        assertEquals("", input.text.toString())
        assertEquals(0xFF34A853.toInt(), a.view("✓ Key saved. Paste a new one to replace it.").currentTextColor)
        // The key is kept encrypted, never in plain text.
        assertFalse(app.getSharedPreferences("secure", 0).all.toString().contains(key))
    }

    @Test fun getAFreeKeyOpensTheKeyPage() {
        val a = open()
        a.view("Get a free key").performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse("https://aistudio.google.com/apikey"), i.data)
    }

    @Test fun allowOpensTheOverlayPageAndHidesOnceAllowed() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup()
        a.get().view("Allow").performClick()
        val i = shadowOf(a.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.action)
        assertEquals(Uri.parse("package:com.zenlelin.magiccursor"), i.data)
        ShadowSettings.setCanDrawOverlays(true)
        // The changed overlay permission shows up once the activity resumes.
        a.pause().resume()
        assertEquals(View.GONE, a.get().view("Allow").visibility)
    }

    @Test fun turnOnChecksKeyOverlayNotificationsInOrderThenTurnOffStops() {
        val a = open()
        val power = a.view("Turn on Magic Cursor")
        // Each press stops at the first missing step: first the key, then the overlay, then the
        // notification request.
        power.performClick()
        assertEquals("Save your Gemini key first (step 1).", ShadowToast.getTextOfLatestToast())
        Prefs.setApiKey(app, key)
        power.performClick()
        assertEquals("Allow it to float over other apps first (step 2).", ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        power.performClick()
        // No service is started yet; the start waits for the permission answer.
        assertNull(shadowOf(a).nextStartedService)
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0])
        // Whatever the answer, the service starts.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        // The answer given is denied (-1), yet the service starts. Its intent has no action, which
        // onStartCommand ignores.
        val start = shadowOf(app).nextStartedService
        assertEquals(MagicService::class.java.name, start.component!!.className)
        assertNull(start.action)

        // While running is set, the same button sends stop, which tears the service down.
        MagicService.running = true
        power.performClick()
        assertEquals("stop", shadowOf(app).nextStartedService.action)
    }

    @Test fun shakeOptionIsStoredAndSentToARunningService() {
        val a = open()
        val shake = a.view("Shake to open") as Switch
        // The switch stores its value but sends nothing while the service is off.
        shake.isChecked = false
        assertFalse(Prefs.shake(app))
        assertNull(shadowOf(app).nextStartedService)
        MagicService.running = true
        shake.isChecked = true
        assertTrue(Prefs.shake(app))
        // shake_pref makes the running service re-read the option in listenShake.
        assertEquals("shake_pref", shadowOf(app).nextStartedService.action)
    }

    @Test fun allowMicrophoneAsksAndHidesOnceGranted() {
        val a = open()
        a.view("Allow microphone (talk to it)").performClick()
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 is a grant, after which the button hides.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0))
        assertEquals(View.GONE, a.view("Allow microphone (talk to it)").visibility)
    }

    @Test fun themeValuesPickLightDarkOrTheSystem() {
        RuntimeEnvironment.setQualifiers("+night")
        // Theme 0 follows the system night mode, theme 1 is light and theme 2 is dark, whatever
        // the qualifier.
        Prefs.setTheme(app, 0); assertTrue(Prefs.isDark(app))
        Prefs.setTheme(app, 1); assertFalse(Prefs.isDark(app))
        RuntimeEnvironment.setQualifiers("+notnight")
        Prefs.setTheme(app, 0); assertFalse(Prefs.isDark(app))
        Prefs.setTheme(app, 2); assertTrue(Prefs.isDark(app))
    }
}
