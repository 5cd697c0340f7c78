/*
 * Parses config lines separated by "##" into rows of the config table, filtering by an optional
 * key set. For OEM input with listed keys, it updates existing OEM rows in place instead of adding
 * new ones.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dortero.swiftkeyconfigurator.util.AssetFiles;
import com.dortero.swiftkeyconfigurator.util.LineValidator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Set;

public class ConfigInserter {
    /**
     * The context is not kept; the inserter holds no state.
     */
    public ConfigInserter(Context context) {
    }

    /**
     * _ID is put as null so SQLite assigns a new rowid. The Boolean oem is stored as 1 or 0,
     * matching the "1"/"0" comparisons in the provider's queries. splits must already have five
     * entries.
     */
    private void insertConfigRow(SQLiteDatabase db, String[] splits, boolean oem) {

        ContentValues cv = new ContentValues();
        cv.put(ConfigColumns.columns[0], (Integer)null);
        cv.put(ConfigColumns.columns[1], splits[0]);
        cv.put(ConfigColumns.columns[2], splits[1]);
        cv.put(ConfigColumns.columns[3], splits[2]);
        cv.put(ConfigColumns.columns[4], splits[3]);
        cv.put(ConfigColumns.columns[5], splits[4]);
        cv.put(ConfigColumns.columns[6], oem);

        db.insert("config", null, cv);
    }

    /**
     * Reads every line of configFileIn and closes it when done, so the caller hands over the
     * reader. An empty keys set accepts all keys; a non-empty one accepts only the keys listed.
     */
    public void insertConfig(
            SQLiteDatabase db, InputStreamReader configFileIn,
            Set<String> keys, boolean oem) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(configFileIn);

            String configLine = in.readLine();
            while (configLine != null) {
                // Java's split drops trailing empty strings, so "k##v##" yields two fields and the
                // line is skipped.
                String[] splits = configLine.split("##");
                boolean allowConfigKey = keys.isEmpty() || keys.contains(splits[0]);
                // Check if record from oem scenario, then update current configs
                boolean isUpdateAdded = false;
                if (allowConfigKey &&
                        (splits.length == 3 || splits.length == 5) &&
                        !LineValidator.isInvalid(splits)) {
                    // Example: "k##v##t" becomes k, v, t, default, default, which makes it a
                    // fallback row for every SIM.
                    if (splits.length == 3) {
                        // Provide defaults for the two extra
                        // columns to allow for compat with old (three-column) config files:
                        splits = Arrays.copyOf(splits, 5);
                        splits[3] = "default";
                        splits[4] = "default";
                    }

                    // Reached only when the key is listed and the input is OEM. The update matches
                    // with LIKE, which in SQLite ignores ASCII case, and any updated count above
                    // zero suppresses the insert below.
                    if (keys.contains(splits[0]) && oem) {
                        String whereClause = ConfigColumns.columns[6] + " = 1 AND " +
                                ConfigColumns.columns[1] + " LIKE ?";
                        String[] whereArgs = new String[] { splits[0] };
                        ContentValues cv = new ContentValues();
                        cv.put(ConfigColumns.columns[1], splits[0]);
                        cv.put(ConfigColumns.columns[2], splits[1]);
                        cv.put(ConfigColumns.columns[3], splits[2]);
                        cv.put(ConfigColumns.columns[4], splits[3]);
                        cv.put(ConfigColumns.columns[5], splits[4]);
                        cv.put(ConfigColumns.columns[6], "1");
                        int value = db.update("config", cv, whereClause, whereArgs);
                        isUpdateAdded = value != 0;
                    }
                    if (!isUpdateAdded) {
                        insertConfigRow(db, splits, oem);
                    }
                }
                configLine = in.readLine();
            }
        } catch (FileNotFoundException ex) {
            Log.e("ConfigInserter", ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e("ConfigInserter", ex.getMessage(), ex);
        } finally {
            AssetFiles.closeQuietly(in);
            AssetFiles.closeQuietly(configFileIn);
        }
    }
}
