package it.rallavia.deletedviewer

import java.security.MessageDigest

import org.json.JSONObject

/**
 * Derives what MainActivity needs to tell archived entries apart: the entry's time and a stable id.
 */
object MessageIdentity {
    /**
     * The entry's "time" field, or 0 when it is absent or not a number.
     */
    fun timestamp(item: JSONObject): Long = item.optLong("time", 0L)

    /**
     * Hashes the four values, each prefixed by its length, so that equal values give the same id
     * and text moved across a field boundary ("ab" + "c" against "a" + "bc") gives another.
     */
    fun key(title: String, text: String, time: Long, chat: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(listOf(title, text, time.toString(), chat).joinToString("") { "${it.length}:$it" }.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
