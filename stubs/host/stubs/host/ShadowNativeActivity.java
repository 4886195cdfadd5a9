/*
 * HOST STAND-IN (Robolectric): Android's NativeActivity loads the activity's native code through a
 * dex class loader, which Robolectric's sandbox does not have, and Robolectric has no shadow for it.
 * This shadow, named in robolectric.properties, does the host's part and nothing more: it creates
 * the activity as Activity does, loads the library that the manifest names (android.app.lib_name)
 * and hands the activity to the engine (the native library stand-in) by posting its first frame.
 * See README.
 */
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pririvio.mnl.AndroidScenario;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        try {
            ActivityInfo info = realActivity.getPackageManager().getActivityInfo(
                realActivity.getComponentName(), PackageManager.GET_META_DATA);
            System.loadLibrary(info.metaData.getString(NativeActivity.META_DATA_LIB_NAME));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Unable to find the activity's native library", e);
        }
        if (realActivity instanceof AndroidScenario)
            ((AndroidScenario) realActivity).postCallback();
    }

    @Implementation
    protected void onDestroy() {
        reflector(ActivityReflector.class, realActivity).onDestroy();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);

        @Direct
        void onDestroy();
    }
}
