/*
 * Walks the focus bubble through its whole life. Without overlay permission, focusBubble shows a
 * dialog, a repeat call answers "inapp", and the positive button opens the overlay-permission
 * settings. With the permission granted and a connection up, resuming the activity shows the
 * bubble, and a second pause and resume removes it. Then it checks the bubble's size, a tap
 * reopening MainActivity, a drag past the slop, and the long-press menu's disconnect removing the
 * overlay.
 */
package space.dark.vpn

import android.app.AlertDialog
import android.content.DialogInterface
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class BubbleTest {
    @Test fun askShowTapPressAndDrag() {
        val app = RuntimeEnvironment.getApplication()
        // Only overlay-type windows count, so the activity's own windows are ignored.
        val views = { Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY } }
        val dp = app.resources.displayMetrics.density
        val srv = Host.server()
        val c = Host.start(); val a = c.get()
        Host.call(a, "import", """["vless://u@127.0.0.1:${srv.localPort}?security=none#b"]""")

        ShadowSettings.setCanDrawOverlays(false)
        // A denied permission answers "asking" and opens a dialog.
        assertEquals(true to "\"asking\"", Host.call(a, "focusBubble", """["l"]"""))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Кружок поверх экрана", shadowOf(ask).title)
        // While that dialog is up, a second call answers "inapp".
        assertEquals(true to "\"inapp\"", Host.call(a, "focusBubble", """["l"]"""))
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.pump()
        assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })

        // back from the permission screen with the permission while connected: the bubble shows
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        ShadowSettings.setCanDrawOverlays(true)
        c.pause().resume()
        // The requested "l" size is 84 dp times the density.
        assertEquals((84 * dp).toInt(), views().single().layoutParams.width)
        c.pause().resume()
        // A second pause and resume cycle leaves no overlay.
        assertEquals(0, views().size)

        // Showing the bubble through the bridge also moves the task to the back.
        assertEquals(true to "\"bubble\"", Host.call(a, "focusBubble", """["s"]"""))
        assertTrue(shadowOf(a).isTaskMovedToBack)
        val bubble = views().single()
        assertEquals((48 * dp).toInt(), bubble.layoutParams.width)
        bubble.performClick()
        // A tap starts MainActivity from the application context.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val x = (bubble.layoutParams as WindowManager.LayoutParams).x
        // DOWN at x 10, then MOVE to 110, is a 100 px shift; the assertion needs it to cross the
        // slop, after which the window moves by exactly that amount.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 110f, MotionEvent.ACTION_UP to 110f))
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, 10f, 0))
        assertEquals(x + 100, (bubble.layoutParams as WindowManager.LayoutParams).x)

        // performLongClick returns true because the listener consumes the long press.
        assertTrue(bubble.performLongClick())
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf("Открыть", "Отключить"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        (menu.getItem(1) as com.android.internal.view.menu.MenuItemImpl).invoke()
        assertTrue(Host.until { Engine.status == "idle" })
        assertEquals(0, views().size)
    }
}
