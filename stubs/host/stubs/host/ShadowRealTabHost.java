/*
 * HOST STAND-IN (Robolectric): Robolectric's own TabHost shadow keeps tabs in a list of its own and
 * never adds their indicators to the TabWidget, so the app's tab code (getChildTabViewAt, weights,
 * visibility) would not run. This empty shadow, named in robolectric.properties, replaces it so
 * that Android's real TabHost code runs. See README.
 */
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** Same for the tab specs: Android's own TabSpec code runs. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
