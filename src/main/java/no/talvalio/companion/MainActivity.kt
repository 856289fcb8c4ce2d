/*
 * Keeps an ingest URL, asks for health-data read permissions and posts recent days of health
 * records to that URL from a single screen. Both buttons first save the typed URL into Prefs and
 * check it. Only then does one request permissions and the other sync at once. A granted
 * permission result schedules the periodic worker and then syncs. syncNow runs doSync on the IO
 * dispatcher within lifecycleScope and maps its result, or any thrown exception, to one of four
 * Outcome cases that set the status line. Progress and status updates from the background read are
 * posted back with runOnUiThread.
 */
package no.talvalio.companion

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.talvalio.companion.databinding.ActivityMainBinding

/**
 * The single screen. Setup flow:
 *   1. Paste the ingest URL.
 *   2. "Save & authorize" → Android health-data permission screen.
 *   3. "Sync now" → reads once, uploads to the URL.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs

    /**
     * The launcher is registered as a field initializer because result launchers must be
     * registered before the activity starts. It asks for HealthReader.permissions, but success is
     * judged only on HealthReader.required.
     */
    private val requestPermissions: ActivityResultLauncher<Set<String>> =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            if (granted.containsAll(HealthReader.required)) {
                status(getString(R.string.status_authorized))
                SyncWorker.schedule(applicationContext)   // periodic refresh
                syncNow()
            } else {
                status(getString(R.string.status_denied))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)

        binding.webhook.setText(prefs.webhookUrl)
        refreshLastSync()

        // Consume a deep link that launched us (coachdrepano://config?u=…).
        if (savedInstanceState == null) applyDeepLink(intent)

        binding.saveAndAuthorize.setOnClickListener {
            // The text is stored before it is checked, so an invalid URL is still saved; the
            // no-argument webhookLooksValid checks that stored value.
            prefs.webhookUrl = binding.webhook.text.toString()
            if (!prefs.webhookLooksValid()) {
                status(getString(R.string.status_bad_url)); return@setOnClickListener
            }
            authorizeThenSync()
        }
        binding.syncNow.setOnClickListener {
            prefs.webhookUrl = binding.webhook.text.toString()
            if (!prefs.webhookLooksValid()) {
                status(getString(R.string.status_bad_url)); return@setOnClickListener
            }
            syncNow()
        }
        binding.quit.setOnClickListener { finish() }
    }

    // Deep link while the activity is already open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new link rather than the one that first launched
        // the activity.
        setIntent(intent)
        applyDeepLink(intent)
    }

    /**
     * Pick up `coachdrepano://config?u=<ingest-url>`. The URL is only prefilled,
     * for the user to confirm with "Save & authorize"; a bad URL shows the
     * bad-URL status.
     */
    private fun applyDeepLink(intent: Intent?) {
        val link = intent?.data ?: return
        if (link.scheme != "coachdrepano") return
        val url = link.getQueryParameter("u")?.trim().orEmpty()
        if (url.isEmpty()) return
        // Only the text field changes here; prefs keep the old URL until a button saves the field,
        // and the check uses the passed url instead.
        binding.webhook.setText(url)
        if (prefs.webhookLooksValid(url)) {
            status(getString(R.string.status_prefilled))
        } else {
            status(getString(R.string.status_bad_url))
        }
    }

    private fun authorizeThenSync() {
        // Any status other than the two unavailable cases, including SDK_AVAILABLE, goes on to the
        // permission request.
        when (HealthConnectClient.getSdkStatus(this)) {
            HealthConnectClient.SDK_UNAVAILABLE -> status(getString(R.string.status_no_hc))
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                status(getString(R.string.status_update_hc))
            else -> requestPermissions.launch(HealthReader.permissions)
        }
    }

    /** Read everything and POST it. Runs the sync, then reports the outcome. */
    private fun syncNow() {
        status(getString(R.string.status_syncing))
        binding.progress.progress = 0
        binding.progress.visibility = View.VISIBLE

        lifecycleScope.launch {
            // Any exception thrown inside doSync becomes Failed, so the progress bar below is
            // hidden whatever happens.
            val outcome = runCatching { doSync() }.getOrElse { Outcome.Failed }
            binding.progress.visibility = View.GONE
            when (outcome) {
                is Outcome.Sent -> {
                    status(getString(R.string.status_sent, outcome.summary))
                    refreshLastSync()
                }
                Outcome.Empty -> status(getString(R.string.status_nothing_new))
                Outcome.NotReady -> status(getString(R.string.status_denied))
                Outcome.Failed -> status(getString(R.string.status_error))
            }
        }
    }

    private sealed interface Outcome {
        data class Sent(val summary: String) : Outcome
        object Empty : Outcome
        object NotReady : Outcome
        object Failed : Outcome
    }

    private suspend fun doSync(): Outcome = withContext(Dispatchers.IO) {
        // This check is repeated here because "Sync now" can reach doSync without going through
        // authorizeThenSync.
        if (HealthConnectClient.getSdkStatus(applicationContext)
            != HealthConnectClient.SDK_AVAILABLE
        ) return@withContext Outcome.Failed

        val client = HealthConnectClient.getOrCreate(applicationContext)
        val granted = client.permissionController.getGrantedPermissions()
        // Permissions can be revoked at any time, so they are read again on each sync instead of
        // trusting the earlier launcher result.
        if (!granted.containsAll(HealthReader.required)) return@withContext Outcome.NotReady

        val zone = ZoneId.systemDefault()
        // 30 days once the first sync is done; 365 for the first import.
        val lookbackDays = if (prefs.firstSyncDone) 30 else 365
        // The callback may run off the main thread, so view updates go through runOnUiThread; with
        // done 3 and total 30, the bar shows a tenth.
        val days = SyncWorker.collectDays(client, zone, lookbackDays) { done, total ->
            runOnUiThread {
                binding.progress.max = total
                binding.progress.progress = done
                status(getString(R.string.status_reading, done, total))
            }
        }

        // Nothing read in the window means no upload is attempted.
        if (days.length() == 0) return@withContext Outcome.Empty

        runOnUiThread { status(getString(R.string.status_uploading)) }
        val inserted = Uploader.post(prefs.webhookUrl, days)
        // A negative count counts as failure; zero or more counts as success.
        if (inserted < 0) return@withContext Outcome.Failed

        // rememberSync has to run first because Sent takes its text from prefs.lastSummary, which
        // this call fills in.
        rememberSync(prefs, days, inserted)
        Outcome.Sent(prefs.lastSummary)
    }

    private fun refreshLastSync() {
        // An empty lastSync means no sync has been recorded.
        val whenLine = if (prefs.lastSync.isEmpty()) getString(R.string.never_synced)
        else getString(R.string.last_sync, prefs.lastSync)
        // The summary goes on a second line only when one has been stored.
        binding.lastSync.text = if (prefs.lastSummary.isEmpty()) whenLine
        else "$whenLine\n${prefs.lastSummary}"
    }

    /**
     * Touches a view, so callers off the main thread must post through runOnUiThread.
     */
    private fun status(text: String) { binding.status.text = text }
}
