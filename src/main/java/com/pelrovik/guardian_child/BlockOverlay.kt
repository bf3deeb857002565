/*
 * Puts one full-screen opaque window above other apps, but only once overlay permission is
 * granted. The root field tracks that window: show adds it once and afterwards only changes its
 * reason text, and hide removes it and clears root so the next show builds a new window.
 */
package com.pelrovik.guardian_child

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/** Shows/updates/removes the full-screen block overlay. */
class BlockOverlay(private val context: Context) {

    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Non-null only after addView has succeeded; show and isShowing both rely on this.
     */
    private var root: View? = null

    fun canDraw(): Boolean = Settings.canDrawOverlays(context)

    fun show(reason: String, onDismiss: () -> Unit) {
        if (!canDraw()) return // can't overlay without the permission
        val existing = root
        if (existing != null) {
            (existing as? OverlayView)?.update(reason)
            return
        }
        val view = OverlayView(context, reason, onDismiss)
        // From API 26, third-party overlays must use TYPE_APPLICATION_OVERLAY.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type, flags, PixelFormat.OPAQUE,
        )
        params.gravity = Gravity.CENTER
        try {
            wm.addView(view, params)
            root = view
        } catch (_: Exception) {
            root = null
        }
    }

    fun hide() {
        // Removal errors are ignored, and root is cleared either way.
        root?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        root = null
    }

    val isShowing: Boolean get() = root != null
}
