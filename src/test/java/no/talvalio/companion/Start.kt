package no.talvalio.companion

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.*
import java.io.File
import java.time.LocalDate
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PermissionScreen

/** The start, doing the phone's part: mvn test -Dtest=Start [-Dlink=coachdrepano://config?u=URL] */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        insert(*Array(5) { steps(LocalDate.now().minusDays(it.toLong()), 3000L + 400 * it) })
        initWorkManager()
        val link = System.getProperty("link")?.let(Uri::parse)
        val intent = Intent(if (link == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW, link, app(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (link != null) activity.requireViewById<TextView>(R.id.saveAndAuthorize).performClick()  // the user confirms
        if (shadowOf(activity).lastRequestedPermission != null) PermissionScreen.answer(activity, true)
        awaitSync(activity)
        println(listOf(R.id.status, R.id.lastSync).joinToString("\n") { activity.requireViewById<TextView>(it).text })
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
