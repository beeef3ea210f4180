/*
 * Exposes two promise-based checks to JavaScript over the React Native bridge. The first asks
 * Google Play services whether it is available and resolves "verified" or rejects. The second
 * builds a fresh nonce with the private helper and requests a SafetyNet attestation for the
 * current activity, resolving with the JWS result string. No state is kept between calls.
 */
package com.pelranex

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom

class PelraNexModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun checkGooglePlayServices(promise: Promise) {
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactApplicationContext.applicationContext)
        // Only SUCCESS resolves; every other status code rejects, including ones that Play
        // services could resolve through an update.
        if (result == ConnectionResult.SUCCESS) {
            promise.resolve("verified")
        } else {
            promise.reject(Throwable("Invalid GooglePlayServices"))
        }
    }

    override fun getName(): String {
        // JavaScript reaches this module as NativeModules.PelraNex.
        return "PelraNex"
    }

    // Nonce: 24 random bytes followed by the current time in milliseconds
    private fun getRequestNonce(): ByteArray? {
        val byteStream = ByteArrayOutputStream()
        val bytes = ByteArray(24)
        val timestamp = System.currentTimeMillis().toString()
        // A new SecureRandom fills the 24 bytes on each call, and the timestamp digits encode as
        // one byte each, so a 13-digit millisecond value gives a 37-byte nonce.
        SecureRandom().nextBytes(bytes)
        try {
            byteStream.write(bytes)
            byteStream.write(timestamp.toByteArray())
        } catch (e: IOException) {
            return null
        }
        return byteStream.toByteArray()
    }

    @ReactMethod
    fun requestAttestation(apiKey: String, promise: Promise) {
        // The !! throws if no activity is in the foreground, because the SafetyNet client is
        // obtained from the activity.
        val activity = reactApplicationContext.currentActivity!!
        val nonce = getRequestNonce()!!
        SafetyNet.getClient(activity).attest(nonce, apiKey)
            .addOnSuccessListener { promise.resolve(it.jwsResult) }
            .addOnFailureListener {
                if(it is ApiException) {
                    promise.reject(it.message)
                } else {
                    Log.d("ANTIFRAUD", "Error: ${it.message}")
                }
            }
    }
}
