package it.rallavia.deletedviewer

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start, not a test (surefire's name patterns skip it): runs the real app under Robolectric, its
 * host here. It resumes MainActivity, posts the messenger notifications given as
 * -Dmessages="title|chat|text;…" through the real listener service, prints the screen's texts and,
 * with -Dupdates, taps "Novità e aggiornamenti  →" and prints the dialog. See README.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Screen.open().get()
        val service = Robolectric.setupService(NotificationCaptureService::class.java)
        System.getProperty("messages").orEmpty().split(";").filter { it.isNotBlank() }.forEach {
            val (title, chat, text) = it.split("|")
            Screen.post(service, NotificationCaptureService.MESSENGER_PACKAGE, title, text, chat, System.currentTimeMillis())
        }
        Screen.texts(activity).filter { it.isNotBlank() }.forEach(::println)
        if (System.getProperty("updates") == null) return
        Screen.click(activity, "Novità e aggiornamenti  →")
        println("\n" + Screen.updateMessage())
        val download = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        if (download?.visibility == View.VISIBLE) println("[${download.text}]")
    }
}
