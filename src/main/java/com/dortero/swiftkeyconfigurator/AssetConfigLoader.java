/*
 * Fills the config table from the bundled asset whose name comes from a string resource, handing
 * the stream to ConfigInserter.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

public class AssetConfigLoader implements ConfigLoader {

    private final Context context;

    public AssetConfigLoader(Context context) {
        this.context = context;
    }

    @Override
    public void load(SQLiteDatabase db) {
        try {
            ConfigInserter configInserter = new ConfigInserter(context);
            AssetManager assets = context.getAssets();
            String configFileName = context.getResources().getString(R.string.config_file_name);
            InputStreamReader configFileIn = new InputStreamReader(assets.open(configFileName));
            // An empty key set lets every key through, and oem false stores the rows as non-OEM,
            // so ConfigInserter only inserts and never takes its update path; it also closes the
            // reader.
            configInserter.insertConfig(db, configFileIn, new HashSet<String>(), false);
        } catch (IOException ex) {
            Log.e("ContentValues", ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }
}
