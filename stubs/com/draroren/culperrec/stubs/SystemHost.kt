// Stand-in for Android's activity and service managers, whose part Robolectric leaves out: the
// launcher activity is opened, its bind gets RecordingService's LocalBinder (onBind once,
// onRebind after all clients left), the last unbind reaches onUnbind, started intents reach
// onStartCommand, and a service that stopped itself with nothing bound is destroyed.
package com.draroren.culperrec.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder

import com.draroren.culperrec.service.RecordingService
import com.draroren.culperrec.ui.MainActivity

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

class SystemHost(private val app: Application) {
    private val shadowApp = shadowOf(app)
    private val component = ComponentName(app, RecordingService::class.java)
    private var controller: ServiceController<RecordingService>? = null
    private var binder: IBinder? = null
    private var clients = 0
    private var startId = 0

    val service: RecordingService? get() = controller?.get()

    /** Opens the launcher activity, as tapping the app's icon does. */
    fun launch(): ActivityController<MainActivity> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        // Robolectric's bindService takes the binder registered when it is called, so the service
        // is created and bound before onStart binds.
        if (clients == 0) {
            val intent = Intent().setComponent(component)
            val service = running()
            if (binder == null) {
                binder = service.onBind(intent)
                shadowApp.setComponentNameAndServiceForBindService(component, binder)
            } else {
                // onUnbind's result is ignored here: while the binder is kept, the next first
                // client always gets onRebind, whereas Android calls onRebind only if onUnbind
                // returned true and otherwise calls neither.
                service.onRebind(intent)
            }
        }
        activity.start()
        settle()
        activity.resume().visible()
        settle()
        return activity
    }

    /** Does the system's part of what the app asked for so far, until nothing is left to do. */
    fun settle() {
        do {
            // The main looper and the service's background thread run their queued work.
            ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
            var changed = false
            val bound = shadowApp.boundServiceConnections.size
            if (bound == 0 && clients > 0) service?.onUnbind(Intent().setComponent(component))
            if (bound != clients) changed = true
            clients = bound
            while (true) {
                // bindService lists its intent here too; only intents with an action are starts.
                val intent = shadowApp.nextStartedService ?: break
                if (intent.action == null) continue
                running()
                controller!!.withIntent(intent).startCommand(0, ++startId)
                changed = true
            }
            val current = controller
            if (current != null && clients == 0 && shadowOf(current.get()).isStoppedBySelf) {
                current.destroy()
                controller = null
                binder = null
                changed = true
            }
        } while (changed || ShadowLooper.getAllLoopers().any { !shadowOf(it).isIdle })
    }

    // onCreate is called directly: ServiceController.create() would idle the main looper.
    private fun running(): RecordingService =
        (controller ?: Robolectric.buildService(RecordingService::class.java).also {
            controller = it
            it.get().onCreate()
        }).get()
}
