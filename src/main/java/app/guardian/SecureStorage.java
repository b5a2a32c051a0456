package app.guardian;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * Values kept in the app's private storage, so that they outlive the process.
 */
public final class SecureStorage {

    public static final SecureStorage instance = new SecureStorage();

    private SecureStorage() {
    }

    // Gives null for a key never stored.
    public final String getValue(Context context, String key) {

        Intrinsics.checkNotNullParameter(context, "context");

        Intrinsics.checkNotNullParameter(key, "key");

        return preferences(context).getString(key, null);
    }

    public final void putValue(Context context, String key, String value) {

        Intrinsics.checkNotNullParameter(context, "context");

        Intrinsics.checkNotNullParameter(key, "key");

        preferences(context).edit().putString(key, value).apply();
    }

    // One private file holds every value, so reads and writes always meet.
    private final SharedPreferences preferences(Context context) {

        return context.getSharedPreferences("guardian_secure_storage", Context.MODE_PRIVATE);
    }
}
