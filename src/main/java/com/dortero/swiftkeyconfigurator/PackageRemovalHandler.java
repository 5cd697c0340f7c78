/*
 * On a package removal that is not part of a replacement, asks the provider to reload the rows
 * from the device's properties files, since the removed package may have taken one with it.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class PackageRemovalHandler {

    private static final Uri TEXT_FILE_REFRESH_URI =
            Uri.parse("content://com.dortero.swiftkeyconfigurator/config/text_file_refresh");

    public void handlePackageRemoved(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            Cursor cursor = context.getContentResolver().query(
                    TEXT_FILE_REFRESH_URI, null, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
