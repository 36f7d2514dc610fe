// Stand-in for the app runtime's io.dcloud.uts: only the members the plug-in calls.
package io.dcloud.uts

import android.app.Application
import android.content.Context

object UTSAndroid {
    /** The context the host gives the runtime at start. */
    var context: Context? = null

    fun getAppContext(): Context? = context
}

open class UTSArray<T> : ArrayList<T>() {
    fun push(item: T) {
        add(item)
    }
}

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

fun <T> resolveUTSKeyIterator(list: List<T>): Iterable<T> = list

interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}
