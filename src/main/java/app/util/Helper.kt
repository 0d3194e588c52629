/*
 * Tagged holder in which an integer kind decides what value holds. The Int constructor builds a
 * default object for the kind, while the other constructors wrap an object passed in. The member
 * functions cast value to the type they need, so calling one on a holder of another kind throws
 * ClassCastException. The companion sets an activity's layout direction from the default locale's
 * language.
 */
package app.util

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.work.impl.WorkDatabase
import app.locale.LocaleRegistry
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationTargetException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared holder whose [kind] decides what [value] contains and which of its members apply.
 */
class Helper {

    @JvmField
    val kind: Int

    @JvmField
    var value: Any?

    constructor(kind: Int) {
        this.kind = kind
        if (kind != 3) {
            // Kinds without a case here, such as 0 or 20, get an empty ArrayDeque.
            value = when (kind) {
                12 -> Locale.getDefault()
                13 -> AtomicLong()
                14 -> ArrayList<Any?>()
                15 -> ByteArrayOutputStream()
                16 -> LinkedHashSet<Any?>()
                else -> ArrayDeque<Any?>()
            }
        } else {
            // handler on the main looper that posts asynchronous messages
            val mainLooper = Looper.getMainLooper()
            val handler: Handler
            // From API 28, Handler.createAsync is used; older versions reach the three-argument
            // constructor by reflection, with async set to true.
            if (Build.VERSION.SDK_INT >= 28) {
                handler = Handler.createAsync(mainLooper)
            } else {
                handler = try {
                    Handler::class.java
                        .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                        .newInstance(mainLooper, null, true)
                } catch (e: InvocationTargetException) {
                    // Unchecked causes are rethrown as they are and checked ones are wrapped, so
                    // the constructor throws no checked exception.
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    if (cause is Error) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                } catch (e: ReflectiveOperationException) {
                    // Any other reflection failure falls back to an ordinary, synchronous handler.
                    Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                    Handler(mainLooper)
                }
            }
            value = handler
        }
    }

    constructor(resources: Resources) {
        kind = 11
        value = resources
    }

    constructor(database: WorkDatabase) {
        kind = 4
        value = database
    }

    /**
     * Nothing checks that value matches kind.
     */
    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.value = value
    }

    /**
     * Only kind 14 prints the list contents; every other kind uses the default object string.
     */
    override fun toString(): String = when (kind) {
        14 -> (value as ArrayList<*>).toString()
        else -> super.toString()
    }

    /**
     * Appends the item's string form rather than replacing value; a null item is added as "null".
     */
    @Suppress("UNCHECKED_CAST")
    fun setValue(item: Any?) {
        (value as ArrayList<Any?>).add(item.toString())
    }

    fun increment() {
        (value as AtomicLong).getAndAdd(1L)
    }

    /**
     * Example: appendKeyValue(5, "n") adds "n=5" to the list.
     */
    @Suppress("UNCHECKED_CAST")
    fun appendKeyValue(item: Any?, key: String) {
        (value as ArrayList<Any?>).add("$key=$item")
    }

    companion object {

        @JvmStatic
        fun applyLayoutDirection(activity: Activity) {
            val decorView = activity.window.decorView
            val locale = Locale.getDefault()
            // Only the language code is compared, so any locale whose language is in
            // RIGHT_TO_LEFT_LANGUAGES gets RTL, whatever its country.
            decorView.layoutDirection = if (LocaleRegistry.RIGHT_TO_LEFT_LANGUAGES.value.contains(locale.language)) {
                View.LAYOUT_DIRECTION_RTL
            } else {
                View.LAYOUT_DIRECTION_LTR
            }
        }
    }
}
