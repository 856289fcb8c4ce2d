/*
 * Builds one JSON object per calendar day from Health Connect data, with a "date" key and one key
 * per metric that has data. Each metric is read in its own runCatching or through a helper that
 * returns null on failure, so a missing permission, an unreadable type or an empty result only
 * leaves that key out. Some metrics come from aggregate queries and others from averaging raw
 * records. metricsSummary and dateSpan take an array of these day objects and turn it into display
 * strings.
 */
package no.talvalio.companion

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Henter helsedata for én dag fra Health Connect og samler dem i et
 * JSON-objekt. Typer som ikke kan leses hoppes over.
 */
object HealthReader {

    /**
     * Read permissions for the record types that readDay reads through averaging helpers, plus
     * steps and sleep.
     */
    val required = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(RespiratoryRateRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
    )

    /**
     * Read permissions for heart rate, skin temperature, active calories and distance.
     */
    val optional = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(SkinTemperatureRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
    )

    /**
     * Union of both sets as permission strings; a permission listed in both sets appears once.
     */
    val permissions: Set<String> = required + optional

    suspend fun readDay(client: HealthConnectClient, day: LocalDate, zone: ZoneId): JSONObject {
        // The range runs from local midnight to the next local midnight, so on a daylight-saving
        // change it covers 23 or 25 hours, not 24.
        val start = day.atStartOfDay(zone).toInstant()
        val end = day.plusDays(1).atStartOfDay(zone).toInstant()
        val range = TimeRangeFilter.between(start, end)
        // ISO date string (yyyy-MM-dd), which dateSpan later sorts and reformats.
        val out = JSONObject().put("date", day.toString())

        // Skritt — aggregert
        runCatching {
            val res = client.aggregate(
                AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), range)
            )
            // The key is written only when the aggregate returns a value, so a day with no steps
            // has no "steps" key, not zero.
            res[StepsRecord.COUNT_TOTAL]?.let { out.put("steps", it) }
        }

        // Hvilepuls
        averageLong(client, RestingHeartRateRecord::class, range) { it.beatsPerMinute }
            ?.let { out.put("resting_hr", it) }

        // Puls snitt/maks
        runCatching {
            val res = client.aggregate(
                AggregateRequest(setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX), range)
            )
            // Average and maximum are separate keys, so either can be present without the other.
            res[HeartRateRecord.BPM_AVG]?.let { out.put("avg_hr", it) }
            res[HeartRateRecord.BPM_MAX]?.let { out.put("max_hr", it) }
        }

        // HRV (RMSSD, ms) — snitt
        averageDouble(client, HeartRateVariabilityRmssdRecord::class, range) { it.heartRateVariabilityMillis }
            ?.let { out.put("hrv", round1(it)) }

        // SpO₂
        averageDouble(client, OxygenSaturationRecord::class, range) { it.percentage.value }
            ?.let { out.put("spo2", round1(it)) }

        // Respirasjonsrate
        averageDouble(client, RespiratoryRateRecord::class, range) { it.rate }
            ?.let { out.put("respiratory_rate", round1(it)) }

        // Hudtemperatur-avvik
        runCatching {
            val recs = client.readRecords(ReadRecordsRequest(SkinTemperatureRecord::class, range)).records
            // A record can hold several deltas, so all deltas from all records are flattened and
            // averaged equally. For example, 0.1, -0.3 and 0.35 average to 0.05.
            val deltas = recs.flatMap { it.deltas }.map { it.delta.inCelsius }
            if (deltas.isNotEmpty()) out.put("temp_deviation", round2(deltas.average()))
        }

        // Aktive kalorier
        runCatching {
            val res = client.aggregate(
                AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), range)
            )
            res[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let {
                // Math.round on a Double gives a Long, so 412.6 kcal is stored as 413.
                out.put("active_calories", Math.round(it.inKilocalories))
            }
        }

        // Distanse
        runCatching {
            val res = client.aggregate(
                AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), range)
            )
            res[DistanceRecord.DISTANCE_TOTAL]?.let {
                out.put("distance_m", Math.round(it.inMeters))
            }
        }

        // Søvn — varighet summert
        runCatching {
            // Each duration runs from the session's own start to its end, not clipped to the day
            // range.
            val recs = client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, range)).records
            if (recs.isNotEmpty()) {
                val minutes = recs.sumOf { rec ->
                    Duration.between(rec.startTime, rec.endTime).toMinutes()
                }
                // toMinutes truncates seconds; 450 minutes gives 7.5 hours.
                if (minutes > 0) out.put("sleep_hours", round1(minutes / 60.0))
            }
        }

        // Keys for failed or empty metrics are absent rather than null.
        return out
    }

    /** Kommaseparert liste over hvilke felt som finnes i noen av dagene — kun navn, ingen verdier. */
    fun metricsSummary(days: JSONArray): String {
        // Insertion-ordered union of keys across all days; entries that are not objects are
        // skipped.
        val keys = linkedSetOf<String>()
        for (i in 0 until days.length()) {
            days.optJSONObject(i)?.keys()?.forEach { keys.add(it) }
        }
        val labels = linkedSetOf<String>()
        // Several keys share one label, and the set keeps each label once. Output order follows
        // this list, not the data, and "date" has no entry, so it never appears.
        val order = listOf(
            "steps" to "pas", "sleep_hours" to "sommeil", "resting_hr" to "c\u0153ur",
            "avg_hr" to "c\u0153ur", "max_hr" to "c\u0153ur", "hrv" to "variabilit\u00e9 (HRV)",
            "spo2" to "oxyg\u00e8ne", "temp_deviation" to "temp\u00e9rature",
            "respiratory_rate" to "respiration", "active_calories" to "calories",
            "distance_m" to "distance",
        )
        for ((key, label) in order) if (key in keys) labels.add(label)
        return labels.joinToString(", ")
    }

    /** Kun to strenger for visning: tidligste og seneste dato med data. */
    fun dateSpan(days: JSONArray): Pair<String, String>? {
        val dates = mutableListOf<String>()
        for (i in 0 until days.length()) {
            // Entries without a date, or with an empty one, are ignored.
            days.optJSONObject(i)?.optString("date")?.takeIf { it.isNotEmpty() }?.let { dates.add(it) }
        }
        if (dates.isEmpty()) return null
        // ISO dates sort as plain strings in calendar order, so the string min and max are the
        // earliest and latest days.
        return prettyDate(dates.min()) to prettyDate(dates.max())
    }

    /**
     * Day 7 of month 3 becomes "07.03". A string that fails to parse is returned unchanged.
     */
    private fun prettyDate(iso: String): String = runCatching {
        val d = LocalDate.parse(iso)
        "%02d.%02d".format(d.dayOfMonth, d.monthValue)
    }.getOrDefault(iso)

    // --- hjelpere ---

    private suspend fun <T : Record> averageLong(
        client: HealthConnectClient,
        type: KClass<T>,
        range: TimeRangeFilter,
        value: (T) -> Long
    ): Long? = runCatching {
        val recs = client.readRecords(ReadRecordsRequest(type, range)).records
        // Integer division truncates, so 58, 61 and 62 average to 181 / 3 = 60. An empty list or
        // any read error gives null.
        if (recs.isEmpty()) null else recs.sumOf(value) / recs.size
    }.getOrNull()

    private suspend fun <T : Record> averageDouble(
        client: HealthConnectClient,
        type: KClass<T>,
        range: TimeRangeFilter,
        value: (T) -> Double
    ): Double? = runCatching {
        val recs = client.readRecords(ReadRecordsRequest(type, range)).records
        // Same flow as averageLong, but with floating-point division, so no truncation occurs.
        if (recs.isEmpty()) null else recs.sumOf(value) / recs.size
    }.getOrNull()

    /**
     * Half-up rounding to one decimal: 97.46 becomes 974.6, then 975, then 97.5.
     */
    private fun round1(v: Double) = Math.round(v * 10.0) / 10.0
    /**
     * Two-decimal variant, used only for the temperature deviation.
     */
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0
}
