/*
 * Saves the previews of the messenger's notifications into the archive that MainActivity shows:
 * the same preferences file and JSON array, one object per message, then asks an open screen to
 * prune and re-render with the refresh action.
 */
package it.rallavia.deletedviewer

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import org.json.JSONArray
import org.json.JSONObject

class NotificationCaptureService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Only the messenger's own notifications, and not the summary that groups them.
        if (sbn.packageName != MESSENGER_PACKAGE) return
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = sbn.notification.extras
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        if (text.isBlank()) return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val chat = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString().orEmpty()
        val time = sbn.postTime
        val id = MessageIdentity.key(title, text, time, chat)
        val prefs = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE)
        val items = try { JSONArray(prefs.getString(MainActivity.KEY_ITEMS, "[]")) } catch (_: Exception) { JSONArray() }
        // The same notification posted again keeps its id, so it is stored once.
        if ((0 until items.length()).any { items.optJSONObject(it)?.optString("id") == id }) return
        items.put(JSONObject().put("id", id).put("title", title).put("text", text).put("chat", chat).put("time", time))
        prefs.edit().putString(MainActivity.KEY_ITEMS, items.toString()).apply()
        // The screen's receiver is not exported, so the broadcast names this package.
        sendBroadcast(Intent(MainActivity.ACTION_REFRESH).setPackage(packageName))
    }

    companion object {
        const val MESSENGER_PACKAGE = "com.whatsapp"
    }
}
