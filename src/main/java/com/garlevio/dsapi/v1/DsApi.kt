package com.garlevio.dsapi.v1

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.dsapi.v1.auth.SessionContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** A server answer: the parsed result, or the error that took its place. */
class DsApiResponse<T>(@JvmField val result: T?, @JvmField val error: DsApiError?)

/** A failed call. A server that could not be reached is retryable; an answer that refused the call is not. */
class DsApiError(val message: String?, val isRetryable: Boolean)

object ApiResponses {
    @JvmStatic
    fun isSuccess(response: DsApiResponse<*>?) = response != null && response.error == null
}

/** The client for the community server: JSON over HTTP at the session's host. */
object DsApi {
    /**
     * Each concurrent call gets its own thread, and idle threads are reused.
     */
    private val executor = Executors.newCachedThreadPool()

    fun <T> call(method: String, path: String, body: JSONObject?, type: Class<T>): DsApiResponse<T> = try {
        // Read on every call, so a new host or token applies to the next call.
        val session = SessionContext.from(VoiceStormApp.getAppContext())
        // The path is appended as it is, so it must start with "/" or "?" and carry its own query.
        val connection = URL(session.host + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        session.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any code below 400 is read as a result.
        val ok = connection.responseCode < 400
        // Both bodies must be a JSON object. Anything else throws JSONException, which becomes an
        // error that is not retryable.
        val json = JSONObject((if (ok) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() })
        if (ok) DsApiResponse(read(json, type), null)
        else DsApiResponse(null, DsApiError(json.optString("error"), connection.responseCode >= 500))
    } catch (e: Exception) {
        // IOExceptions such as a refused connection are retryable. Every other exception, parsing
        // included, is not.
        DsApiResponse(null, DsApiError(e.message, e is IOException))
    }

    /** Runs the block off the main thread and posts its result to the returned LiveData. */
    fun <R> async(block: () -> R): LiveData<R> = MutableLiveData<R>().also { data -> executor.execute { data.postValue(block()) } }

    fun <T> request(method: String, path: String, body: JSONObject?, type: Class<T>) = async { call(method, path, body, type) }

    /** Fills a new T's fields from the JSON members of the same names. */
    fun <T> read(json: JSONObject, type: Class<T>): T {
        // T needs a no-argument constructor.
        val item = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) {
            // Fields with no JSON member keep their initial values; registrationComplete, for
            // example, stays true.
            if (Modifier.isStatic(field.modifiers) || !json.has(field.name)) continue
            // Needed for the private backing fields of Kotlin properties.
            field.isAccessible = true
            field.set(item, value(json.get(field.name), field.genericType))
        }
        return item
    }

    private fun value(json: Any, type: Type): Any? = when {
        json == JSONObject.NULL -> null
        // Every parameterized field is taken to be a list, so its JSON value must be an array.
        type is ParameterizedType -> (json as JSONArray).let { array ->
            val element = type.actualTypeArguments[0].let { if (it is WildcardType) it.upperBounds[0] else it }
            List(array.length()) { value(array.get(it), element) }
        }
        // Numbers are narrowed, so 3.7 read into a Long becomes 3.
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (json as Number).toLong()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (json as Number).toInt()
        // Any JSON value becomes text; 42 becomes "42".
        type == String::class.java -> json.toString()
        json is JSONObject -> read(json, type as Class<*>)
        else -> json
    }
}
