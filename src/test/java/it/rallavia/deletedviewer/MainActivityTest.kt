/*
 * Drives the real MainActivity under Robolectric through the Screen helpers: each test seeds the
 * archive with open, acts on views found by their visible Italian text, then checks both the
 * rendered texts and what sits in shared preferences. Because views are matched by exact label,
 * changing a label on the screen breaks the matching here. Dialogs, toasts and started intents are
 * read through Robolectric's shadows, and the update tests go through the https handler that
 * Screen.serveUpdates installs.
 */
package it.rallavia.deletedviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import it.rallavia.deletedviewer.Screen.click
import it.rallavia.deletedviewer.Screen.find
import it.rallavia.deletedviewer.Screen.idle
import it.rallavia.deletedviewer.Screen.item
import it.rallavia.deletedviewer.Screen.open
import it.rallavia.deletedviewer.Screen.prefs
import it.rallavia.deletedviewer.Screen.stored
import it.rallavia.deletedviewer.Screen.texts
import it.rallavia.deletedviewer.Screen.view
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own now; seeding with now and
     * now - 1 fixes which entry is newest.
     */
    private val now = System.currentTimeMillis()
    /**
     * One day in milliseconds, 86,400,000, so now - 8 * day falls outside a 7-day retention and
     * now - day inside it.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun startsWithEmptyArchive() {
        // Robolectric gives each test a fresh application, so with nothing seeded the screen
        // starts from an empty archive.
        val texts = texts(open().get())
        assertTrue("0 messaggi" in texts)
        assertTrue("Nessun messaggio salvato" in texts)
    }

    @Test
    fun normalisesStoredItemsOnceNewestFirst() {
        val older = item("Anna", "ciao", 1000, "Famiglia")
        // Five entries without ids are seeded: the copy of older has equal fields and is kept
        // once, while "ab"+"c" and "a"+"bc" at the same time must stay two entries, leaving 4.
        val texts = texts(open(older, item("Bob", "dopo", 3000), JSONObject(older.toString()), item("ab", "c", 2000), item("a", "bc", 2000)).get())
        // An entry with a non-blank chat is titled "title  ·  chat"; the two entries at time 2000
        // keep their seeded order.
        val titles = listOf("Bob", "ab", "a", "Anna  ·  Famiglia")
        assertEquals(titles, texts.filter { it in titles })
        assertTrue("4 messaggi" in texts)
        val items = stored()
        // The screen writes the archive back sorted newest first, so storage and screen share one
        // order.
        assertEquals(listOf(3000L, 2000L, 2000L, 1000L), (0 until items.length()).map { items.getJSONObject(it).getLong("time") })
        // Every kept entry gains a non-blank id, and the four ids differ.
        assertEquals(4, (0 until items.length()).map { items.getJSONObject(it).getString("id") }.filter { it.isNotBlank() }.toSet().size)
    }

    @Test
    fun searchFiltersByTitleChatOrTextIgnoringCase() {
        val activity = open(item("Anna", "ciao", now, "Famiglia"), item("Bob", "Pizza stasera?", now - 1)).get()
        val search = find<EditText>(activity).first { it.hint == "Cerca contatto o messaggio" }
        // One query each for chat, text and title, in mixed case; while a query is set the counter
        // reads "risultati", even for a single match.
        for ((query, shown) in listOf("famIGLIA" to "Anna  ·  Famiglia", "pizza" to "Bob", "bob" to "Bob")) {
            search.setText(query)
            assertTrue("1 risultati" in texts(activity) && shown in texts(activity))
        }
        search.setText("nessuno")
        // With no match the screen shows "Nessun risultato" rather than the empty-archive text.
        assertTrue("0 risultati" in texts(activity) && "Nessun risultato" in texts(activity))
    }

    @Test
    fun deleteRemovesOnlyThatEntry() {
        val activity = open(item("Anna", "ciao", now), item("Bob", "dopo", now - 1)).get()
        // The first "Elimina" belongs to Anna, the newest entry, so Bob must remain on screen and
        // in storage.
        find<TextView>(activity).first { it.text == "Elimina" }.performClick()
        assertTrue("1 messaggio" in texts(activity) && "Anna" !in texts(activity) && "Bob" in texts(activity))
        assertEquals("Bob", stored().getJSONObject(0).getString("title"))
        assertEquals(1, stored().length())
    }

    @Test
    fun clearArchiveAsksWithCountAndEmptiesStorage() {
        val empty = open().get()
        click(empty, "Svuota archivio")
        // With an empty archive no dialog opens; only a toast answers.
        assertEquals("L'archivio è già vuoto", ShadowToast.getTextOfLatestToast())
        val activity = open(item("Anna", "ciao", now), item("Bob", "dopo", now - 1)).get()
        click(activity, "Svuota archivio")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.toString().contains("tutti i 2 messaggi"))
        // idle() runs the work posted by the confirm button before storage and screen are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(0, stored().length())
        assertTrue("0 messaggi" in texts(activity))
    }

    @Test
    fun hiddenTextShowsOnTapAndHidesOnNext() {
        val activity = open(item("Anna", "segreto", now)).get()
        // The hide-text toggle is the only Switch on the screen, and it saves its state at once.
        find<Switch>(activity).single().performClick()
        assertTrue(prefs.getBoolean(MainActivity.KEY_HIDE_TEXT, false))
        val hidden = "Contenuto nascosto · tocca per mostrare"
        click(activity, hidden)
        assertTrue("segreto" in texts(activity) && hidden !in texts(activity))
        // Tapping the revealed text hides it again, so the placeholder returns.
        click(activity, "segreto")
        assertTrue(hidden in texts(activity))
    }

    @Test
    fun retentionDropsOlderEntries() {
        val activity = open(item("Nuovo", "ciao", now - day), item("Vecchio", "ciao", now - 8 * day)).get()
        // The first Spinner is retention; position 1 stores 7 days and prunes older entries from
        // both screen and storage.
        find<Spinner>(activity).first().setSelection(1); idle()
        assertEquals(7, prefs.getInt(MainActivity.KEY_RETENTION, 0))
        assertTrue("Nuovo" in texts(activity) && "Vecchio" !in texts(activity))
        assertEquals(1, stored().length())
    }

    @Test
    fun contactFilterShowsOrHidesTheSavedSelection() {
        val activity = open(item("Anna", "ciao", now, "Famiglia"), item("Bob", "dopo", now - 1)).get()
        val input = find<EditText>(activity).first { it.hint.startsWith("Aggiungi anche chat") }
        // Lower-case "famiglia" still matches the chat "Famiglia", so the selection compares
        // without case.
        input.setText("famiglia")
        click(activity, "Salva selezione")
        // The second Spinner is the contact-filter mode: position 1 shows only the selection,
        // position 2 hides it.
        val mode = find<Spinner>(activity)[1]
        mode.setSelection(1); idle()
        assertTrue("Anna  ·  Famiglia" in texts(activity) && "Bob" !in texts(activity))
        mode.setSelection(2); idle()
        assertTrue("Anna  ·  Famiglia" !in texts(activity) && "Bob" in texts(activity))
        // Losing focus saves the typed text without pressing the button, stored as typed.
        input.requestFocus(); input.setText("Bob"); input.clearFocus()
        assertEquals("Bob", prefs.getString(MainActivity.KEY_EXCLUDED, ""))
    }

    @Test
    fun pickedContactIsAddedOnce() {
        val activity = open().get()
        click(activity, "Aggiungi dalla rubrica  +")
        // With no activity resolving the contacts pick, the button only shows a toast.
        assertEquals("Nessuna rubrica disponibile", ShadowToast.getTextOfLatestToast())
        val pick = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        shadowOf(activity.packageManager).addResolveInfoForIntent(pick, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.contacts"; name = "Picker" }
        })
        // The picker's result uri is queried through this provider, which answers with
        // Contacts.name.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // The typed "Anna" counts as the existing selection that picked names are appended to with
        // ", ".
        find<EditText>(activity).first { it.hint.startsWith("Aggiungi anche chat") }.setText("Anna")
        for (name in listOf("Carlo", "carlo")) {
            Contacts.name = name
            click(activity, "Aggiungi dalla rubrica  +")
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/1"))); idle()
            // "carlo" after "Carlo" leaves the list unchanged, so a picked name already present,
            // ignoring case, is not added again.
            assertEquals("Anna, Carlo", prefs.getString(MainActivity.KEY_EXCLUDED, ""))
        }
    }

    @Test
    fun themeToggleFlipsFlagAndRecreates() {
        val controller = open()
        val first = controller.get()
        click(first, "☾")
        assertTrue(prefs.getBoolean(MainActivity.KEY_DARK_MODE, false))
        // The toggle recreates the activity, so the controller now holds a new instance, which
        // shows "☀".
        assertNotSame(first, controller.get())
        assertTrue("☀" in texts(controller.get()))
    }

    @Test
    fun linksOpenTheirScreens() {
        val activity = open().get()
        click(activity, "Collega le notifiche  →")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val powered = find<TextView>(activity).first { it.text.startsWith("Powered by") }
        (powered.text as Spanned).getSpans(0, powered.text.length, URLSpan::class.java).single().onClick(powered)
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://vendor.example", link.dataString)
    }

    @Test
    fun updateCheckOfflineShowsBundledChanges() {
        val activity = open().get()
        click(activity, "Novità e aggiornamenti  →")
        val message = Screen.updateMessage()
        assertTrue(message.startsWith("Non riesco a raggiungere il server degli aggiornamenti."))
        // When the server is unreachable, the bundled change notes follow the message as "• "
        // lines.
        assertTrue(message.contains("\n• Ricerca per contatto, chat o testo del messaggio\n"))
    }

    @Test
    fun updateCheckOnlineOffersTheDownload() {
        // Requests are answered from files in stubs/updates until the finally block clears the
        // folder, so later tests see the server as unreachable again.
        Screen.serveUpdates("stubs/updates")
        try {
            val activity = open().get()
            click(activity, "Novità e aggiornamenti  →")
            assertTrue(Screen.updateMessage().startsWith("È disponibile la versione 1.5.0\n\nNovità:\n• Ricerca più veloce"))
            val download = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            // The download button is shown only when a newer version is offered.
            assertEquals(View.VISIBLE, download.visibility)
            download.performClick(); idle()
            assertEquals("https://vendor.example/files/whatsguru-1.5.0.apk", shadowOf(activity).nextStartedActivity.dataString)
        } finally {
            Screen.serveUpdates(null)
        }
    }

    @Test
    fun updateResultSkipsTheRecreatedScreen() {
        val activity = open().get()
        // Snapshotting the live threads before the click isolates the fetch thread the click
        // starts.
        val before = Thread.getAllStackTraces().keys
        view(activity, "Novità e aggiornamenti  →").performClick()
        val fetch = Thread.getAllStackTraces().keys - before
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Recreating the screen while the fetch runs leaves the first dialog tied to a destroyed
        // activity.
        click(activity, "☾")
        // Each fetch thread gets up to 20 seconds to finish, and idle() then delivers whatever it
        // posted.
        fetch.forEach { it.join(20_000) }
        idle()
        // The old dialog keeps its placeholder, so a result that comes back after recreation is
        // not applied to it.
        assertEquals("Controllo le novità disponibili…", shadowOf(dialog).message.toString())
    }

    /** The contacts provider as the system picker's result reaches it: one contact, named by the test. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf(name)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        /**
         * Kept in the companion so a test can change the name between picks for any provider
         * instance.
         */
        companion object { var name = "" }
    }
}
