/*
 * Registers a native module that React Native's bridge exposes to JavaScript under the name
 * GuardianSecureStorage.
 */
package com.taldetec

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class GuardianSecureStorageModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "GuardianSecureStorage"
}
