/*
 * Builds a vertical, centred block screen with the reason text as child 0 and an OK button as
 * child 1, which is the order the tests read. The button only calls onDismiss, and the caller has
 * to remove the view.
 */
package com.pelrovik.guardian_child

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** The full-screen block screen that BlockOverlay attaches: the reason and an OK button. */
class OverlayView(context: Context, reason: String, onDismiss: () -> Unit) : LinearLayout(context) {

    private val reasonText = TextView(context).apply {
        text = reason
        setTextColor(Color.WHITE)
        textSize = 22f
        gravity = Gravity.CENTER
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x30))
        addView(reasonText)
        addView(Button(context).apply {
            text = "OK"
            setOnClickListener { onDismiss() }
        })
    }

    /**
     * Changes the text in place, without rebuilding the view.
     */
    fun update(reason: String) {
        reasonText.text = reason
    }
}
