// Stand-in for the script runtime (io.dcloud.uts), which no registry serves: the base classes,
// callbacks and collections that the plug-in modules use, working for real on the JVM.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.util.Log

/** Base of the typed objects that the script side and a module exchange. */
open class UTSObject

/** Base of the objects the script side hands in as JSON. */
open class UTSJSONObject : UTSObject()

/** Marks a field that the script side always fills. */
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

/**
 * A script function handed to native code. The host gives the function; invoke calls it with any
 * arguments. fnJS is free for the module to cache its native wrapper in.
 */
open class UTSCallback(private val function: (Array<out Any?>) -> Any?) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?): Any? = function(args)
}

/** The script runtime's array: a list indexed by script numbers. */
open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun get(index: Number): T = get(index.toInt())

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    /** Removes deleteCount items from start and returns them, as the script's splice does. */
    fun splice(start: Number, deleteCount: Number): UTSArray<T> {
        val from = start.toInt().coerceIn(0, size)
        val to = (from + deleteCount.toInt()).coerceIn(from, size)
        val removed = UTSArray<T>()
        val range = subList(from, to)
        removed.addAll(range)
        range.clear()
        return removed
    }
}

/** Builds an array of its arguments. */
fun <T> _uA(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.addAll(items)
    return array
}

/** The script runtime's Map: insertion-ordered, built empty or from [key, value] pairs. */
open class Map<K, V>() {
    private val entries = LinkedHashMap<K, V>()

    @Suppress("UNCHECKED_CAST")
    constructor(pairs: UTSArray<out UTSArray<*>>) : this() {
        pairs.forEach { entries[it[0] as K] = it[1] as V }
    }

    val size: Number
        get() = entries.size

    fun get(key: K): V? = entries[key]

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }

    fun has(key: K): Boolean = entries.containsKey(key)

    fun delete(key: K): Boolean {
        val had = entries.containsKey(key)
        entries.remove(key)
        return had
    }

    fun clear() = entries.clear()
}

/** The script console, written to the Android log. */
object console {
    private const val TAG = "console"

    private fun text(args: Array<out Any?>) = args.joinToString(" ")

    fun log(vararg args: Any?) {
        Log.i(TAG, text(args))
    }

    fun warn(vararg args: Any?) {
        Log.w(TAG, text(args))
    }

    fun error(vararg args: Any?) {
        Log.e(TAG, text(args))
    }
}

/** The host's side of the runtime: the Activity it runs the script page in. */
object UTSAndroid {
    private var activity: Activity? = null

    /** Called by the host program with the Activity that shows the script page. */
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext
}
