/*
 * Registers three native modules with React Native and no view managers. createNativeModules
 * builds new module instances, all bound to the given application context, on each call and in a
 * fixed order. createViewManagers returns an empty list.
 */
package app.guardian;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.taldetec.GuardianCapabilitiesModule;
import com.taldetec.GuardianRuntimeConfigModule;
import com.taldetec.GuardianSecureStorageModule;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class GuardianReactPackage implements ReactPackage {

    // Native modules exposed to React Native.
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {

        Intrinsics.checkNotNullParameter(reactContext, "reactContext");

        // All three modules receive the same reactContext that was passed in.
        return CollectionsKt.listOf(new ReactContextBaseJavaModule[] {
                new GuardianCapabilitiesModule(reactContext),
                new GuardianSecureStorageModule(reactContext),
                new GuardianRuntimeConfigModule(reactContext) });
    }

    // View managers exposed to React Native (none).
    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {

        Intrinsics.checkNotNullParameter(reactContext, "reactContext");

        return CollectionsKt.emptyList();
    }
}
