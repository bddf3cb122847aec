package it.rallavia.deletedviewer

import android.app.Activity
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
    private val now = System.currentTimeMillis()
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun startsWithEmptyArchive() {
        val texts = texts(open().get())
        assertTrue("0 messaggi" in texts)
        assertTrue("Nessun messaggio salvato" in texts)
    }

    @Test
    fun normalisesStoredItemsOnceNewestFirst() {
        val older = item("Anna", "ciao", 1000, "Famiglia")
        val texts = texts(open(older, item("Bob", "dopo", 3000), JSONObject(older.toString()), item("ab", "c", 2000), item("a", "bc", 2000)).get())
        val titles = listOf("Bob", "ab", "a", "Anna  ·  Famiglia")
        assertEquals(titles, texts.filter { it in titles })
        assertTrue("4 messaggi" in texts)
        val items = stored()
        assertEquals(listOf(3000L, 2000L, 2000L, 1000L), (0 until items.length()).map { items.getJSONObject(it).getLong("time") })
        assertEquals(4, (0 until items.length()).map { items.getJSONObject(it).getString("id") }.filter { it.isNotBlank() }.toSet().size)
    }
}
