package it.rallavia.deletedviewer

import android.app.AlertDialog
import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler

/**
 * Helpers shared by the tests and AppLauncher: they drive the real MainActivity and
 * NotificationCaptureService the way a user and the system would.
 */
object Screen {
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)

    fun item(title: String, text: String, time: Long, chat: String = "") =
        JSONObject().put("title", title).put("text", text).put("chat", chat).put("time", time)

    /** Stores the given entries as the archive, then starts and resumes the screen. */
    fun open(vararg items: JSONObject): ActivityController<MainActivity> {
        if (items.isNotEmpty()) prefs.edit().putString(MainActivity.KEY_ITEMS, JSONArray(items.toList()).toString()).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun stored(): JSONArray = JSONArray(prefs.getString(MainActivity.KEY_ITEMS, "[]"))

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> find(activity: MainActivity) = views(activity.window.decorView).filterIsInstance<T>()

    fun texts(activity: MainActivity) = find<TextView>(activity).map { it.text.toString() }

    fun view(activity: MainActivity, text: String) = find<TextView>(activity).first { it.text.toString() == text }

    fun click(activity: MainActivity, text: String) { view(activity, text).performClick(); idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Hands a notification to the real listener service, as the system does when one is posted. */
    fun post(service: NotificationCaptureService, pkg: String, title: String, text: String, chat: String, time: Long, summary: Boolean = false) {
        val notification = Notification.Builder(service, "messages").setContentTitle(title).setContentText(text)
            .setGroup("chats").setGroupSummary(summary)
            .addExtras(Bundle().apply { putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, chat) }).build()
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, time))
        idle()
    }

    /** Waits, at most 20 seconds, until the update dialog's placeholder is replaced, and returns its message. */
    fun updateMessage(): String {
        val message = { shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString() }
        val end = System.currentTimeMillis() + 20_000
        while (message().startsWith("Controllo") && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        return message()
    }

    /**
     * The https transport for tests, installed once for the JVM: while the system property
     * "updates.folder" is set it answers each request with the file of that name there (the stub
     * server's files), else it fails as an unreachable server.
     */
    fun serveUpdates(folder: String?) {
        if (folder == null) System.clearProperty("updates.folder") else System.setProperty("updates.folder", folder)
        try { URL.setURLStreamHandlerFactory { if (it == "https") HttpsFiles() else null } } catch (_: Error) {}
    }

    class HttpsFiles : URLStreamHandler() {
        override fun openConnection(url: URL) = object : HttpURLConnection(url) {
            override fun connect() { System.getProperty("updates.folder") ?: throw ConnectException("offline") }
            override fun getResponseCode() = 200.also { connect() }
            override fun getInputStream() = File(System.getProperty("updates.folder"), url.path.substringAfterLast('/')).inputStream()
            override fun disconnect() {}
            override fun usingProxy() = false
        }
    }
}
