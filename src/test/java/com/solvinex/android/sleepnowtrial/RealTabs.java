package com.solvinex.android.sleepnowtrial;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadows of TabActivity and TabHost keep tabs apart from the TabWidget; these empty shadows
 * replace them, so the framework's real tab code runs, as on a device.
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabActivity.class)
    public static class Activity extends org.robolectric.shadows.ShadowActivityGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
