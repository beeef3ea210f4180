/*
 * Exercises the PelraNex native module under Robolectric. Each test passes a proxy Promise that
 * records every call as its method name and first argument in calls, then asserts on that list by
 * index. Play services is switched on by installing the com.google.android.gms package into the
 * shadow package manager, so each test checks the missing case first and the installed case
 * second.
 */
package com.pelranex

import android.app.Activity
import android.content.pm.PackageInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PelraNexModuleTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val module = PelraNexPackage().createNativeModules(context)[0] as PelraNexModule
    private val calls = mutableListOf<Pair<String, Any>>()
    /**
     * Any Promise method lands here, and only args[0] is kept, so a reject given several arguments
     * is recorded by its first one alone.
     */
    private val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args -> calls += method.name to args[0] } as Promise

    /**
     * Installs a bare PackageInfo carrying only the package name, and it stays installed for the
     * rest of that test.
     */
    private fun installPlayServices() =
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    @Test
    fun registersOneModuleNamedPelraNex() {
        assertEquals(listOf("PelraNex"), PelraNexPackage().createNativeModules(context).map { it.name })
        assertEquals(0, PelraNexPackage().createViewManagers(context).size)
    }

    @Test
    fun checkGooglePlayServicesVerifiesOnlyInstalledPlayServices() {
        module.checkGooglePlayServices(promise)
        assertEquals("Invalid GooglePlayServices", (calls[0].second as Throwable).message)
        installPlayServices()
        module.checkGooglePlayServices(promise)
        assertEquals("resolve" to "verified", calls[1])
    }

    @Test
    fun requestAttestationResolvesJwsOfItsNonce() {
        // Resumes the React host with a built Activity, making it the context's current activity
        // before attestation is requested.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).get())
        module.requestAttestation("key", promise)
        // Runs tasks posted to the main looper so the promise has settled before the assertion
        // reads calls.
        ShadowLooper.idleMainLooper()
        assertEquals("reject" to "1: ", calls[0]) // ApiException's message for SERVICE_MISSING
        installPlayServices()
        module.requestAttestation("key", promise)
        ShadowLooper.idleMainLooper()
        // split(".")[1] takes the JWS payload segment, which must decode from URL-safe Base64 to
        // exactly 37 bytes.
        assertEquals(37, Base64.getUrlDecoder().decode((calls[1].second as String).split(".")[1]).size)
    }
}
