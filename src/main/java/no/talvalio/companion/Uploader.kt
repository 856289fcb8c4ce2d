package no.talvalio.companion

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Sender dagene som `{"days": [...]}` til innsamlings-URL-en. */
object Uploader {

    /** Blocking. The number of days the server says it inserted, or -1 when the post fails. */
    fun post(url: String, days: JSONArray): Int = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(JSONObject().put("days", days).toString().toByteArray()) }
            if (conn.responseCode !in 200..299) return@runCatching -1
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getInt("inserted")
        } finally {
            conn.disconnect()
        }
    }.getOrDefault(-1)
}
