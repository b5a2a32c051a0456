/*
 * Provides React Native's host for the app, with developer support turned off and two packages
 * whose native modules JavaScript can call.
 */
package com.taldetec

import android.app.Application
import app.guardian.GuardianReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        // MainApplicationTest expects GuardianReactPackage to appear in this list exactly once.
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), GuardianReactPackage())
    }
}
