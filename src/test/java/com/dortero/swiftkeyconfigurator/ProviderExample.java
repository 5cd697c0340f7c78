/*
 * Start of the app under Robolectric, which does the host's part: it sets up ConfigProvider as
 * the manifest declares it and, from -D settings, reports a SIM, sends PACKAGE_REMOVED to the
 * app, then opens or queries one URI and prints the result. See README.md for the settings.
 */
package com.dortero.swiftkeyconfigurator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import dalvik.system.CloseGuard;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ProviderExample {

    private static String[] list(String name) {
        String value = System.getProperty(name);
        return value == null ? null : value.split(",");
    }

    @Test
    public void run() throws Exception {
        // The provider keeps its database open for the app's life, as on a device; silence the
        // leak report that the sandbox prints for it at the end.
        CloseGuard.setEnabled(false);
        ConfigProvider provider = Robolectric.setupContentProvider(ConfigProvider.class,
                "com.dortero.swiftkeyconfigurator");
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony =
                (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(System.getProperty("sim.operator", ""));
        shadowOf(telephony).setSimCountryIso(System.getProperty("sim.country", ""));

        String removed = System.getProperty("broadcast");
        if (removed != null) {
            // Robolectric registers the manifest's receiver with its actions alone; add the
            // manifest's data scheme, as the platform would, so that package: broadcasts reach it.
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                wrapper.intentFilter.addDataScheme("package");
            }
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                    Uri.parse("package:" + removed)));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Sent PACKAGE_REMOVED for " + removed);
        }

        Uri uri = Uri.parse(System.getProperty("uri",
                "content://com.dortero.swiftkeyconfigurator/config"));
        try {
            String path = uri.getPath();
            if (path.startsWith("/themes/") || path.equals("/logos")) {
                AssetFileDescriptor fd = provider.openAssetFile(uri, "r");
                if (fd == null) {
                    System.out.println(uri + ": no such file");
                    return;
                }
                try (InputStream in = fd.createInputStream()) {
                    System.out.println(uri + ": " + in.readAllBytes().length + " bytes");
                }
                return;
            }
            try (Cursor cursor = provider.query(uri, list("projection"),
                    System.getProperty("selection"), list("args"), System.getProperty("sort"))) {
                System.out.println(String.join(" | ", cursor.getColumnNames()));
                while (cursor.moveToNext()) {
                    String[] row = new String[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = cursor.getString(i);
                    }
                    System.out.println(String.join(" | ", row));
                }
            }
        } catch (IllegalArgumentException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
