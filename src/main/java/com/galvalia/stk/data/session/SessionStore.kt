/*
 * Persists the signed-in Session in a preferences DataStore named "session" and exposes it as
 * flows that re-emit on every change. save writes each field and also copies the username under a
 * separate key. clear removes the session keys but keeps that copy, so lastUsername still emits it
 * afterwards.
 */
package com.galvalia.stk.data.session

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.sessionDataStore by preferencesDataStore(name = "session")

/** The signed-in user, kept across restarts; [lastUsername] also survives [clear]. */
class SessionStore(context: Context) {
    private val store = context.applicationContext.sessionDataStore

    val session: Flow<Session?> = store.data.map { p ->
        val token = p[TOKEN].orEmpty()
        // An empty or missing token counts as no session, so any other stored fields are ignored
        // then.
        if (token.isEmpty()) null
        else Session(token, p[USER].orEmpty(), p[NAME].orEmpty(), p[REFRESH].orEmpty(), p[EXPIRES] ?: 0L)
    }

    val lastUsername: Flow<String> = store.data.map { it[LAST].orEmpty() }

    suspend fun save(s: Session) {
        store.edit {
            it[TOKEN] = s.token; it[USER] = s.username; it[NAME] = s.displayName
            it[REFRESH] = s.refreshToken; it[EXPIRES] = s.expiresAt; it[LAST] = s.username
        }
    }

    suspend fun clear() {
        // LAST is not removed here, which is how lastUsername keeps its value after clear.
        store.edit { p -> listOf(TOKEN, USER, NAME, REFRESH).forEach { p.remove(it) }; p.remove(EXPIRES) }
    }

    private companion object {
        val TOKEN = stringPreferencesKey("token")
        val USER = stringPreferencesKey("username")
        val NAME = stringPreferencesKey("display_name")
        val REFRESH = stringPreferencesKey("refresh_token")
        val EXPIRES = longPreferencesKey("expires_at")
        val LAST = stringPreferencesKey("last_username")
    }
}
