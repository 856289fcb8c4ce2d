package no.talvalio.companion

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.HeartRateRecord.Sample
import androidx.health.connect.client.records.SkinTemperatureRecord.Delta
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.*
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthReaderTest {

    private val zone = ZoneId.of("Europe/Oslo")
    private val day = LocalDate.of(2026, 3, 29) // clocks go forward: 23 hours
    private fun at(hour: Int, minute: Int = 0, on: LocalDate = day) = on.atTime(hour, minute).atZone(zone).toInstant()
    private val meta get() = Metadata.manualEntry()
    private fun readDay() = runBlocking { HealthReader.readDay(HealthConnectClient.getOrCreate(app()), day, zone) }.toString()

    @Test
    fun readDayGivesEachKey() {
        insert(
            StepsRecord(at(8), null, at(9), null, 3000, meta),
            RestingHeartRateRecord(at(6), null, 58, meta),
            HeartRateRecord(at(10), null, at(11), null, listOf(Sample(at(10), 70), Sample(at(11), 120)), meta),
            HeartRateVariabilityRmssdRecord(at(6), null, 42.0, meta),
            OxygenSaturationRecord(at(6), null, Percentage(97.0), meta),
            RespiratoryRateRecord(at(6), null, 14.0, meta),
            SkinTemperatureRecord(at(4), null, at(5), null, meta, listOf(Delta(at(4), TemperatureDelta.celsius(0.25))), null, 0),
            ActiveCaloriesBurnedRecord(at(12), null, at(13), null, Energy.kilocalories(250.4), meta),
            DistanceRecord(at(12), null, at(13), null, Length.meters(4000.6), meta),
            SleepSessionRecord(at(0), null, at(7), null, meta),
        )
        assertEquals("""{"date":"2026-03-29","steps":3000,"resting_hr":58,"avg_hr":95,"max_hr":120,"hrv":42,"spo2":97,""" +
            """"respiratory_rate":14,"temp_deviation":0.25,"active_calories":250,"distance_m":4001,"sleep_hours":6}""", readDay())
    }

    @Test
    fun averagesRoundingSleepSumDayBoundsAndMissingTypes() {
        insert(
            StepsRecord(at(0), null, at(0, 1), null, 100, meta),
            StepsRecord(at(23, 59, day.minusDays(1)), null, at(0), null, 5, meta),
            StepsRecord(at(0, 0, day.plusDays(1)), null, at(0, 1, day.plusDays(1)), null, 7, meta),
            RestingHeartRateRecord(at(6), null, 58, meta),
            RestingHeartRateRecord(at(7), null, 59, meta),
            HeartRateVariabilityRmssdRecord(at(6), null, 40.04, meta),
            HeartRateVariabilityRmssdRecord(at(7), null, 40.1, meta),
            SleepSessionRecord(at(1), null, at(3, 30), null, meta),
            SleepSessionRecord(at(13), null, at(13, 15), null, meta),
        )
        // Resting pulse truncates, HRV rounds half up, sleep is summed over real time.
        assertEquals("""{"date":"2026-03-29","steps":100,"resting_hr":58,"hrv":40.1,"sleep_hours":1.8}""", readDay())
    }

}
