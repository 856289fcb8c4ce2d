package no.talvalio.companion

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IngestServer

/** The background sync, and the rules that it shares with the screen. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val server = IngestServer(0)
    private val url = "http://127.0.0.1:${server.port()}/"
    private val prefs by lazy { Prefs(app()) }

    @After
    fun tearDown() = server.stop()

    /** Schedules the work as the screen does and lets it run; gives its attempt count. */
    private fun runScheduledWork(): () -> Int {
        prefs.webhookUrl = url
        prefs.firstSyncDone = true
        initWorkManager()
        grantAll()
        insert(steps(LocalDate.now(), 4000))
        SyncWorker.schedule(app())
        val work = WorkManager.getInstance(app())
        val id = work.getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single().id
        WorkManagerTestInitHelper.getTestDriver(app())!!.setAllConstraintsMet(id)
        return { work.getWorkInfoById(id).get()!!.runAttemptCount }
    }

    @Test
    fun workerPostsAndRemembersTheSync() {
        runScheduledWork()
        await { prefs.lastSummary.isNotEmpty() }
        assertEquals(setOf("${LocalDate.now()}"), server.days.keys)
        assertEquals("1 ", prefs.lastSummary.take(2))
    }

    @Test
    fun workerRetriesWhenTheUploadFails() {
        server.stop()
        val attempts = runScheduledWork()
        await { attempts() == 1 }
    }

    @Test
    fun uploaderFailsOnARefusal() {
        assertEquals(-1, Uploader.post(url, JSONArray("""[{"steps":1}]"""))) // no date: 400
    }

    @Test
    fun rememberSyncStoresTimeSummaryAndFirstSyncDone() {
        // Metric names follow HealthReader's order, once each; dates go from the earliest to the latest.
        rememberSync(prefs, JSONArray("""[{"date":"2026-12-16","max_hr":90,"sleep_hours":7.5},{"date":"2026-12-15","avg_hr":60,"steps":4,"x":1}]"""), 2)
        assertEquals(LocalDate.now(), LocalDate.parse(prefs.lastSync.take(10), DateTimeFormatter.ofPattern("dd.MM.yyyy")))
        assertEquals("2 jour(s) nouveau(x) du 15.12 au 16.12 : pas, sommeil, c\u0153ur", prefs.lastSummary)
        assertTrue(Prefs(app()).firstSyncDone)
        assertNull(HealthReader.dateSpan(JSONArray()))
    }

    @Test
    fun webhookLooksValid() {
        mapOf("https://a.example/in" to true, "HTTP://127.0.0.1:8080" to true,
            "ftp://a.example/in" to false, "https:///in" to false, "a.example/in" to false, "http://a b" to false,
        ).forEach { (url, valid) ->
            assertEquals(url, valid, prefs.webhookLooksValid(url))
        }
    }
}
