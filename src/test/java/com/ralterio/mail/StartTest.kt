package com.ralterio.mail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTestBase() {
    @Test
    fun startShowsFiveTabsSchedulesSyncAndLeavesScreenshot() {
        seedAccount()
        val scenario = launch()
        listOf("Mail", "Calendar", "Contacts", "Rules", "Settings").forEach { waitForText(it) }
        waitForText("alice@example.org")
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("clearpost.full-send-receive.background").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertTrue(File("target/first-screen.png").length() > 0)
    }

    @Test
    fun backClosesTheOpenSheetFirstThenFinishes() {
        val scenario = launch()
        click("Compose")
        waitForText("Attach files")
        scenario.onActivity { pressBack(it) }
        compose.waitForIdle()
        assertTrue(hasNoText("Attach files"))
        scenario.onActivity {
            assertFalse(it.isFinishing)
            pressBack(it)
            assertTrue(it.isFinishing)
        }
    }

    private fun pressBack(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
}
