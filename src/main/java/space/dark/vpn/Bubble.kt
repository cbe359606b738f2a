/*
 * Keeps one floating overlay view at a time for focus mode. show() first removes any earlier
 * bubble, then builds a round ImageView sized from a dp table and wires tap, long-press menu and
 * drag handlers. It adds the view to the WindowManager as an application overlay. The single
 * `view` field is the shared state: show() stores it only after addView succeeds, and hide()
 * clears it before removing the view. Drag moves the window by editing the same LayoutParams
 * object that was added and pushing it back with updateViewLayout.
 */
package space.dark.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupMenu
import kotlin.math.abs

/**
 * Focus mode's small circle over other apps: a tap opens the app, a long press offers «Открыть»
 * and «Отключить», and it can be dragged.
 */
@SuppressLint("StaticFieldLeak")
object Bubble {
    /**
     * Sides in dp. show() falls back to "m" for any other key.
     */
    private val SIZES_DP = mapOf("s" to 48, "m" to 64, "l" to 84)
    private var view: View? = null

    /**
     * show() does not check this itself, so callers decide whether to ask for the permission
     * first.
     */
    fun canShow(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /** true when the bubble is on screen, false when it could not be shown. */
    fun show(ctx: Context, size: String): Boolean {
        // Removing any earlier bubble first keeps `view` pointing at the only overlay added here.
        hide()
        // The singleton holds the view, so it is built on the application context rather than on a
        // caller's activity.
        val app = ctx.applicationContext
        val wm = app.getSystemService(WindowManager::class.java) ?: return false
        // dp times density, truncated; for example "l" at density 2.0 gives 84 × 2 = 168 px per
        // side.
        val px = ((SIZES_DP[size] ?: SIZES_DP.getValue("m")) * app.resources.displayMetrics.density).toInt()
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath while the bubble still gets
        // touches. TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission.
        val lp = WindowManager.LayoutParams(px, px, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            // x and y are pixel offsets from the top-left corner because of this gravity; Drag
            // changes them in place.
            gravity = Gravity.TOP or Gravity.START; x = 24; y = 240
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not an activity.
        val open = { app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        val v = ImageView(app).apply {
            setImageResource(R.drawable.splash_logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF040309.toInt()); setStroke(2, 0xFF9B6BFF.toInt()) }
            setOnClickListener { open() }
            // Returning true consumes the long press, so no click follows it.
            setOnLongClickListener { anchor ->
                PopupMenu(ContextThemeWrapper(app, android.R.style.Theme_DeviceDefault), anchor).apply {
                    menu.add("Открыть").setOnMenuItemClickListener { open(); true }
                    // Disconnects with the "bubble" reason and removes the overlay itself.
                    menu.add("Отключить").setOnMenuItemClickListener { Engine.disconnect("bubble"); hide(); true }
                }.show()
                true
            }
            // Drag gets the same lp object that addView receives below, so its edits move this
            // very window.
            setOnTouchListener(Drag(wm, lp, ViewConfiguration.get(app).scaledTouchSlop))
        }
        // view is recorded only after addView returns; any exception gives false with nothing
        // recorded.
        return try { wm.addView(v, lp); view = v; true } catch (_: Exception) { false }
    }

    fun hide() {
        // Clearing the field before removing makes a repeat call a no-op and leaves no stale
        // reference if removeView throws.
        val v = view ?: return
        view = null
        try { v.context.getSystemService(WindowManager::class.java)?.removeView(v) } catch (_: Exception) {}
    }

    /** Moves the bubble with the finger; once it has moved, the touch is no tap or long press. */
    private class Drag(val wm: WindowManager, val lp: WindowManager.LayoutParams, val slop: Int) : View.OnTouchListener {
        /**
         * sx and sy are the raw screen position at touch-down, and ox and oy are the window origin
         * at that moment.
         */
        var sx = 0f; var sy = 0f; var ox = 0; var oy = 0; var moved = false
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; ox = lp.x; oy = lp.y; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - sx; val dy = e.rawY - sy
                    // Compares the sum of the two distances against the slop. With slop 8, dx 5
                    // and dy 4 (sum 9) start the drag; after that, every move follows the finger.
                    if (moved || abs(dx) + abs(dy) > slop) {
                        // Cancelling the pending long press and the pressed state keeps the menu
                        // and the click from firing once a drag has begun.
                        if (!moved) { moved = true; v.cancelLongPress(); v.isPressed = false }
                        lp.x = ox + dx.toInt(); lp.y = oy + dy.toInt()
                        wm.updateViewLayout(v, lp)
                    }
                }
            }
            // Returning false until the slop is crossed lets the view's own click and long-click
            // handling see the touch. Returning true afterwards also swallows the UP, so no click
            // fires after a drag.
            return moved
        }
    }
}
