/*
 * Checks BlockOverlay against Robolectric's window manager and overlay permission. Without the
 * permission nothing is attached. With it, one OverlayView is attached, updated in place,
 * dismissed through its button and removed by hide.
 */
package com.pelrovik.guardian_child

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BlockOverlayTest {
    private val context = RuntimeEnvironment.getApplication()
    private val overlay = BlockOverlay(context)

    @Test
    fun withoutThePermissionShowDoesNothing() {
        ShadowSettings.setCanDrawOverlays(false)
        overlay.show("Blocked") {}
        assertFalse(overlay.isShowing)
        assertNull(overlayText(context))
    }

    @Test
    fun showUpdatesDismissesAndHides() {
        ShadowSettings.setCanDrawOverlays(true)
        var dismissed = false
        overlay.show("first") { dismissed = true }
        assertEquals("first", overlayText(context))
        // A second show with a different reason keeps a single view and only changes its text.
        overlay.show("second") {}
        assertEquals("second", overlayText(context))
        assertEquals(1, overlays(context).size)
        (overlays(context).single().getChildAt(1) as Button).performClick()
        assertTrue(dismissed)
        overlay.hide()
        assertFalse(overlay.isShowing)
        assertNull(overlayText(context))
    }
}
