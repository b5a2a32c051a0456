package com.taldetec

import android.content.Intent
import android.net.VpnService
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: with Robolectric as Android, does the host's part and prints what
 * came back. Not a test; the default test run leaves it out.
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
            println("  native modules: " + describe {
                if (reactPackage is BaseReactPackage) {
                    reactPackage.reactModuleInfoProvider.getReactModuleInfos().keys.sorted()
                } else {
                    reactPackage.createNativeModules(reactContext).map { it.name }
                }
            })
            println("  view managers: " + describe {
                if (reactPackage is ViewManagerOnDemandReactPackage) {
                    reactPackage.getViewManagerNames(reactContext).orEmpty().sorted()
                } else {
                    reactPackage.createViewManagers(reactContext).map { it.name }
                }
            })
        }

        // The OS starts a VPN service with the VpnService interface action.
        val intent = Intent(VpnService.SERVICE_INTERFACE).setClass(application, GuardianWebFilterVpnService::class.java)
        val service = Robolectric.buildService(GuardianWebFilterVpnService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 5_000
        while (!shadowOf(service.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(10)
        println("VPN service: running=${GuardianWebFilterVpnService.isRunning()}, connected=${GuardianWebFilterVpnService.isConnected()}, stopped itself=${shadowOf(service.get()).isStoppedBySelf}")
        println("  recorded: ${WebFilterStore.getPreferences(application).all}")
        println("  status: ${DeviceWebFilterController.getDetailedStatus(application)}")
        service.destroy()
    }

    // Classes that only a device's full React Native dependencies hold can't load here.
    private fun describe(ask: () -> List<String>): String =
        try { ask().toString() } catch (e: Throwable) { "not loadable here ($e)" }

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
