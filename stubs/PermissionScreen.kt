// Stand-in for the system's Health Connect permission screen under Robolectric: answers the
// activity's last permission request as the user would, and hands the answer back to it.
package stubs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import org.robolectric.Shadows.shadowOf

object PermissionScreen {

    /** Grants every permission asked for when [allow], refuses them all otherwise. */
    fun answer(activity: Activity, allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val asked = request.requestedPermissions
        if (allow) grant(activity, *asked)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { result })
    }

    /** What the system records when the user allows. */
    fun grant(context: Context, vararg permissions: String) = permissions.forEach {
        context.packageManager.grantRuntimePermission(context.packageName, it, Process.myUserHandle())
    }
}
