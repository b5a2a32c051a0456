package app.guardian;

import E2.j_2;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.taldetec.GuardianCapabilitiesModule;
import com.taldetec.GuardianRuntimeConfigModule;
import com.taldetec.GuardianSecureStorageModule;

import java.util.List;

import r2.n_2;

/**
 * Registers the app's native modules with React Native.
 */
public final class GuardianReactPackage implements o1.M_2 {

    // Native modules exposed to React Native.
    @Override
    public List e(ReactApplicationContext reactContext) {

        j_2.f(reactContext, "reactContext");

        // Modules are created for each supplied context; their order here has no effect on lookup
        // by name.
        return n_2.k(new ReactContextBaseJavaModule[] {
                new GuardianCapabilitiesModule(reactContext),
                new GuardianSecureStorageModule(reactContext),
                new GuardianRuntimeConfigModule(reactContext) });
    }

    // View managers exposed to React Native (none).
    @Override
    public List f(ReactApplicationContext reactContext) {

        j_2.f(reactContext, "reactContext");

        // Empty list, so this package adds no native view managers.
        return n_2.i();
    }
}
