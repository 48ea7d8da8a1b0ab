/*
 * Session lookup state: Loading until resolved, then Ready, whose session may be null.
 */
package com.galvalia.stk

import com.galvalia.stk.data.session.Session

sealed interface SessionState {
    data object Loading : SessionState
    data class Ready(val session: Session?) : SessionState
}
