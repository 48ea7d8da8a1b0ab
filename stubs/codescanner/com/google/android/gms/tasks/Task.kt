/* Stand-in: the completed task of Google's tasks library, as the code scanner stand-in returns it. */
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val error: Exception?) {
    fun addOnSuccessListener(l: (T) -> Unit): Task<T> = apply { if (error == null) l(result as T) }
    fun addOnFailureListener(l: (Exception) -> Unit): Task<T> = apply { error?.let(l) }

    companion object {
        fun <T> failed(e: Exception) = Task<T>(null, e)
    }
}
