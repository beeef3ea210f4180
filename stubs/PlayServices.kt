// Stand-in for Google Play services and SafetyNet's server: Robolectric shadows.
package stubs

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.safetynet.SafetyNetClient
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    /**
     * Only checks that the package is installed and ignores minApkVersion, unlike Play services,
     * which also checks the installed version.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int) =
        if (context.packageManager.getInstalledPackages(0).any { it.packageName == "com.google.android.gms" })
            ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING
}

@Implements(SafetyNetClient::class)
class ShadowSafetyNetClient {
    @Implementation
    fun attest(nonce: ByteArray, apiKey: String) =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication()).let { code ->
            if (code != ConnectionResult.SUCCESS) Tasks.forException(ApiException(Status(code)))
            else Tasks.forResult(SafetyNetApi.AttestationResponse().apply {
                // The JWS is unsigned with alg none and its payload is the raw nonce, whereas
                // SafetyNet returns a signed JWS with a JSON payload.
                val jws = listOf("{\"alg\":\"none\"}".toByteArray(), nonce)
                    .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
                setResult(object : SafetyNetApi.zza {
                    override fun getJwsResult() = jws
                    override fun getStatus() = Status.RESULT_SUCCESS
                })
            })
        }
}
