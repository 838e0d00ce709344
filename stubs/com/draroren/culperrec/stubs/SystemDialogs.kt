// Stand-in for the system's runtime-permission dialog and its screen-capture consent dialog,
// which Robolectric only records. The consent's result data carries a Binder for a projection
// token, as the system's does, so that MediaProjectionManager.getMediaProjection returns a
// MediaProjection.
package com.draroren.culperrec.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.IBinder

import org.robolectric.Shadows.shadowOf

import java.lang.reflect.Proxy

object SystemDialogs {
    /** The user answers the last permission request: grants all of it, or none. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val permissions = request.requestedPermissions
        if (grant) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    /** The user answers the screen-capture consent that the activity asked for. */
    fun answerScreenCapture(activity: Activity, grant: Boolean) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        val data = if (grant) Intent().putExtra(EXTRA_MEDIA_PROJECTION, projectionToken()) else null
        shadowOf(activity).callOnActivityResult(
            started.requestCode, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, data
        )
    }

    private const val EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"

    private fun projectionToken(): Binder {
        val binder = Binder()
        // Each IMediaProjection call here answers by return type alone, with true, 0, the token or
        // null, and ignores its arguments; the system's projection answers from its real state.
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                IBinder::class.java -> binder
                else -> null
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
        return binder
    }
}
