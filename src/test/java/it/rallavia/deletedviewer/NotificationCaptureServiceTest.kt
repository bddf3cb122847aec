/*
 * Hands notifications to the real capture service through Screen.post and checks what lands in the
 * stored archive and on an already open screen.
 */
package it.rallavia.deletedviewer

import it.rallavia.deletedviewer.Screen.open
import it.rallavia.deletedviewer.Screen.post
import it.rallavia.deletedviewer.Screen.stored
import it.rallavia.deletedviewer.Screen.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationCaptureServiceTest {
    private val service = Robolectric.setupService(NotificationCaptureService::class.java)
    private val now = System.currentTimeMillis()

    @Test
    fun postedMessageAppearsOnOpenScreen() {
        val activity = open().get()
        // The service's refresh broadcast re-renders the screen opened before the post.
        post(service, "com.whatsapp", "Anna", "Ci vediamo alle 8", "Famiglia", now)
        val texts = texts(activity)
        assertTrue("1 messaggio" in texts)
        assertTrue("Anna  ·  Famiglia" in texts)
        assertTrue("Ci vediamo alle 8" in texts)
    }

    @Test
    fun storesOnlyNewMessengerMessagesWithText() {
        post(service, "org.other.app", "Anna", "ciao", "", now)
        post(service, "com.whatsapp", "Anna", " ", "", now)
        // Another package, blank text and a group summary are each rejected, so nothing is stored.
        post(service, "com.whatsapp", "Anna", "2 nuovi messaggi", "", now, summary = true)
        assertEquals(0, stored().length())
        post(service, "com.whatsapp", "Anna", "ciao", "", now)
        // The same fields at the same post time give the same id, so the repeat is skipped.
        post(service, "com.whatsapp", "Anna", "ciao", "", now)
        assertEquals(1, stored().length())
        assertEquals(MessageIdentity.key("Anna", "ciao", now, ""), stored().getJSONObject(0).getString("id"))
    }
}
