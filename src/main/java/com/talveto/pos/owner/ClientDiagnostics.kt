/*
 * Keeps a small per-owner queue of diagnostic codes in private shared preferences, stored as a
 * JSON array string under "queue". setOwner binds the queue to one owner, record adds codes only
 * while an owner is set, and pending and delivered act only when the caller passes the stored
 * owner. Every preference-touching method is synchronized on the object and writes with commit, so
 * two read-modify-write passes over the queue never interleave.
 */
package com.talveto.pos.owner

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object ClientDiagnostics {
    /**
     * Codes outside this set are dropped by record and filtered out again by pending.
     */
    private val allowed = setOf(
        "app_crash", "printer_timeout", "printer_unavailable",
        "pairing_failed", "sync_failed"
    )
    private fun prefs(context: Context) =
        context.getSharedPreferences("stally-diagnostics", Context.MODE_PRIVATE)

    @Synchronized
    fun setOwner(context: Context, owner: String) {
        val p = prefs(context)
        // Changing owner drops the queue in the same commit, so one owner's codes are not reported
        // to another.
        if (p.getString("owner", "") != owner)
            p.edit().putString("owner", owner).remove("queue").commit()
    }

    @Synchronized
    fun record(context: Context, code: String) {
        if (code !in allowed) return
        val p = prefs(context)
        // With no owner bound yet, codes are discarded rather than queued.
        if (p.getString("owner", "").isNullOrBlank()) return
        // A corrupt queue string makes the JSONArray parse throw; runCatching then skips this
        // record and leaves the stored value unchanged.
        runCatching {
            val old = JSONArray(p.getString("queue", "[]"))
            val next = JSONArray()
            // Keep only the latest entry per code
            for (i in 0 until old.length())
                if (old.getJSONObject(i).optString("code") != code)
                    next.put(old.getJSONObject(i))
            next.put(
                JSONObject()
                    .put("code", code)
                    .put("version", "1.9.8-stally-beta-standalone")
                    .put("at", System.currentTimeMillis())
            )
            p.edit().putString("queue", next.toString()).commit()
        }
    }

    @Synchronized
    fun pending(context: Context, owner: String): List<Pair<String, String>> {
        val p = prefs(context)
        if (p.getString("owner", "") != owner) return emptyList()
        return runCatching {
            val items = JSONArray(p.getString("queue", "[]"))
            (0 until items.length())
                .map { items.getJSONObject(it) }
                .filter {
                    // Entries at least 604,800,000 ms (7 days) old are skipped here but stay
                    // stored until delivered or until an owner change clears the queue.
                    it.optString("code") in allowed &&
                            System.currentTimeMillis() - it.optLong("at") < 7 * 24 * 60 * 60_000L
                }
                .map { it.getString("code") to it.getString("version") }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun delivered(context: Context, owner: String, code: String, version: String) {
        val p = prefs(context)
        if (p.getString("owner", "") != owner) return
        runCatching {
            val items = JSONArray(p.getString("queue", "[]"))
            val next = JSONArray()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // An entry is removed only when both its code and version match, so an entry of
                // the same code with another version survives.
                if (item.optString("code") != code ||
                    item.optString("version") != version) next.put(item)
            }
            p.edit().putString("queue", next.toString()).commit()
        }
    }

    /**
     * The crash is recorded first, and the previously installed handler still runs in finally even
     * if recording throws.
     */
    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                record(context, "app_crash")
            } finally {
                previous?.uncaughtException(thread, error)
            }
        }
    }
}
