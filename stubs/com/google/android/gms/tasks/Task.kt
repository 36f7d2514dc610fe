// Stand-in for Play services' Task: one that has already finished, with a result or an exception.
package com.google.android.gms.tasks

class Task<T>(private val result: Result<T>) {
    /**
     * Runs the listener at once on this thread; Play services posts it to the main thread.
     */
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { result.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { (result.exceptionOrNull() as? Exception)?.let(listener) }
}
