/*
 * Drives MagicService under Robolectric through its start intents, touches on the bubble, fake
 * accelerometer events and the selection overlay. It then checks the results in the shadow window
 * manager's list of added views, in the queues of started activities and services, and in Prefs.
 * The file also holds the windows and touch helpers that PanelTest reuses, plus small tests of
 * ConsentActivity's relay and SelectView's mapping. Every MagicService test starts from freshPrefs
 * with an accelerometer registered, and tests that need the service call start first.
 */
package com.zenlelin.magiccursor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import java.time.Duration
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The windows shown over other apps, oldest first. */
fun windows(c: Context): List<View> = Shadow.extract<ShadowWindowManagerImpl>(c.getSystemService(Context.WINDOW_SERVICE)).views

/**
 * Down time is 0 and no offset is applied, so rawX and rawY equal x and y. The bubble's listener
 * reads the raw values, so the numbers given here act as screen coordinates.
 */
fun touch(v: View, action: Int, x: Float, y: Float) =
    v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

@RunWith(RobolectricTestRunner::class)
class MagicServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private lateinit var ctl: ServiceController<MagicService>
    private val service get() = ctl.get()
    // Index 0 is the bubble because onCreate adds it before any overlay or Panel window.
    private val bubble get() = windows(app)[0]

    // Without a default accelerometer, listenShake returns early and no shake listener is
    // registered.
    @Before fun setUp() {
        freshPrefs()
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    // create runs onCreate, which starts the foreground notification, adds the bubble and
    // registers the shake listener. The first command's intent has no action, so onStartCommand's
    // when matches nothing.
    private fun start() { ctl = Robolectric.buildService(MagicService::class.java).create().startCommand(0, 1) }
    // Reuses the same controller, so the action reaches the instance that is already running.
    private fun send(action: String) = ctl.withIntent(Intent(app, MagicService::class.java).setAction(action)).startCommand(0, 2)
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // nextStartedActivity removes the entry it returns, so each check sees only activities started
    // since the previous check.
    private fun consentStarted() = shadowOf(app).nextStartedActivity?.component?.className == ConsentActivity::class.java.name
    // The values give sqrt(30² + 12² + 9.8²) ≈ 33.8 m/s², about 3.4 g, which is above the 2.7 g
    // threshold. Timestamps are given in seconds and turned into nanoseconds so the one-second
    // gate can be tested.
    private fun shake(seconds: Long) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setTimestamp(seconds * 1_000_000_000)
        .setValues(floatArrayOf(30f, 12f, 9.8f)).build())

    // x is the right edge (display width minus bubble width) because no drag has been saved. y is
    // the Prefs default, which this test expects to be 400.
    @Test fun startsInTheForegroundWithTheBubbleAtTheRightEdge() {
        start()
        assertTrue(MagicService.running)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        val lp = bubble.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type)
        assertEquals(app.resources.displayMetrics.widthPixels - lp.width, lp.x)
        assertEquals(400, lp.y)
    }

    // Worked case: the drag starts from the saved point (10, 20) and moves (100, 300) from the
    // down point, well past the slop. The bubble lands at (110, 320), and ACTION_UP saves that
    // instead of opening consent. A fresh service then reads x back.
    @Test fun dragMovesAndSavesTheBubbleThenItOpensThere() {
        Prefs.setBubble(app, 10, 20)
        start()
        touch(bubble, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(bubble, MotionEvent.ACTION_MOVE, 105f, 305f)
        touch(bubble, MotionEvent.ACTION_UP, 105f, 305f)
        assertEquals(110, Prefs.bubbleX(app)); assertEquals(320, Prefs.bubbleY(app))
        assertFalse(consentStarted())
        ctl.destroy(); start()
        assertEquals(110, (bubble.layoutParams as WindowManager.LayoutParams).x)
    }

    @Test fun tapAsksForCaptureAndDeniedOrNoProjectionBringsTheBubbleBack() {
        start()
        // There is only DOWN then UP and no MOVE, so moved stays false and the touch counts as a
        // tap.
        touch(bubble, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(bubble, MotionEvent.ACTION_UP, 6f, 5f)
        assertTrue(consentStarted())
        assertEquals(View.GONE, bubble.visibility)
        send("denied")
        assertEquals(View.VISIBLE, bubble.visibility)
        // Under Robolectric no projection comes back from a grant.
        bubble.visibility = View.GONE
        // The bubble was hidden by hand to match what a tap leaves. The grant must reach capture's
        // no-projection branch, which calls showBubble.
        ctl.withIntent(Intent(app, MagicService::class.java).setAction("grant")
            .putExtra("code", Activity.RESULT_OK).putExtra("data", Intent())).startCommand(0, 3)
        assertEquals(View.VISIBLE, bubble.visibility)
    }

    @Test fun shakeOpensOnlyWhileTheOptionIsOn() {
        start()
        shake(10)
        assertTrue(consentStarted())
        send("denied")
        // This uses the same timestamp as the counted shake. The bubble is visible again after
        // denied, so only the one-second gate stops this shake.
        shake(10)
        assertFalse(consentStarted())
        // Turning the option off unregisters the listener, so the shake at 20 s reaches nobody.
        Prefs.setShake(app, false); send("shake_pref")
        shake(20)
        assertFalse(consentStarted())
        Prefs.setShake(app, true); send("shake_pref")
        // The listener is registered again, and 30 s is 20 s past the last counted shake at 10 s.
        shake(30)
        assertTrue(consentStarted())
    }

    private fun selectOver(shot: Bitmap): ViewGroup {
        start()
        // select is internal, so a screenshot can be handed in with no projection. Its overlay is
        // the newest window.
        service.select(shot)
        idle()
        return windows(app).last() as ViewGroup
    }

    /** The screenshot Panel shows at the top of its conversation. */
    private fun panelShot(): Bitmap {
        idle()
        // Walks Panel's tree by position. The fourth child of the sheet's first child is the
        // scroller. The scroller's first child is the chat list, whose first child is the
        // screenshot ImageView.
        val scroll = ((windows(app).last() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(3) as ViewGroup
        return (((scroll.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
    }

    @Test fun aDragOverTheScreenshotOpensPanelOnThatPart() {
        val m = app.resources.displayMetrics
        // The shot is twice the display size in each direction, so SelectView maps each view pixel
        // to two bitmap pixels. The 100 × 200 drag therefore becomes a 200 × 400 crop.
        val shot = Bitmap.createBitmap(m.widthPixels * 2, m.heightPixels * 2, Bitmap.Config.ARGB_8888)
        val sel = (selectOver(shot)).getChildAt(0)
        touch(sel, MotionEvent.ACTION_DOWN, 10f, 20f)
        touch(sel, MotionEvent.ACTION_MOVE, 110f, 220f)
        touch(sel, MotionEvent.ACTION_UP, 110f, 220f)
        val crop = panelShot()
        assertEquals(200, crop.width); assertEquals(400, crop.height)
        // Only the bubble and Panel remain, because the selection overlay is removed before Panel
        // opens.
        assertEquals(2, windows(app).size)
    }

    @Test fun wholeScreenTakesAllAndPanelClosingBringsTheBubbleBack() {
        val shot = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888)
        // The Whole screen button calls SelectView.wholeScreen, and a width of 300 shows that the
        // full shot reached Panel.
        selectOver(shot).find("Whole screen")!!.performClick()
        assertEquals(300, panelShot().width)
        // ✕ closes Panel, whose close callback runs showBubble. After idle, only the bubble window
        // is left.
        windows(app).last().find("✕")!!.performClick()
        idle()
        assertEquals(1, windows(app).size)
        assertEquals(View.VISIBLE, bubble.visibility)
    }

    @Test fun backCancelsTheSelection() {
        val root = selectOver(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888))
        // The bubble is hidden by hand because select was called without open, which is what
        // normally hides it.
        bubble.visibility = View.GONE
        // The root handles only the ACTION_UP of BACK.
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(listOf(bubble), windows(app))
        assertEquals(View.VISIBLE, bubble.visibility)
    }

    @Test fun stopRemovesEverythingAndEndsTheService() {
        start()
        send("stop")
        // tearDown removed both windows, unregistered the shake listener and cleared running. The
        // shadow records the stopSelf.
        assertFalse(MagicService.running)
        assertTrue(windows(app).isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(shadowOf(sensors).listeners.isNotEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class ConsentActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun relaysAGrantWithItsDataOnce() {
        val a = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        val data = Intent("token")
        // The first activity started for a result is answered with RESULT_OK and a marked Intent,
        // so the relayed data can be recognised.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        val sent = shadowOf(app).nextStartedService
        assertEquals("grant", sent.action)
        assertEquals(Activity.RESULT_OK, sent.getIntExtra("code", 0))
        assertEquals("token", (sent.getParcelableExtra("data", Intent::class.java))!!.action)
        assertTrue(a.isFinishing)
        // A second answer is not relayed.
        ConsentActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(a, 11, Activity.RESULT_CANCELED, null)
        // A second result, called through reflection because onActivityResult is protected, must
        // start no further service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun relaysACancelAsDenied() {
        val a = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancel with no data is relayed as denied, which MagicService answers with showBubble.
        assertEquals("denied", shadowOf(app).nextStartedService.action)
    }
}

@RunWith(RobolectricTestRunner::class)
class SelectViewTest {
    @Test fun discardsASmallDragAndMapsViewToBitmapPixels() {
        val got = ArrayList<Rect>()
        // The bitmap is 1080 × 2000 and the view is laid out at 540 × 1000, a scale of 2.
        val v = SelectView(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)) { got += it }
        v.layout(0, 0, 540, 1000)
        // DOWN to UP with no MOVE, only 10 view pixels across, reports nothing.
        touch(v, MotionEvent.ACTION_DOWN, 100f, 100f); touch(v, MotionEvent.ACTION_UP, 110f, 400f)
        assertTrue(got.isEmpty())
        // Worked case: (100, 100) to (300, 1200) scales to (200, 200)–(600, 2400). y is held at
        // the view's bottom of 1000, so the bottom edge is 2000.
        touch(v, MotionEvent.ACTION_DOWN, 100f, 100f); touch(v, MotionEvent.ACTION_MOVE, 300f, 1200f)
        touch(v, MotionEvent.ACTION_UP, 300f, 1200f)
        assertEquals(listOf(Rect(200, 200, 600, 2000)), got)
    }
}
