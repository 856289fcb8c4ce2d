package no.talvalio.companion

import android.content.Context
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray

/** Innstillinger og siste synkronisering, lagret i appens SharedPreferences. */
class Prefs(context: Context) {

    private val store = context.getSharedPreferences("companion", Context.MODE_PRIVATE)

    var webhookUrl: String
        get() = store.getString("webhook_url", "").orEmpty()
        set(value) = store.edit().putString("webhook_url", value).apply()

    var lastSync: String
        get() = store.getString("last_sync", "").orEmpty()
        set(value) = store.edit().putString("last_sync", value).apply()

    var lastSummary: String
        get() = store.getString("last_summary", "").orEmpty()
        set(value) = store.edit().putString("last_summary", value).apply()

    var firstSyncDone: Boolean
        get() = store.getBoolean("first_sync_done", false)
        set(value) = store.edit().putBoolean("first_sync_done", value).apply()

    /** An http or https URL with a host. */
    fun webhookLooksValid(url: String = webhookUrl): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrEmpty()
    }.getOrDefault(false)
}

/** Husker en vellykket synkronisering: tidspunkt, én linje sammendrag, og at første import er gjort. */
fun rememberSync(prefs: Prefs, days: JSONArray, inserted: Int) {
    val span = HealthReader.dateSpan(days)?.let { (first, last) -> " du $first au $last" }.orEmpty()
    prefs.lastSync = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    prefs.lastSummary = "$inserted jour(s) nouveau(x)$span : ${HealthReader.metricsSummary(days)}"
    prefs.firstSyncDone = true
}
