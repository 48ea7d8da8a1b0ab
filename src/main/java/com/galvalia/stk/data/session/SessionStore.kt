package com.galvalia.stk.data.session

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level; DataStore allows one instance per file.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "session")
