// Stand-ins for the device's hardware that Robolectric lacks: a back camera on its CameraManager,
// and the display's surface behind a SurfaceView, which Robolectric never creates.
package com.draroren.culperrec.stubs

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

import java.lang.reflect.Proxy

object Devices {
    fun addBackCamera(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera("0", characteristics)
    }

    /** The display gives the view its surface, as it does once the view is laid out. */
    fun showSurface(view: SurfaceView): Surface {
        val surface = Surface(SurfaceTexture(false))
        // This holder answers only getSurface; other methods give null, and those returning a
        // primitive, such as isCreating, throw NullPointerException, unlike a real SurfaceHolder.
        val holder = Proxy.newProxyInstance(
            SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)
        ) { _, method, _ -> if (method.name == "getSurface") surface else null } as SurfaceHolder
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        return surface
    }
}
