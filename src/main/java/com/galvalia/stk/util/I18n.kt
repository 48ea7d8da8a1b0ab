package com.galvalia.stk.util

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * App language (Chinese or English), chosen in the app rather than by the system locale.
 * [zh] is Compose state, so every screen that called [tr] recomposes when it changes.
 */
object I18n {
    private const val FILE = "app"
    private const val KEY = "lang"
    private var ctx: Context? = null

    var zh by mutableStateOf(Locale.getDefault().language == "zh")
        private set

    /** Loads the saved language, or the device's when none was saved. */
    fun init(context: Context) {
        ctx = context.applicationContext
        val saved = ctx!!.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)
        zh = saved?.let { it == "zh" } ?: (Locale.getDefault().language == "zh")
    }

    /** "zh" or "en"; setting it saves the choice. */
    var lang: String
        get() = if (zh) "zh" else "en"
        set(v) {
            zh = v == "zh"
            ctx?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putString(KEY, lang)?.apply()
        }
}

/** The text for the current language. */
fun tr(zh: String, en: String): String = if (I18n.zh) zh else en

/** The receiver is the Chinese text. */
@JvmName("trOf")
fun String.tr(en: String): String = tr(this, en)
