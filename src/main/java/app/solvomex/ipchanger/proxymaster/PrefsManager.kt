package app.solvomex.ipchanger.proxymaster

import android.content.Context

/** A SharedPreferences file opened to "read" or to "edit"; only an edit-mode one writes. */
class PrefsManager(context: Context, name: String, mode: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val editor = if (mode == "edit") prefs.edit() else null

    fun getInt(key: String) = prefs.getInt(key, 0)

    fun putInt(key: String, value: Int) {
        editor!!.putInt(key, value).apply()
    }
}
