/*
 * Hosts the React Native screen that renders the JavaScript component registered as Guardian.
 */
package com.taldetec

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "Guardian"
}
