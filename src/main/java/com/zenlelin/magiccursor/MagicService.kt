package com.zenlelin.magiccursor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.sqrt

/*
 * The foreground service behind the floating bubble. A tap on the bubble, or a shake while
 * Prefs.shake is on, asks for a screen capture through ConsentActivity, which answers with
 * "grant" or "denied". A grant takes one screenshot, SelectView lets the user drag around part of
 * it, and the chosen part opens Panel; the bubble comes back when Panel closes.
 */
class MagicService : Service() {

    companion object {
        /** Read by MainActivity to label its power button. */
        @Volatile var running = false
        private const val NOTE_ID = 1
        private const val CHANNEL = "magic"
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var wm: WindowManager
    private val d get() = resources.displayMetrics.density
    private fun dp(v: Float) = (v * d).toInt()

    private var bubble: View? = null
    private var overlay: View? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var sensors: SensorManager? = null
    private var lastShake = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        startForeground(NOTE_ID, note())
        showBubble()
        listenShake()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "stop" -> { tearDown(); stopSelf() }
            "shake_pref" -> listenShake()
            "grant" -> @Suppress("DEPRECATION")
                capture(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"))
            "denied" -> showBubble()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() { tearDown(); super.onDestroy() }

    private fun tearDown() {
        bubble?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        bubble = null
        overlay?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        overlay = null
        sensors?.unregisterListener(shake); sensors = null
        stopCapture()
        running = false
    }

    private fun note(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Magic Cursor", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("Magic Cursor is on")
            .setContentText("Shake your phone or tap the bubble.")
            .setOngoing(true)
            .build()
    }

    // ---- The bubble ----

    /** Adds the bubble on first use, or shows it again after it was hidden for a capture. */
    private fun showBubble() {
        bubble?.let { it.visibility = View.VISIBLE; return }
        val size = dp(56f)
        val lp = WindowManager.LayoutParams(size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            // x is -1 until the bubble was first dragged: it then sits at the right edge.
            val sx = Prefs.bubbleX(this@MagicService)
            x = if (sx == -1) resources.displayMetrics.widthPixels - size else sx
            y = Prefs.bubbleY(this@MagicService)
        }
        val v = ImageView(this).apply {
            setImageBitmap(Panel.logo(this@MagicService)); scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) { o.setOval(0, 0, v.width, v.height) }
            }
        }
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    // Small jitter under the touch slop still counts as a tap.
                    if (moved || abs(dx) > slop || abs(dy) > slop) {
                        moved = true
                        lp.x = startX + dx.toInt(); lp.y = startY + dy.toInt()
                        wm.updateViewLayout(v, lp)
                    }
                }
                MotionEvent.ACTION_UP -> if (moved) Prefs.setBubble(this, lp.x, lp.y) else open()
            }
            true
        }
        bubble = v
        wm.addView(v, lp)
    }

    // ---- Shake ----

    private val shake = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val g = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] +
                e.values[2] * e.values[2]) / SensorManager.GRAVITY_EARTH
            // A firm shake is over 2.7 g; one second (timestamps are in ns) must pass before the
            // next one counts.
            if (g > 2.7f && e.timestamp - lastShake > 1_000_000_000L) { lastShake = e.timestamp; open() }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /** Starts or stops listening to the accelerometer to match Prefs.shake. */
    private fun listenShake() {
        sensors?.unregisterListener(shake); sensors = null
        if (!Prefs.shake(this)) return
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm.registerListener(shake, acc, SensorManager.SENSOR_DELAY_UI)
        sensors = sm
    }

    // ---- Capture ----

    /** Hides the bubble and asks for the capture; ignored while a capture or selection is on. */
    private fun open() {
        val b = bubble ?: return
        if (b.visibility != View.VISIBLE || overlay != null) return
        b.visibility = View.GONE
        startActivity(Intent(this, ConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Takes one frame of the whole display, then hands it to the selection. */
    private fun capture(code: Int, data: Intent?) {
        // The media-projection type must be in force before the projection is asked for.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTE_ID, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val mp = if (data == null) null else try { mpm.getMediaProjection(code, data) } catch (_: Exception) { null }
        if (mp == null) { showBubble(); return }
        projection = mp
        val m = DisplayMetrics()
        @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(m)
        val w = m.widthPixels; val h = m.heightPixels
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        reader = r
        // A callback must be registered before the virtual display is made (API 34).
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { main.post { stopCapture() } }
        }, main)
        r.setOnImageAvailableListener({ ir ->
            // A frame queued before the capture stopped is dropped.
            if (ir !== reader) return@setOnImageAvailableListener
            val img = ir.acquireLatestImage() ?: return@setOnImageAvailableListener
            val plane = img.planes[0]
            // Rows may be padded past the display width; the padding is cropped off.
            val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, h, Bitmap.Config.ARGB_8888)
            full.copyPixelsFromBuffer(plane.buffer)
            img.close()
            val shot = Bitmap.createBitmap(full, 0, 0, w, h)
            stopCapture()
            select(shot)
        }, main)
        display = mp.createVirtualDisplay("magic-cursor", w, h, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, main)
    }

    private fun stopCapture() {
        reader?.setOnImageAvailableListener(null, null)
        display?.release(); display = null
        reader?.close(); reader = null
        projection?.let { projection = null; it.stop() }
    }

    // ---- Selection ----

    /**
     * Shows the screenshot full screen for a drag; the chosen part opens Panel. Back cancels. A
     * separate step so a screenshot can be handed in where no projection yields frames.
     */
    internal fun select(shot: Bitmap) {
        val root = object : FrameLayout(this) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    closeOverlay(); showBubble(); return true
                }
                return super.dispatchKeyEvent(event)
            }
        }
        val sel = SelectView(this, shot) { r ->
            closeOverlay()
            Panel(this, Bitmap.createBitmap(shot, r.left, r.top, r.width(), r.height())) { showBubble() }.show()
        }
        root.addView(sel, FrameLayout.LayoutParams(-1, -1))
        root.addView(TextView(this).apply {
            text = "Whole screen"; textSize = 15f; setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, Palette.BRAND).apply { cornerRadius = 26 * d }
            setPadding(dp(18f), dp(11f), dp(18f), dp(11f))
            setOnClickListener { sel.wholeScreen() }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(40f) })
        overlay = root
        wm.addView(root, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT))
    }

    private fun closeOverlay() {
        overlay?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        overlay = null
    }
}
