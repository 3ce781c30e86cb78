/*
 * Shows the system screen-capture consent dialog, passes the outcome to MagicService as a start
 * command, and finishes without a transition animation. RESULT_OK with data is sent as action
 * "grant" with the code and data Intent as extras. A refusal, a missing Intent or a failed launch
 * is sent as "denied".
 */
package com.zenlelin.magiccursor

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class ConsentActivity : Activity() {

    /**
     * Set on the first reply, so only one command is ever sent and finish runs only once.
     */
    private var sent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(mpm.createScreenCaptureIntent(), 11)
        } catch (e: Exception) { reply(null, RESULT_CANCELED) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        reply(data, resultCode)
    }

    private fun reply(data: Intent?, code: Int) {
        if (sent) return
        sent = true
        val intent = Intent(this, MagicService::class.java)
        if (code == RESULT_OK && data != null) {
            intent.action = "grant"
            intent.putExtra("code", code).putExtra("data", data)
        } else intent.action = "denied"
        try { startService(intent) } catch (_: Exception) {}
        finish()
        overridePendingTransition(0, 0)
    }
}
