/*
 * Builds the whole screen in code and shows an archive of notification entries kept as a JSON
 * array in private shared preferences. The list can be searched, filtered by contact or chat,
 * hidden and pruned by age. readItems loads and normalizes that array, and may write it back.
 * removeItem, pruneExpired and the clear dialog each write a new array, and every change ends with
 * renderItems, which rebuilds the list views from storage. Settings live in the same preferences
 * file. A broadcast receiver is registered only between onResume and onPause, and it prunes and
 * re-renders when a refresh action arrives. showUpdates fetches two JSON documents on a background
 * thread and fills an already open dialog from the UI thread.
 */
package it.rallavia.deletedviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Created lazily on first use. Every setting and the item array go through this one
     * preferences file, so any write is seen by the next read through the same object.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private lateinit var counter: TextView
    /**
     * Stays null until onCreate builds the layout. renderItems returns early while it is null, and
     * onResume checks it before rendering.
     */
    private var list: LinearLayout? = null
    private lateinit var search: EditText
    private lateinit var selectionInput: EditText
    private var privacySwitch: Switch? = null
    private var retentionSpinner: Spinner? = null
    private var contactFilterSpinner: Spinner? = null

    /**
     * Read again on each access, so every colour getter below reflects the stored flag. Views
     * already built keep their colours, which is why a theme change recreates the activity.
     */
    private val isDark get() = prefs.getBoolean(KEY_DARK_MODE, false)
    private val primary get() = if (isDark) 0xFFAA9FFF.toInt() else 0xFF6253D7.toInt()
    private val ink get() = if (isDark) 0xFFF4F0FF.toInt() else 0xFF211E35.toInt()
    private val muted get() = if (isDark) 0xFFB7B2C8.toInt() else 0xFF777286.toInt()
    private val surface get() = if (isDark) 0xFF211F2D.toInt() else Color.WHITE
    private val canvas get() = if (isDark) 0xFF14131C.toInt() else 0xFFF4F1EB.toInt()
    private val accent get() = if (isDark) 0xFF72E4D0.toInt() else 0xFFFFC857.toInt()
    /**
     * Prunes expired entries and redraws when the refresh action arrives. It is registered in
     * onResume and unregistered in onPause, so it only reacts while the screen is in the
     * foreground.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { pruneExpired(); renderItems() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = canvas
        window.navigationBarColor = canvas
        // Zero clears the light-bar flags so the bar icons draw light on the dark canvas. In light
        // mode both flags ask for dark icons on the pale background.
        window.decorView.systemUiVisibility = if (isDark) 0 else
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(canvas) }
        val scroller = ScrollView(this).apply { isFillViewport = true }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(16))
        }

        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(21), dp(21), dp(21), dp(20))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, if (isDark)
                intArrayOf(0xFF211C38.toInt(), 0xFF312758.toInt()) else
                intArrayOf(0xFF28234C.toInt(), 0xFF51449F.toInt())).apply { cornerRadius = dp(24).toFloat() }

            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                addView(TextView(this@MainActivity).apply {
                    text = "WHATS·GURU  /  ARCHIVIO PRIVATO"
                    textSize = 11f
                    letterSpacing = .12f
                    setTextColor(accent)
                    setTypeface(null, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

                addView(TextView(this@MainActivity).apply {
                    text = if (isDark) "☀" else "☾"
                    contentDescription = if (isDark) "Attiva modalità chiara" else "Attiva modalità scura"
                    textSize = 22f
                    gravity = Gravity.CENTER
                    setTextColor(accent)
                    background = rounded(if (isDark) 0x334F4770 else 0x33FFFFFF, 14)
                    minWidth = dp(44); minHeight = dp(44)
                    setPadding(dp(9), dp(5), dp(9), dp(5))
                    isClickable = true; isFocusable = true
                    // Writes the inverted flag and then recreates the activity, so every view is
                    // rebuilt with the new palette. apply() updates the in-memory preferences at
                    // once, so the new instance already reads the new value.
                    setOnClickListener {
                        prefs.edit().putBoolean(KEY_DARK_MODE, !isDark).apply()
                        recreate()
                    }
                })
            })

            addView(TextView(this@MainActivity).apply {
                text = "I messaggi,\na modo tuo."
                textSize = 30f
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                setPadding(0, dp(11), 0, 0)
                setLineSpacing(dp(1).toFloat(), 1f)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Anteprime WhatsApp raccolte qui, solo sul tuo dispositivo."
                textSize = 14f
                setTextColor(0xFFDEDBF4.toInt())
                setPadding(0, dp(8), 0, dp(18))
            })
            addView(TextView(this@MainActivity).apply {
                text = "Collega le notifiche  →"
                textSize = 14f
                setTextColor(ink)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(13), dp(16), dp(13))
                background = rounded(accent, 13)
                // Opens the system screen where notification access is granted to listeners.
                setOnClickListener { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            })
        }, fullWidth())

        content.addView(sectionLabel("ARCHIVIO"), margins(22, 9))
        // The search listener is attached only after setContentView, near the end of onCreate.
        search = EditText(this).apply {
            hint = "Cerca contatto o messaggio"; textSize = 15f; setSingleLine(true)
            setTextColor(ink); setHintTextColor(0xFF8A9997.toInt())
            setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0)
            compoundDrawablePadding = dp(10); compoundDrawables[0]?.setTint(primary)
            setPadding(dp(13), dp(11), dp(13), dp(11)); background = rounded(surface, 14)
        }
        content.addView(search, margins(0, 7))
        // Assigned before list, so whenever renderItems gets past its null check on list, counter
        // is already initialized.
        counter = TextView(this).apply { textSize = 12f; setTextColor(muted); setPadding(dp(2), 0, 0, dp(8)) }
        content.addView(counter)
        content.addView(TextView(this).apply {
            text = "Svuota archivio"; textSize = 13f; gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
            setTextColor(if (isDark) 0xFFFFAAA5.toInt() else 0xFFA83F43.toInt())
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = rounded(if (isDark) 0xFF35212A.toInt() else 0xFFFFE9E5.toInt(), 12)
            setOnClickListener { confirmClearArchive() }
        }, margins(0, 9))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list, fullWidth())

        content.addView(sectionLabel("PRIVACY E CONSERVAZIONE"), margins(22, 9))
        content.addView(card().apply {
            orientation = LinearLayout.VERTICAL
            privacySwitch = Switch(this@MainActivity).apply {
                text = "Nascondi il testo dei messaggi"; textSize = 14f; setTextColor(ink)
                isChecked = prefs.getBoolean(KEY_HIDE_TEXT, false)
                // Tints are set by hand at creation and again in the listener, because they are
                // single colours and not state lists that follow the checked state.
                thumbTintList = ColorStateList.valueOf(if (isChecked) primary else 0xFFD1CDD9.toInt())
                trackTintList = ColorStateList.valueOf(if (isChecked) 0xFFD8D2FF.toInt() else 0xFFE8E5EC.toInt())
                // Attached after isChecked is restored, so restoring the stored value does not
                // trigger a save. Each toggle saves, retints and re-renders.
                setOnCheckedChangeListener { _, checked ->
                    prefs.edit().putBoolean(KEY_HIDE_TEXT, checked).apply()
                    thumbTintList = ColorStateList.valueOf(if (checked) primary else 0xFFD1CDD9.toInt())
                    trackTintList = ColorStateList.valueOf(if (checked) 0xFFD8D2FF.toInt() else 0xFFE8E5EC.toInt())
                    renderItems()
                }
            }
            addView(privacySwitch, margins(12, 0))
            addView(TextView(this@MainActivity).apply {
                text = "Durata archivio"; textSize = 14f; setTextColor(ink); setPadding(0, dp(15), 0, dp(6))
            })
            // Maps spinner position to retention days, in the same order as the labels. 0 means
            // keep forever, and pruneExpired skips it.
            val options = listOf(0, 7, 30, 90)
            retentionSpinner = Spinner(this@MainActivity).apply {
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Per sempre", "7 giorni", "30 giorni", "90 giorni"))
                background = rounded(canvas, 12); setPadding(dp(11), dp(4), dp(11), dp(4))
                // indexOf gives -1 for a stored value that is not in the list. For example, a
                // stored 14 gives -1, which is coerced to 0 and selects the first option.
                setSelection(options.indexOf(prefs.getInt(KEY_RETENTION, 0)).coerceAtLeast(0))
                // Android may also deliver this once for the restored selection, which only
                // rewrites the same value and prunes again.
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        prefs.edit().putInt(KEY_RETENTION, options[position]).apply(); pruneExpired(); renderItems()
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
            addView(retentionSpinner, fullWidth())
            addView(TextView(this@MainActivity).apply {
                text = "Filtro contatti e chat"; textSize = 14f; setTextColor(ink); setPadding(0, dp(15), 0, dp(6))
            })
            contactFilterSpinner = Spinner(this@MainActivity).apply {
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Tutti", "Solo selezionati", "Escludi selezionati"))
                background = rounded(canvas, 12); setPadding(dp(11), dp(4), dp(11), dp(4))
                // Clamps a corrupted or out-of-range stored mode to a valid position.
                setSelection(prefs.getInt(KEY_CONTACT_FILTER_MODE, 0).coerceIn(0, 2))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // The position itself is stored as the filter mode that renderItems reads: 0,
                    // 1 or 2.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { prefs.edit().putInt(KEY_CONTACT_FILTER_MODE, position).apply(); renderItems() }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
            addView(contactFilterSpinner, margins(0, 7))
            addView(TextView(this@MainActivity).apply {
                text = "Contatti o chat da selezionare (separati da virgola)"; textSize = 14f; setTextColor(ink); setPadding(0, dp(9), 0, dp(6))
            })
            addView(TextView(this@MainActivity).apply {
                text = "Aggiungi dalla rubrica  +"; textSize = 14f; gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD)
                setTextColor(primary); setPadding(dp(14), dp(12), dp(14), dp(12))
                background = rounded(if (isDark) 0xFF302B45.toInt() else 0xFFF0EDFF.toInt(), 12)
                setOnClickListener {
                    @Suppress("DEPRECATION")
                    val pick = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                    // Shows a toast when no app can handle the pick, instead of letting
                    // startActivityForResult fail.
                    if (pick.resolveActivity(packageManager) != null) {
                        this@MainActivity.startActivityForResult(pick, REQUEST_PICK_CONTACT)
                    } else Toast.makeText(this@MainActivity, "Nessuna rubrica disponibile", Toast.LENGTH_SHORT).show()
                }
            }, margins(0, 7))
            // Holds names separated by commas or newlines. renderItems reads only the saved
            // preference, so typed names filter nothing until persistSelection runs on save, on
            // focus loss or after a contact pick.
            selectionInput = EditText(this@MainActivity).apply {
                hint = "Aggiungi anche chat a mano, es. Famiglia"; textSize = 14f; setTextColor(ink)
                setHintTextColor(0xFF8A9997.toInt()); setText(prefs.getString(KEY_EXCLUDED, ""))
                setPadding(dp(12), dp(10), dp(12), dp(10)); background = rounded(canvas, 12)
            }
            addView(selectionInput, fullWidth())
            addView(TextView(this@MainActivity).apply {
                text = "Salva selezione"; textSize = 14f; gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE); setPadding(dp(14), dp(13), dp(14), dp(13))
                background = rounded(primary, 12)
                // Saves first so that renderItems reads the new selection.
                setOnClickListener { persistSelection(); renderItems(); Toast.makeText(this@MainActivity, "Selezione salvata", Toast.LENGTH_SHORT).show() }
            })
        }, fullWidth())
        content.addView(card().apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionLabel("INFORMAZIONI APP"))
            addView(TextView(this@MainActivity).apply {
                text = "WhatsGuru  •  versione 1.4.7 (14)"
                textSize = 14f; setTextColor(ink); setPadding(0, dp(8), 0, 0)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Le notifiche vengono salvate solo dopo aver attivato l'accesso. I messaggi già eliminati non sono recuperabili."
                textSize = 12f; setTextColor(muted); setPadding(0, dp(7), 0, 0)
            })
            addView(TextView(this@MainActivity).apply {
                text = "Novità e aggiornamenti  →"; textSize = 14f; gravity = Gravity.CENTER
                setTypeface(null, Typeface.BOLD); setTextColor(primary)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                background = rounded(if (isDark) 0xFF302B45.toInt() else 0xFFF0EDFF.toInt(), 12)
                setOnClickListener { showUpdates() }
            }, margins(13, 0))
        }, margins(13, 0))
        content.addView(TextView(this).apply {
            // The mask drops the alpha byte, leaving six hex digits. For example, 0xFF6253D7 and
            // 0xFFFFFF gives 0x6253D7, formatted as "#6253D7".
            val hex = String.format("#%06X", primary and 0xFFFFFF)
            text = Html.fromHtml(
                "Powered by <a href=\"https://vendor.example\" " +
                    "style=\"color:$hex\">vendor.example</a>",
                Html.FROM_HTML_MODE_LEGACY
            )
            textSize = 12f; gravity = Gravity.CENTER; setPadding(0, dp(18), 0, dp(8))
            // LinkMovementMethod makes the anchor in the HTML text respond to taps.
            setTextColor(muted); movementMethod = LinkMovementMethod.getInstance()
        }, fullWidth())

        scroller.addView(content)
        // Pads the scroller by the status bar height at the top and the navigation bar height at
        // the bottom. API 30 and later read the typed insets, and older versions use the
        // deprecated system window values. The insets are returned unconsumed.
        scroller.setOnApplyWindowInsetsListener { view, insets ->
            val top = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                insets.getInsets(WindowInsets.Type.statusBars()).top
            else @Suppress("DEPRECATION") insets.systemWindowInsetTop
            val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            else @Suppress("DEPRECATION") insets.systemWindowInsetBottom
            view.setPadding(0, top, 0, bottom); insets
        }
        // Height 0 with weight 1 makes the scroller fill whatever height the root has.
        root.addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each keystroke rebuilds the whole list with the new query.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderItems()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Leaving the field saves its text, so the next render uses it.
        selectionInput.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) persistSelection() }
        // onResume runs right after this, so a fresh launch prunes and renders twice.
        pruneExpired(); renderItems()
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        registerReceiver(receiver, IntentFilter(ACTION_REFRESH), RECEIVER_NOT_EXPORTED)
        // list is checked because renderItems needs the views that onCreate builds.
        pruneExpired(); if (list != null) renderItems()
    }
    /**
     * Unregisters before super, which mirrors the registration in onResume.
     */
    override fun onPause() { unregisterReceiver(receiver); super.onPause() }

    @Deprecated("Uses the system contact picker, which returns only the selected contact")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes and cancelled picks.
        if (requestCode != REQUEST_PICK_CONTACT || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // Reads the display name of the picked contact. use closes the cursor. A null cursor, an
        // empty cursor or a null name all end as an empty string and return below.
        val name = contentResolver.query(uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0)?.trim() else null }.orEmpty()
        if (name.isBlank()) return
        // Parses the live field text, not the saved value, so unsaved typed names are kept and
        // then saved together with the picked one.
        val names = selectionInput.text.toString().split(",", "\n")
            .map { it.trim() }.filter { it.isNotBlank() }.toMutableList()
        // Duplicates are checked without regard to case. Picking "anna" when "Anna" is already
        // listed leaves the list unchanged, but still saves and re-renders.
        if (names.none { it.equals(name, ignoreCase = true) }) names.add(name)
        selectionInput.setText(names.joinToString(", "))
        persistSelection(); renderItems()
        Toast.makeText(this, "$name aggiunto alla selezione", Toast.LENGTH_SHORT).show()
    }

    /**
     * Clears the list container and rebuilds every card from storage on each call, applying the
     * contact filter first and the search query second.
     */
    private fun renderItems() {
        val target = list ?: return
        target.removeAllViews()
        val all = readItems()
        // Falls back to an empty query, which keeps every item.
        val query = if (::search.isInitialized) search.text.toString().trim() else ""
        // Reads the saved selection, not the input field, split on commas and newlines with blank
        // parts dropped.
        val selected = prefs.getString(KEY_EXCLUDED, "").orEmpty().split(",", "\n")
            .map { it.trim() }.filter { it.isNotBlank() }
        // 0 = all chats, 1 = only the selected ones, 2 = all but the selected ones
        val filterMode = prefs.getInt(KEY_CONTACT_FILTER_MODE, 0)
        // A whole-value match, ignoring case, against title or chat. This differs from the search
        // below, which matches substrings.
        fun JSONObject.matchesName(value: String) = optString("title").equals(value, true) || optString("chat").equals(value, true)
        // Items that match any selected name. This list is the result for mode 1.
        val selectedItems = (0 until all.length()).mapNotNull {
            all.optJSONObject(it)?.takeIf { item -> selected.any { value -> item.matchesName(value) } }
        }
        // For example, with selection "Famiglia", an item with chat "Famiglia" is the only kind
        // shown in mode 1 and is hidden in mode 2. Any other stored mode shows everything.
        val contactFiltered = when (filterMode) {
            1 -> selectedItems
            2 -> (0 until all.length()).mapNotNull { all.optJSONObject(it) }.filterNot { item -> selected.any { value -> item.matchesName(value) } }
            else -> (0 until all.length()).mapNotNull { all.optJSONObject(it) }
        }
        // A blank query keeps everything. Otherwise a case-insensitive substring must appear in
        // the title, chat or text.
        val items = contactFiltered.filter {
            query.isBlank() ||
                it.optString("title").contains(query, true) ||
                it.optString("chat").contains(query, true) ||
                it.optString("text").contains(query, true)
        }
            .sortedByDescending(MessageIdentity::timestamp)
        // Without a query the counter picks singular or plural, for example "1 messaggio" or "3
        // messaggi". With a query it always says "risultati".
        counter.text = if (query.isBlank()) "${items.size} ${if (items.size == 1) "messaggio" else "messaggi"}" else "${items.size} risultati"
        // The empty state card depends on whether a query is active. The early return skips
        // building item cards.
        if (items.isEmpty()) {
            target.addView(card().apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(TextView(this@MainActivity).apply {
                    text = if (query.isBlank()) "Nessun messaggio salvato" else "Nessun risultato"
                    textSize = 16f; setTextColor(ink); setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
                })
                addView(TextView(this@MainActivity).apply {
                    text = if (query.isBlank()) "Attiva l'accesso alle notifiche per iniziare a salvare le anteprime."
                    else "Prova con un altro nome o termine."
                    textSize = 13f; setTextColor(muted); gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0)
                })
            }, margins(0, 10)); return
        }
        items.forEach { item ->
            target.addView(card().apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(15), dp(13), dp(12), dp(12))
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(this@MainActivity).apply {
                        val chat = item.optString("chat")
                        // For example, title "Anna" and chat "Famiglia" gives "Anna  ·  Famiglia".
                        // When the chat is blank or equals the title ignoring case, only the title
                        // is shown.
                        text = if (chat.isNotBlank() && !chat.equals(item.optString("title"), true))
                            "${item.optString("title")}  ·  $chat" else item.optString("title")
                        textSize = 14f; setTextColor(primary)
                        setTypeface(null, Typeface.BOLD); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(TextView(this@MainActivity).apply {
                        text = formatTime(MessageIdentity.timestamp(item)); textSize = 11f; setTextColor(muted)
                        gravity = Gravity.END
                    })
                })
                // The privacy flag is read for every card. Toggling the switch re-renders, so all
                // cards follow the new value.
                val hidden = prefs.getBoolean(KEY_HIDE_TEXT, false)
                val body = TextView(this@MainActivity).apply {
                    text = if (hidden) "Contenuto nascosto · tocca per mostrare" else item.optString("text")
                    textSize = 15f; setTextColor(ink); setPadding(0, dp(7), 0, dp(6))
                }
                // Each tap swaps between the text and the hidden notice, so taps alternate. The
                // next render restores the hidden state.
                var revealed = false
                if (hidden) body.setOnClickListener {
                    revealed = !revealed
                    body.text = if (revealed) item.optString("text") else "Contenuto nascosto · tocca per mostrare"
                }
                addView(body)
                addView(LinearLayout(this@MainActivity).apply {
                    gravity = Gravity.END
                    addView(TextView(this@MainActivity).apply {
                        text = "Elimina"; textSize = 12f; setTextColor(0xFFB53B36.toInt())
                        setPadding(dp(12), dp(5), dp(4), dp(3))
                        // The id is the one readItems assigned, so it matches the stored entry. An
                        // unknown id leaves the array unchanged.
                        setOnClickListener { removeItem(item.optString("id")); renderItems() }
                    })
                })
            }, margins(0, 9))
        }
    }

    /**
     * Returns the stored entries as JSON objects sorted by timestamp, newest first. Each id is
     * recomputed from the entry's fields, duplicates are dropped, and storage is rewritten
     * whenever it differs from the normalized form.
     */
    private fun readItems(): JSONArray {
        // Unparseable JSON yields an empty array. Nothing is rewritten in that case, because no
        // change flag is set and both lengths are zero.
        val original = try { JSONArray(prefs.getString(KEY_ITEMS, "[]")) } catch (_: Exception) { JSONArray() }
        val unique = linkedMapOf<String, JSONObject>()
        var migrated = false
        for (index in 0 until original.length()) {
            // Non-object entries are skipped. The length check below then forces a rewrite that
            // drops them.
            val item = original.optJSONObject(index) ?: continue
            val time = MessageIdentity.timestamp(item)
            // The id is derived from title, text, timestamp and chat, so entries with the same
            // four values share an id and collapse into one.
            val currentId = MessageIdentity.key(
                item.optString("title"),
                item.optString("text"),
                time,
                item.optString("chat")
            )
            // A stored id that differs from the derived one marks the array for rewriting.
            migrated = migrated || item.optString("id") != currentId
            item.put("id", currentId)
            // Only a positive timestamp is written back as "time". Otherwise the stored field is
            // left as it is.
            if (time > 0L && item.optLong("time") != time) {
                item.put("time", time)
                migrated = true
            }
            // The first entry with a given id wins, because the linked map keeps insertion order.
            // Later copies are dropped and force a rewrite.
            migrated = migrated || unique.containsKey(currentId)
            if (!unique.containsKey(currentId)) unique[currentId] = item
        }
        val ordered = unique.values.sortedByDescending(MessageIdentity::timestamp)
        val originalIds = (0 until original.length()).mapNotNull { original.optJSONObject(it)?.optString("id") }
        val orderedIds = ordered.map { it.optString("id") }
        // For example, stored [B at time 1, A at time 2] with correct ids gives orderedIds [A, B],
        // which differs from [B, A], so the sorted form is saved.
        if (migrated || unique.size != original.length() || originalIds != orderedIds) {
            val clean = JSONArray()
            ordered.forEach { clean.put(it) }
            prefs.edit().putString(KEY_ITEMS, clean.toString()).apply()
        }
        // A new array holding the same normalized objects.
        val result = JSONArray()
        ordered.forEach { result.put(it) }
        return result
    }

    /**
     * Writes back every entry whose id differs from the given one. An unknown id rewrites the same
     * contents.
     */
    private fun removeItem(id: String) {
        val old = readItems(); val updated = JSONArray()
        for (i in 0 until old.length()) old.optJSONObject(i)?.let { if (it.optString("id") != id) updated.put(it) }
        prefs.edit().putString(KEY_ITEMS, updated.toString()).apply()
    }

    private fun confirmClearArchive() {
        // Counts through readItems, so duplicates already merged are not counted.
        val total = readItems().length()
        if (total == 0) {
            Toast.makeText(this, "L'archivio è già vuoto", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Svuotare l'archivio?")
            .setMessage("Verranno eliminati tutti i $total messaggi salvati. L'azione non si può annullare.")
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Elimina tutto") { _, _ ->
                prefs.edit().putString(KEY_ITEMS, "[]").apply()
                renderItems()
                Toast.makeText(this, "Archivio svuotato", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * The guard covers calls that come before onCreate assigns the field. Only the trimmed raw
     * text is stored, and readers split it themselves.
     */
    private fun persistSelection() {
        if (!::selectionInput.isInitialized) return
        prefs.edit().putString(KEY_EXCLUDED, selectionInput.text.toString().trim()).apply()
    }
    private fun pruneExpired() {
        // Zero or a negative value means keep forever, and nothing is pruned.
        val days = prefs.getInt(KEY_RETENTION, 0); if (days <= 0) return
        // 24L makes the product Long. 90 days is 7,776,000,000 ms, which would overflow Int.
        val oldest = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        val clean = JSONArray(); val old = readItems()
        // Compares the stored "time" field. An entry without one reads as 0 and is dropped
        // whenever a retention period is active.
        for (i in 0 until old.length()) old.optJSONObject(i)?.let { if (it.optLong("time") >= oldest) clean.put(it) }
        // Always rewrites the array, even when nothing was removed.
        prefs.edit().putString(KEY_ITEMS, clean.toString()).apply()
    }
    /**
     * Shows the dialog at once with a placeholder message. The network calls run on a plain
     * thread, and all dialog changes are posted back with runOnUiThread.
     */
    private fun showUpdates() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("WhatsGuru · aggiornamenti")
            .setMessage("Controllo le novità disponibili…")
            .setNegativeButton("Chiudi", null)
            .create()
        dialog.show()

        Thread {
            try {
                // Both documents must load. Any exception from either fetch or from parsing goes
                // to the bundled fallback below.
                val updates = fetchJson(UPDATES_URL)
                val changelog = fetchJson(CHANGELOG_URL)
                runOnUiThread {
                    // Skips the update when the activity is finishing or already destroyed.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // The defaults repeat this build's own version, so missing fields read as
                    // already up to date.
                    val latest = updates.optInt("latestVersionCode", BuildConfig.VERSION_CODE)
                    val latestName = updates.optString("latestVersionName", BuildConfig.VERSION_NAME)
                    val release = findRelease(changelog, latest)
                    val changes = release?.optJSONArray("changes")
                    val notes = changes?.let { array ->
                        (0 until array.length()).joinToString("\n") { "• ${array.optString(it)}" }
                    }.orEmpty()
                    // Compares against this build's version code.
                    val available = latest > BuildConfig.VERSION_CODE
                    dialog.setMessage(
                        (if (available) "È disponibile la versione $latestName" else "Hai già l'ultima versione ($latestName)") +
                            if (notes.isNotBlank()) "\n\nNovità:\n$notes" else "\n\nNessuna nota di rilascio disponibile."
                    )
                    // The download button is added only for a newer version with an https apkUrl.
                    // The dialog is already built, so setButton only stores the action and the
                    // hidden button is shown here. show() is called again after the change.
                    if (available && updates.optString("apkUrl").startsWith("https://")) {
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Scarica") { _, _ ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updates.getString("apkUrl"))))
                        }
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply { text = "Scarica"; visibility = View.VISIBLE }
                    }
                    dialog.show()
                }
            } catch (_: Exception) {
                // Reads the changelog bundled in the assets. A missing or malformed file gives an
                // empty object, so findRelease returns null and the notes stay empty.
                val local = try {
                    assets.open("whatsguru-changelog.json").bufferedReader().use { JSONObject(it.readText()) }
                } catch (_: Exception) {
                    JSONObject()
                }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    val release = findRelease(local, BuildConfig.VERSION_CODE)
                    val changes = release?.optJSONArray("changes")
                    val notes = changes?.let { array ->
                        (0 until array.length()).joinToString("\n") { "• ${array.optString(it)}" }
                    }.orEmpty()
                    dialog.setMessage(
                        "Non riesco a raggiungere il server degli aggiornamenti.\n\n" +
                            "Novità incluse in questa versione:\n$notes"
                    )
                    dialog.show()
                }
            }
        }.start()
    }

    /**
     * Both the connect and read timeouts are 6 seconds. A status outside 200..299 makes check
     * throw IllegalStateException. disconnect runs on success and on failure.
     */
    private fun fetchJson(address: String): JSONObject {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 6000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try {
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the first release whose versionCode matches. A missing "releases" array or no match
     * gives null, and non-object entries are skipped.
     */
    private fun findRelease(changelog: JSONObject, versionCode: Int): JSONObject? {
        val releases = changelog.optJSONArray("releases") ?: return null
        for (index in 0 until releases.length()) {
            val release = releases.optJSONObject(index) ?: continue
            if (release.optInt("versionCode") == versionCode) return release
        }
        return null
    }

    /**
     * Builds a new formatter on each call, using the default locale for month names.
     */
    private fun formatTime(v: Long) = SimpleDateFormat("dd MMM · HH:mm", Locale.getDefault()).format(Date(v))
    /**
     * Converts dp to pixels, truncating toward zero. At density 2.75, dp(21) is 57.75, which
     * becomes 57.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun fullWidth() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * Both margins are given in dp and converted here.
     */
    private fun margins(top: Int, bottom: Int) = fullWidth().apply { topMargin = dp(top); bottomMargin = dp(bottom) }
    /**
     * The shared card style: padding plus a rounded surface background, so it follows the current
     * theme.
     */
    private fun card() = LinearLayout(this).apply { setPadding(dp(16), dp(15), dp(16), dp(15)); background = rounded(surface, 18) }
    private fun sectionLabel(value: String) = TextView(this).apply { text = value; textSize = 11f; letterSpacing = .12f; setTextColor(muted); setTypeface(null, Typeface.BOLD) }
    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }

    /**
     * The keys and the action are public, so other code can use the same preferences file and
     * refresh action.
     */
    companion object {
        const val PREFS = "saved_notifications"; const val KEY_ITEMS = "items"; const val ACTION_REFRESH = "it.rallavia.deletedviewer.REFRESH"
        const val KEY_HIDE_TEXT = "hide_text"; const val KEY_RETENTION = "retention_days"; const val KEY_DARK_MODE = "dark_mode"; const val KEY_EXCLUDED = "excluded_contacts"
        const val KEY_CONTACT_FILTER_MODE = "contact_filter_mode"
        /**
         * Matched in onActivityResult to identify the contact pick.
         */
        private const val REQUEST_PICK_CONTACT = 481
        private const val UPDATES_URL = "https://vendor.example/files/updates.json"
        private const val CHANGELOG_URL = "https://vendor.example/files/changelog.json"
    }
}
