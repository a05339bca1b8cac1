package com.cymevia.cymevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import gate.GateDevice;

/**
 * The start: does the launcher's part under Robolectric, the phone. With Wi-Fi marked connected and
 * the device stand-in running, it launches CymeViaActivity, lets the app's loops run for a few
 * seconds and prints the screen: the tabs and the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GateDevice device = new GateDevice("0123456789", "Front gate", "admin", "secret", "215", false);
        device.start();
        try {
            markWifiConnected(RuntimeEnvironment.getApplication());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<CymeViaActivity> controller =
                    Robolectric.buildActivity(CymeViaActivity.class, launch).setup();
            idleUntil(() -> false, 3000);
            CymeViaActivity activity = controller.get();
            System.out.println(screen(activity));
            controller.pause().stop().destroy();
        } finally {
            device.stop();
        }
    }

    public static void markWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Lets the app's threads post to the UI thread and runs what they posted, every 100 ms, until
     * the condition holds or the time is up; gives the condition's last value.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(100);
        }
    }

    /** The tabs, the current one in brackets, then every visible text on the screen. */
    private static String screen(CymeViaActivity activity) {
        StringBuilder out = new StringBuilder("Screen of " + activity.getClass().getSimpleName() + "\nTabs:");
        TabHost host = activity.findViewById(android.R.id.tabhost);
        // Robolectric's TabHost keeps the tabs as specs, each with its indicator.
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
        for (int i = 0; i < specs.size(); i++) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(specs.get(i));
            String label = spec.getIndicatorAsView() instanceof TextView
                    ? ((TextView) spec.getIndicatorAsView()).getText().toString() : spec.getIndicatorLabel();
            if (label == null || label.isEmpty()) label = spec.getIndicatorIcon() != null ? "(icon)" : "(none)";
            out.append(i == host.getCurrentTab() ? " [" + label + "]" : " " + label);
        }
        out.append("\nTexts:");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
