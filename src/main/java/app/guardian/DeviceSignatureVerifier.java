/*
 * Accepts a remote command only if it is addressed to this device, has not expired and is signed
 * by the key first accepted for that device. verifyCommand first requires six fields of the
 * command to equal the same fields inside its signedPayload string. It then passes that string to
 * verifySignature. verifySignature compares the payload's deviceId with the one read from the
 * stored access token, parses expiresAt, limits the algorithm and checks the stored key pin before
 * it does any cryptographic work. The pin lives in SecureStorage and is written only after a
 * successful verification, so the first valid key becomes the only one accepted for that device
 * id.
 */
package app.guardian;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.IntIterator;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/**
 * Verifies SHA256withECDSA or Ed25519 (API 33+) command signatures
 * against X.509-encoded public keys.
 */
public final class DeviceSignatureVerifier {

    /**
     * Shared instance, kept the only one by the private constructor; the class keeps no per-call
     * state, and the token and key pins it uses are held in SecureStorage.
     */
    public static final DeviceSignatureVerifier instance = new DeviceSignatureVerifier();

    private DeviceSignatureVerifier() {
    }

    // Reads the deviceId claim from the payload segment of the stored access token.
    private final String readDeviceId(Context context) {

        // Every failure path reaches the catch and yields null. A missing token becomes an empty
        // string that splits into one segment, so get(1) throws; bad base64 and non-JSON text also
        // throw.
        try {

            JSONObject json;

            String deviceId;

            byte[] decodedBytes;

            String segment;

            List<String> segments;

            String token = SecureStorage.instance.getValue(context, "guardian:child-access-token");

            segments = StringsKt.split(token == null ? "" : token, new char[] { '.' }, false, 0);

            // Only the middle segment is read here; the first and third segments are not used.
            segment = segments.get(1);

            // URL_SAFE | NO_WRAP matches the base64url encoding of token segments.
            decodedBytes = Base64.decode(segment, Base64.URL_SAFE | Base64.NO_WRAP);

            json = new JSONObject(new String(decodedBytes, kotlin.text.Charsets.UTF_8));
            // optString returns an empty string when the claim is absent, and the blank check
            // below turns that into null, so callers get either a usable id or null.
            deviceId = json.optString("deviceId");

            if (!StringsKt.isBlank(deviceId)) {
                return deviceId;
            }

        } catch (Exception e) {

        }

        return null;
    }

    // Structural JSON equality; JSONObject.NULL equals null and numbers compare by double value.
    private final boolean jsonEquals(Object left, Object right) {

        JSONArray la;

        JSONArray ra;

        JSONObject lo;

        JSONObject ro;

        // Normalizing JSONObject.NULL first makes a missing key, where opt returns null, equal to
        // an explicit JSON null. For example, a payload without "payload" matches a command whose
        // "payload" is null.
        if (Intrinsics.areEqual(left, JSONObject.NULL)) {
            left = null;
        }

        if (Intrinsics.areEqual(right, JSONObject.NULL)) {
            right = null;
        }

        if ((left instanceof JSONObject) && (right instanceof JSONObject)) {

            lo = (JSONObject) left;

            Iterator<String> leftKeys = lo.keys();
            Set<String> leftKeySet = kotlin.sequences.SequencesKt.toSet(kotlin.sequences.SequencesKt.asSequence(leftKeys));

            ro = (JSONObject) right;

            Iterator<String> rightKeys = ro.keys();
            Set<String> rightKeySet = kotlin.sequences.SequencesKt.toSet(kotlin.sequences.SequencesKt.asSequence(rightKeys));

            // Key sets must match exactly before any value is compared, so an extra key, even one
            // holding null, still makes the objects differ.
            if (!Intrinsics.areEqual(leftKeySet, rightKeySet)) {
                return false;
            }

            if (leftKeySet.isEmpty()) {
                return true;
            }

            Iterator<String> keyIterator = leftKeySet.iterator();

            String key;

            Object leftVal;

            Object rightVal;

            // The loop returns true once every key has matched and false at the first pair of
            // values that differs; nested objects and arrays are compared by recursion.
            do {

                if (!keyIterator.hasNext()) {
                    return true;
                }

                key = keyIterator.next();

                leftVal = lo.opt(key);

                rightVal = ro.opt(key);

            } while (jsonEquals(leftVal, rightVal));

            return false;
        }

        if ((left instanceof JSONArray) && (right instanceof JSONArray)) {

            la = (JSONArray) left;

            // Arrays of different length differ at once; otherwise elements are compared pairwise
            // in index order.
            if (la.length() != ((JSONArray) right).length()) {
                return false;
            }

            ra = (JSONArray) right;

            IntRange indices = kotlin.ranges.RangesKt.until(0, la.length());

            IntIterator indexIterator = indices.iterator();

            int index;

            do {

                if (!indexIterator.hasNext()) {
                    return true;
                }

                index = indexIterator.nextInt();

            } while (jsonEquals(la.opt(index), ra.opt(index)));

            return false;
        }

        if ((left instanceof Number) && (right instanceof Number)) {
            // Comparing as doubles makes an Integer 1 equal a Double 1.0, and an Integer equal a
            // Long with the same value.
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }

        // All remaining cases use null-safe equals, including strings, booleans, null and
        // mismatched container types; the string "1" never equals the number 1.
        return Intrinsics.areEqual(left, right);
    }

    /**
     * Returns true only when the listed fields agree with signedPayload and verifySignature
     * accepts that payload. Any parse or lookup failure inside the try returns false, but null
     * arguments fail in the parameter checks, which run before the try.
     */
    public final boolean verifyCommand(
            Context context,
            JSONObject command,
            String publicKey,
            String algorithm) {

        Intrinsics.checkNotNullParameter(context, "context");

        Intrinsics.checkNotNullParameter(command, "command");

        Intrinsics.checkNotNullParameter(publicKey, "publicKey");

        Intrinsics.checkNotNullParameter(algorithm, "algorithm");

        try {

            List<String> fields;

            // getString throws when signedPayload is missing, which ends in false; the string must
            // also parse as a JSON object.
            JSONObject payload = new JSONObject(command.getString("signedPayload"));

            fields = CollectionsKt.listOf(
                    "id",
                    "deviceId",
                    "type",
                    "payload",
                    "policyVersion",
                    "expiresAt");

            // The unsigned command fields must match the signed payload.
            for (String key : fields) {

                // A field absent on both sides passes, because both opt calls give null.
                if (!jsonEquals(payload.opt(key), command.opt(key))) {
                    return false;
                }
            }

            // The raw string is verified rather than the parsed object, so the signature covers
            // its exact bytes, including key order and whitespace.
            String signedPayloadJson = command.getString("signedPayload");
            String signatureBase64 = command.getString("signature");

            return verifySignature(
                    context,
                    signedPayloadJson,
                    signatureBase64,
                    publicKey,
                    algorithm);

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Runs the cheap checks first, in order device id, expiry, algorithm and key pin, and reaches
     * the signature check only if all of them pass. Any failure inside the try returns false.
     */
    public final boolean verifySignature(
            Context context,
            String payload,
            String signature,
            String publicKey,
            String algorithm) {

        String verifyAlgorithm;

        boolean isP256;

        Intrinsics.checkNotNullParameter(context, "context");

        Intrinsics.checkNotNullParameter(payload, "payload");

        Intrinsics.checkNotNullParameter(signature, "signature");

        Intrinsics.checkNotNullParameter(publicKey, "publicKey");

        Intrinsics.checkNotNullParameter(algorithm, "algorithm");

        try {

            String deviceId;

            JSONObject payloadObject = new JSONObject(payload);

            deviceId = readDeviceId(context);

            // Without a device id readable from the access token, no payload is accepted.
            if (deviceId == null) {
                return false;
            }

            // A payload without deviceId yields an empty string here, which never equals the
            // non-blank stored id.
            if (!Intrinsics.areEqual(payloadObject.optString("deviceId"), deviceId)) {
                return false;
            }

            // Strict parsing with literal milliseconds and Z accepts "2030-01-01T00:00:00.000Z"
            // but throws on "2030-01-01T00:00:00Z", and the catch turns that into false.
            SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            isoFmt.setLenient(false);
            String expiresAt = payloadObject.getString("expiresAt");
            Date expiryDate = isoFmt.parse(expiresAt);
            long expiryMs = (expiryDate != null) ? expiryDate.getTime() : 0L;

            // An expiry at or before the current time rejects the payload; the 0 fallback also
            // counts as expired.
            if (expiryMs <= System.currentTimeMillis()) {
                return false;
            }

            isP256 = Intrinsics.areEqual(algorithm, "SHA256withECDSA");

            // Any algorithm name other than these two exact strings returns false, and Ed25519
            // also needs SDK_INT of at least TIRAMISU.
            if (!isP256) {

                if (Intrinsics.areEqual(algorithm, "Ed25519")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            // The first key accepted for a device is stored; later keys must match it.
            String pinStorageKey = "guardian:command-key:" + deviceId;

            SecureStorage secureStorage = SecureStorage.instance;

            String pinnedKey = secureStorage.getValue(context, pinStorageKey);

            // The pin stores the algorithm and the key text together. The same key under the other
            // algorithm, or the same key bytes written as different base64 text, therefore counts
            // as a mismatch.
            String presentedKey = algorithm + ":" + publicKey;

            if (pinnedKey != null) {

                if (!Intrinsics.areEqual(pinnedKey, presentedKey)) {
                    return false;
                }
            }

            // The decoded key must be X.509 SubjectPublicKeyInfo bytes for the chosen key family,
            // or generatePublic throws.
            String keyAlgorithm = isP256 ? "EC" : "Ed25519";

            KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);

            // DEFAULT is standard base64, unlike the URL-safe token decoding above.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);

            PublicKey verifyKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));

            verifyAlgorithm = isP256 ? "SHA256withECDSA" : "Ed25519";

            Signature signatureVerifier = Signature.getInstance(verifyAlgorithm);
            signatureVerifier.initVerify(verifyKey);
            byte[] payloadBytes = payload.getBytes(kotlin.text.Charsets.UTF_8);
            signatureVerifier.update(payloadBytes);
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            // Malformed signature bytes can throw instead of returning false; the catch maps that
            // to false as well.
            boolean isValid = signatureVerifier.verify(signatureBytes);

            if (isValid) {

                // The pin is written only when verification succeeds and no pin exists yet, so a
                // key whose signature fails is never stored.
                if (pinnedKey == null) {
                    secureStorage.putValue(context, pinStorageKey, presentedKey);
                }
            }

            return isValid;

        } catch (Exception e) {

            return false;
        }
    }
}
