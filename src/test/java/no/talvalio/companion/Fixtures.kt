package no.talvalio.companion

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PermissionScreen

fun app() = RuntimeEnvironment.getApplication()

fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    app(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

fun grantAll() = PermissionScreen.grant(app(), *HealthReader.permissions.toTypedArray())

/** Another app's records, through the real client. */
fun insert(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(app()).insertRecords(records.toList()) }

/** Steps in the first second of [day], so that today's are not in the future. */
fun steps(day: LocalDate, count: Long) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().let {
    StepsRecord(it, null, it.plusSeconds(1), null, count, Metadata.manualEntry())
}

/** Idles the main thread until [done]: syncs run on other threads. */
fun await(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 120_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "still waiting" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Lets a sync end: the progress bar hides then. */
fun awaitSync(activity: Activity) = await { activity.requireViewById<View>(R.id.progress).visibility != View.VISIBLE }
