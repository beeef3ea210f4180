/*
 * Registers the bridge module with React Native by returning one PelraNexModule built on the given
 * context, and an empty list of view managers because the module has no native UI.
 */
package com.pelranex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PelraNexPackage: ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(PelraNexModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return arrayListOf()
    }
}
