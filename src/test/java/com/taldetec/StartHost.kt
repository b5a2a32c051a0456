package com.taldetec

import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command: under Robolectric as the host, prints what the application, its
 * React Native host and the VPN service give back. Not a test; the default test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartHost {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        println("application: ${application.javaClass.name}")
        val reactContext = BridgeReactContext(application)
        for (reactPackage in hostPackages(application as ReactApplication)) {
            println("package ${reactPackage.javaClass.name}")
            println("  native modules: " + describe { reactPackage.createNativeModules(reactContext).map { it.name } })
            println("  view managers: " + describe { reactPackage.createViewManagers(reactContext).map { it.name } })
        }

        val service = Robolectric.buildService(
            GuardianWebFilterVpnService::class.java,
            Intent(application, GuardianWebFilterVpnService::class.java).setAction("com.taldetec.webfilter.START")
        ).create().startCommand(0, 1)
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        println("VPN service: lastError=${WebFilterStore.getLastError(application)}, connected=${GuardianWebFilterVpnService.isConnected()}")
        println("status: ${DeviceWebFilterController.getDetailedStatus(application)}")
        service.destroy()
    }

    private fun describe(block: () -> List<String>): String =
        try { block().toString() } catch (e: Throwable) { "failed: $e" }

    companion object {
        // React Native asks its host for the packages through this protected member.
        fun hostPackages(application: ReactApplication): List<ReactPackage> {
            val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            getPackages.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            return getPackages.invoke(application.reactNativeHost) as List<ReactPackage>
        }
    }
}
