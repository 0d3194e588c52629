package app.util

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.work.impl.WorkDatabase
import app.locale.LocaleRegistry
import io.grpc.internal.u472_2
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Properties
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import okhttp3.u10ef_2
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared holder whose [kind] decides what [value] contains and which of its members apply.
 */
class Helper : u41ad.u3fe5_2<Any>, u507.u802_2, u472_2, u3ee4.u3fe5_2<Bitmap, BitmapDrawable> {

    /**
     * kind is fixed at construction. Each member casts value to the type its kind implies, so a
     * call on the wrong kind throws ClassCastException.
     */
    @JvmField
    val kind: Int

    @JvmField
    var value: Any?

    constructor(kind: Int) {
        this.kind = kind
        // 12 holds the default Locale, 13 an AtomicLong, 14 an ArrayList, 15 a
        // ByteArrayOutputStream and 16 a LinkedHashSet. Every other kind except 3 holds an
        // ArrayDeque.
        if (kind != 3) {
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
            // API 28 and later offer Handler.createAsync. Earlier versions reach the constructor
            // that takes an async flag through reflection.
            if (Build.VERSION.SDK_INT >= 28) {
                handler = Handler.createAsync(mainLooper)
            } else {
                handler = try {
                    Handler::class.java
                        .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                        .newInstance(mainLooper, null, true)
                } catch (e: InvocationTargetException) {
                    // The constructor's own exception is unwrapped so that RuntimeException and
                    // Error reach the caller as thrown. Any other cause is wrapped.
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    if (cause is Error) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                } catch (e: ReflectiveOperationException) {
                    Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                    // The fallback handler posts ordinary synchronous messages.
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

    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.value = value
    }

    override fun toString(): String = when (kind) {
        // Only kind 14 prints its contents.
        14 -> (value as ArrayList<*>).toString()
        else -> super.toString()
    }

    /**
     * Copies the stream to the file in 65536-byte chunks, using a buffer taken from the pool held
     * in value. The input stream is not closed here.
     */
    override fun ࠂ(data: Any, file: File, options: u41ad.u35c9_2): Boolean {
        val stream = data as InputStream
        val pool = value as u1386.u802_2
        val buffer = pool.㓰(65536, ByteArray::class.java)
        var success = false
        var os: OutputStream? = null

        try {
            os = FileOutputStream(file)
            var read: Int
            while (stream.read(buffer).also { read = it } != -1) {
                os.write(buffer, 0, read)
            }

            // Closing inside the try means a failed close returns false. An IOException is logged
            // at debug level only.
            os.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG))
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
        } finally {
            os?.apply {
                try {
                    close()
                } catch (e: IOException) {
                }
            }
            // The buffer goes back to the pool on success and on failure.
            pool.put(buffer)
        }

        return success
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    operator fun minusAssign(entry: u10ef_2) {
        (value as MutableSet<Any?>).remove(entry)
    }

    /**
     * A null item is stored as the string "null".
     */
    @Suppress("UNCHECKED_CAST")
    fun setValue(item: Any?) {
        (value as ArrayList<Any?>).add(item.toString())
    }

    fun reportPaymentFailure(
        request: u1d85.u2cad_2,
        error: String?,
        errorCode: String?,
        errorDetails: String?
    ) {
        val account = request.㗉
        val domain = account.ࠂ()
        val packageName = account.㓰()
        val skuId = request.ᖥ
        val paymentMethod = request.ⲭ
        // Any method other than "credit_card", null included, is reported under the other label.
        val value: String? = if (paymentMethod == "credit_card") "credit_card" else "paypal"
        val wallet = account.ᖥ()

        // With error set, only error_code is sent and it carries error. Otherwise errorCode and
        // errorDetails are both sent.
        if (error != null) {
            val analytics = this.value as u4155.u2cad_2
            val eventData = u4155.u2cad_2.ࠂ(
                domain,
                packageName,
                skuId,
                value,
                wallet,
                "fail"
            )
            eventData["error_code"] = error
            analytics.ⲭ.ⲭ("appcoins_guest_sdk_payment_conclusion", eventData)
        } else {
            val analytics = this.value as u4155.u2cad_2
            val eventData = u4155.u2cad_2.ࠂ(
                domain,
                packageName,
                skuId,
                value,
                wallet,
                "fail"
            )
            eventData["error_code"] = errorCode
            eventData["error_details"] = errorDetails
            analytics.ⲭ.ⲭ("appcoins_guest_sdk_payment_conclusion", eventData)
        }
    }

    /**
     * The AtomicLong of kind 13 is shared, so concurrent calls each count once.
     */
    override fun ⲭ() {
        (value as AtomicLong).getAndAdd(1L)
    }

    @Suppress("UNCHECKED_CAST")
    fun appendKeyValue(item: Any?, key: String) {
        (value as ArrayList<Any?>).add("$key=$item")
    }

    // reads the "oemid" entry from META-INF/attrib inside the given package's apk
    fun appValue(packageName: String): String? {
        // Returns null if the package, the entry or the key is missing, or if any step throws.
        val reader = value as u62e.u1eb7_2
        try {
            val sourceDir = reader.ⲭ.packageManager.getPackageInfo(packageName, 0).applicationInfo!!.sourceDir
            val apkFile = ZipFile(sourceDir)
            val entry = apkFile.getEntry("META-INF/attrib")
            if (entry != null) {
                val inputStream = apkFile.getInputStream(entry)
                val p = Properties()
                p.load(inputStream)
                if (p.containsKey("oemid")) return p.getProperty("oemid")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun reportPaymentConfirmation(
        request: u1d85.u2cad_2,
        action: String?
    ) {
        val account = request.㗉
        val domain = account.ࠂ()
        val packageName = account.㓰()
        val skuId = request.ᖥ
        val paymentMethod = request.ⲭ
        val value: String? =
            if (paymentMethod == "credit_card") "credit_card" else "paypal"
        val priceAmount = account.ᖥ()
        val analytics = this.value as u4155.u2cad_2
        val eventData = u4155.u2cad_2.ⲭ(
            domain,
            packageName,
            skuId,
            value,
            priceAmount,
            action
        )
        analytics.ⲭ.ⲭ("appcoins_guest_sdk_payment_confirmation", eventData)
    }

    override fun 㿥(resource: u3ae5.u1676_2<Bitmap>?, options: u41ad.u35c9_2): u3ae5.u1676_2<BitmapDrawable>? {
        val resources = value as Resources
        // A null resource gives null.
        return if (resource == null) null else u1468.u15a5_2(resources, resource)
    }

    companion object {

        @JvmStatic
        fun parsePaymentResponse(response: u1f6d.u802_2): u1d85.u3fe5_2 {
            val code = response.ⲭ
            var paymentResult = u1d85.u3fe5_2(code)

            // The body is parsed only when this check on the code passes. Otherwise the result
            // carries the code alone.
            if (u31fd.u13f3_2.Ẓ(code)) {
                val body = response.ࠂ
                if (body != null) {
                    try {
                        val responseBody = JSONObject(body)
                        val uid = responseBody.getString("uid")
                        // getString throws when a field is absent, so uid, hash, reference, status
                        // and payment must all be present. If any is missing, the code-only result
                        // is kept.
                        responseBody.getString("hash").equals("null")
                        responseBody.getString("reference")
                        val status = responseBody.getString("status")
                        val paymentJson = responseBody.getJSONObject("payment")
                        paymentJson.optString("pspReference", null)
                        // optString with a null default yields null when the field is absent.
                        val resultCode = paymentJson.optString("resultCode", null)
                        val url: String?
                        if (paymentJson.has("action")) {
                            val action = paymentJson.getJSONObject("action")
                            // When "action" exists, both url and paymentData are required.
                            url = action.getString("url")
                            action.getString("paymentData")
                        } else {
                            url = null
                        }
                        val refusalReason = paymentJson.optString("refusalReason", null)
                        // An absent refusalReasonCode becomes -1.
                        val refusalReasonCode = Integer.parseInt(paymentJson.optString("refusalReasonCode", "-1"))
                        val paymentCompleted = !u31fd.u13f3_2.Ẓ(code)
                        paymentResult = u1d85.u3fe5_2(
                            uid,
                            status,
                            resultCode,
                            url,
                            refusalReason,
                            refusalReasonCode,
                            paymentCompleted,
                            code
                        )
                    } catch (error: JSONException) {
                        error.printStackTrace()
                    }
                }
            }
            return paymentResult
        }

        @JvmStatic
        fun applyLayoutDirection(activity: Activity) {
            val decorView = activity.window.decorView
            val locale = Locale.getDefault()
            // The direction follows the JVM default locale, so Locale.setDefault must already have
            // run.
            decorView.layoutDirection = if (LocaleRegistry.RIGHT_TO_LEFT_LANGUAGES.contains(locale.language)) {
                View.LAYOUT_DIRECTION_RTL
            } else {
                View.LAYOUT_DIRECTION_LTR
            }
        }
    }
}
