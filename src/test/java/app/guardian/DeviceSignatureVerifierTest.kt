/*
 * Checks DeviceSignatureVerifier.verifyCommand with commands signed here by fresh EC or Ed25519
 * keys. The device id comes from the claims of an access token stored before each test. A command
 * passes only if it names that device, has not expired, matches its signed payload and algorithm,
 * and uses the key pinned for the device once a command has verified.
 */
package app.guardian

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DeviceSignatureVerifierTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val verifier = DeviceSignatureVerifier.instance

    @Before
    fun storeAccessToken() {
        // Only the middle segment, base64url without padding, holds claims; the outer two are
        // plain text.
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"deviceId":"device-1"}""".toByteArray())
        SecureStorage.instance.putValue(app, "guardian:child-access-token", "header.$claims.signature")
    }

    private fun ecKeys(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * X.509-encoded public key in standard Base64, the form in which verifyCommand takes it and
     * pins it.
     */
    private fun publicKey(keys: KeyPair) = Base64.getEncoder().encodeToString(keys.public.encoded)

    private fun command(
        keys: KeyPair,
        algorithm: String = "SHA256withECDSA",
        deviceId: String = "device-1",
        expiresAt: String = "2099-01-01T00:00:00.000Z"
    ): JSONObject {
        val payload = JSONObject()
            .put("id", "cmd-1")
            .put("deviceId", deviceId)
            .put("type", "LOCK")
            .put("payload", JSONObject().put("minutes", 5))
            .put("policyVersion", 3)
            .put("expiresAt", expiresAt)
        // The signature covers this exact text; the returned object repeats its fields at top
        // level beside it.
        val signedPayload = payload.toString()
        val signer = Signature.getInstance(algorithm).apply {
            initSign(keys.private)
            update(signedPayload.toByteArray())
        }
        return JSONObject(signedPayload)
            .put("signedPayload", signedPayload)
            .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
    }

    @Test
    fun commandSignedForThisDeviceVerifiesAndPinsItsKey() {
        val keys = ecKeys()
        assertTrue(verifier.verifyCommand(app, command(keys), publicKey(keys), "SHA256withECDSA"))
        // The pin is stored per device as the algorithm, a colon, then the key.
        assertEquals(
            "SHA256withECDSA:" + publicKey(keys),
            SecureStorage.instance.getValue(app, "guardian:command-key:device-1")
        )
    }

    @Test
    fun tamperedForeignExpiredOrUnpinnedCommandsAreRejected() {
        val keys = ecKeys()
        val key = publicKey(keys)
        // A top-level type that differs from the signed one is refused.
        assertFalse(verifier.verifyCommand(app, command(keys).put("type", "WIPE"), key, "SHA256withECDSA"))
        assertFalse(verifier.verifyCommand(app, command(keys, deviceId = "device-2"), key, "SHA256withECDSA"))
        // A past expiry fails despite a good signature; the default expiry lies far ahead.
        assertFalse(verifier.verifyCommand(app, command(keys, expiresAt = "2001-01-01T00:00:00.000Z"), key, "SHA256withECDSA"))
        // Naming RSA for an EC signature fails.
        assertFalse(verifier.verifyCommand(app, command(keys), key, "RSA"))

        // This first success pins the key, so a valid command signed by a second key pair is then
        // refused.
        assertTrue(verifier.verifyCommand(app, command(keys), key, "SHA256withECDSA"))
        val other = ecKeys()
        assertFalse(verifier.verifyCommand(app, command(other), publicKey(other), "SHA256withECDSA"))
    }

    @Test
    fun ed25519CommandVerifies() {
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        assertTrue(verifier.verifyCommand(app, command(keys, algorithm = "Ed25519"), publicKey(keys), "Ed25519"))
    }

    @Test
    fun noStoredTokenRejectsEveryCommand() {
        // Storing null removes the token, which leaves no device id.
        SecureStorage.instance.putValue(app, "guardian:child-access-token", null)
        val keys = ecKeys()
        assertFalse(verifier.verifyCommand(app, command(keys), publicKey(keys), "SHA256withECDSA"))
    }
}
