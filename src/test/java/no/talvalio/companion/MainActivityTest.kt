package no.talvalio.companion

import android.content.Intent
import android.net.Uri
import android.widget.*
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.LocalDate
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.IngestServer
import stubs.PermissionScreen

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = IngestServer(0)
    private val url = "http://127.0.0.1:${server.port()}/ingest"
    private val link = "coachdrepano://config?u=$url"
    private val prefs by lazy { Prefs(app()) }
    private val today = LocalDate.now()

    @Before
    fun setUp() = initWorkManager()

    @After
    fun tearDown() = server.stop()

    private fun launch(link: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app(), MainActivity::class.java).setData(link?.let(Uri::parse))).setup()

    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun MainActivity.sync(button: Int, url: String = this@MainActivityTest.url) {
        requireViewById<EditText>(R.id.webhook).setText(url)
        requireViewById<TextView>(button).performClick()
        if (button == R.id.saveAndAuthorize) PermissionScreen.answer(this, true)
        awaitSync(this)
    }
    private fun confirmLink() = launch(link).get().apply { requireViewById<TextView>(R.id.saveAndAuthorize).performClick() }
    private fun str(id: Int, vararg args: Any) = app().getString(id, *args)
    private fun MainActivity.assertStatus(id: Int, vararg args: Any) = assertEquals(str(id, *args), text(R.id.status))

    @Test
    fun opensWithSavedUrlAndLastSync() {
        assertEquals(str(R.string.never_synced), launch().get().text(R.id.lastSync))
        prefs.webhookUrl = url
        prefs.lastSync = "17.12.2026 08:00"
        prefs.lastSummary = "2 jour(s)"
        val activity = launch().get()
        assertEquals(url, activity.text(R.id.webhook))
        assertEquals(str(R.string.last_sync, "17.12.2026 08:00") + "\n2 jour(s)", activity.text(R.id.lastSync))
    }

    @Test
    fun saveAndAuthorizeAllowedSyncsAndSchedules() {
        prefs.firstSyncDone = true
        insert(steps(today, 4000))
        val activity = launch().get()
        activity.sync(R.id.saveAndAuthorize)
        assertEquals(url, prefs.webhookUrl)
        activity.assertStatus(R.string.status_sent, prefs.lastSummary)
        val work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun syncNowPostsTheDaysWithDataAndShowsTheSummary() {
        prefs.firstSyncDone = true
        grantAll()
        insert(steps(today.minusDays(3), 1200), steps(today, 4000))
        val activity = launch().get()
        activity.sync(R.id.syncNow)
        assertEquals(setOf("${today.minusDays(3)}", "$today"), server.days.keys)
        assertTrue(prefs.lastSummary.startsWith("2 "))
        activity.assertStatus(R.string.status_sent, prefs.lastSummary)
        assertEquals(str(R.string.last_sync, prefs.lastSync) + "\n" + prefs.lastSummary, activity.text(R.id.lastSync))
    }

    @Test
    fun deepLinkPrefillsForTheUserToConfirm() {
        val controller = launch(link)
        assertEquals("", prefs.webhookUrl)
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
        val activity = controller.recreate().get()  // rotated: the link is not taken again
        assertEquals("", activity.text(R.id.status))
        activity.sync(R.id.saveAndAuthorize, activity.text(R.id.webhook))
        assertEquals(url, prefs.webhookUrl)
    }

    @Test
    fun quitFinishes() {
        val activity = launch().get()
        activity.requireViewById<TextView>(R.id.quit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun badUrlFromButtonOrLinkAndLinksThatChangeNothing() {
        val controller = launch()
        val activity = controller.get()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("coachdrepano://config?u=ftp://host/x")))
        activity.assertStatus(R.string.status_bad_url)
        activity.sync(R.id.syncNow, "not a url")
        activity.assertStatus(R.string.status_bad_url)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("coachdrepano://config")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://config?u=$url")))
        assertEquals("not a url", activity.text(R.id.webhook))
    }

    @Test
    fun healthConnectMissing() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        val activity = confirmLink()
        activity.assertStatus(R.string.status_no_hc)
        activity.sync(R.id.syncNow)
        activity.assertStatus(R.string.status_error)
    }

    @Test
    fun permissionsRefused() {
        val activity = confirmLink()
        PermissionScreen.answer(activity, false)
        activity.assertStatus(R.string.status_denied)
        activity.sync(R.id.syncNow)
        activity.assertStatus(R.string.status_denied)
    }

    @Test
    fun nothingToSendAndServerFailing() {
        prefs.firstSyncDone = true
        grantAll()
        val activity = launch().get()
        activity.sync(R.id.syncNow)
        activity.assertStatus(R.string.status_nothing_new)
        insert(steps(today, 10))
        server.stop()
        activity.sync(R.id.syncNow)
        activity.assertStatus(R.string.status_error)
    }

    @Test
    fun reads365DaysBeforeTheFirstSyncAnd30After() {
        grantAll()
        insert(steps(today.minusDays(100), 500), steps(today.minusDays(1), 900))
        val activity = launch().get()
        activity.sync(R.id.syncNow)
        assertEquals(365, activity.requireViewById<ProgressBar>(R.id.progress).max)
        assertEquals(2, server.days.size)
        server.days.clear()
        activity.sync(R.id.syncNow)
        assertEquals(30, activity.requireViewById<ProgressBar>(R.id.progress).max)
        assertEquals(setOf("${today.minusDays(1)}"), server.days.keys)
    }
}
