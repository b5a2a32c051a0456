/*
 * Checks that the app's React Native host lists GuardianReactPackage exactly once, reading it
 * through StartHost's reflection helper. The package must create three native modules in a fixed
 * order and no view managers.
 */
package com.taldetec

import app.guardian.GuardianReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun hostRegistersGuardianPackageWithItsThreeModules() {
        val application = RuntimeEnvironment.getApplication() as ReactApplication
        val guardian = StartHost.hostPackages(application).single { it is GuardianReactPackage }
        // A bridge context over the test application is enough to create the modules.
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        assertEquals(
            listOf("GuardianCapabilities", "GuardianSecureStorage", "GuardianRuntimeConfig"),
            guardian.createNativeModules(context).map { it.name }
        )
        assertEquals(emptyList<Any>(), guardian.createViewManagers(context))
    }
}
