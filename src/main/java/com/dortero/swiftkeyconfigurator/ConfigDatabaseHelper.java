/*
 * Builds and rebuilds the SQLite store behind the provider: on creation or upgrade it makes five
 * tables and fills them from bundled assets. The config table gets rows from the asset loader and,
 * when a boolean resource allows, from the text-file loader. available, enabled and layouts come
 * from comma-separated files, and themes comes from a JSON list. onUpgrade drops every table
 * before repopulating, and refreshTextFileConfig reruns just the text-file step on demand.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dortero.swiftkeyconfigurator.util.AssetFiles;
import com.dortero.swiftkeyconfigurator.util.LineValidator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = ConfigDatabaseHelper.class.getSimpleName();

    /**
     * Uses IF NOT EXISTS, unlike the other tables, because refreshTextFileConfig runs it again on
     * a live database. _ID is INTEGER PRIMARY KEY, so a null id gets a fresh rowid; OEM holds 1 or
     * 0.
     */
    private static final String CREATE_CONFIG_TABLE =
            "CREATE TABLE IF NOT EXISTS config( " +
                    ConfigColumns.columns[0] + " INTEGER PRIMARY KEY, " +
                    ConfigColumns.columns[1] + " TEXT, " +
                    ConfigColumns.columns[2] + " TEXT, " +
                    ConfigColumns.columns[3] + " TEXT, " +
                    ConfigColumns.columns[4] + " TEXT, " +
                    ConfigColumns.columns[5] + " TEXT, " +
                    ConfigColumns.columns[6] + " INTEGER)";

    /**
     * THEME_ID is a text primary key, so if a later theme repeats an id already stored, insert
     * returns -1 and that theme is not added.
     */
    private static final String CREATE_THEMES_TABLE = "CREATE TABLE themes( " +
            ThemeColumns.columns[0] + " TEXT PRIMARY KEY, " +
            ThemeColumns.columns[1] + " TEXT, " +
            ThemeColumns.columns[2] + " INTEGER, " +
            ThemeColumns.columns[3] + " INTEGER, " +
            ThemeColumns.columns[4] + " TEXT, " +
            ThemeColumns.columns[5] + " TEXT)";

    private static final String CREATE_AVAILABLE_TABLE = "CREATE TABLE available( " +
            LanguageColumns.availableColumns[0] + " INTEGER PRIMARY KEY, " +
            LanguageColumns.availableColumns[1] + " TEXT, " +
            LanguageColumns.availableColumns[2] + " TEXT)";

    /**
     * Built from availableColumns, so enabled has the same three columns as available.
     */
    private static final String CREATE_ENABLED_TABLE = "CREATE TABLE enabled( " +
            LanguageColumns.availableColumns[0] + " INTEGER PRIMARY KEY, " +
            LanguageColumns.availableColumns[1] + " TEXT, " +
            LanguageColumns.availableColumns[2] + " TEXT)";

    private static final String CREATE_LAYOUTS_TABLE = "CREATE TABLE layouts( " +
            LanguageColumns.layoutColumns[0] + " INTEGER PRIMARY KEY, " +
            LanguageColumns.layoutColumns[1] + " TEXT, " +
            LanguageColumns.layoutColumns[2] + " TEXT)";

    private Context context;

    ConfigDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    private void loadAssetConfig(SQLiteDatabase db, LoaderFactory loaderFactory) {
        ConfigLoader configLoader = loaderFactory.createLoader(false);

        configLoader.load(db);
    }

    /**
     * Creates the table, then inserts one row per line that splits on commas into exactly two
     * fields and passes LineValidator; other lines are skipped. rowNum counts only inserted rows,
     * so the lines "a,b", "x", "c,d" give ids 0 and 1. A missing file is logged and leaves the
     * table created but empty.
     */
    private void loadCsvTable(SQLiteDatabase db, String createStatement,
                              String csvFileName, String tableName, String[] columns) {
        db.execSQL(createStatement);
        BufferedReader in = null;
        InputStreamReader inputReader = null;
        try {
            inputReader =
                    new InputStreamReader(context.getAssets().open(csvFileName));
            in = new BufferedReader(inputReader);
            int rowNum = 0;
            String line;
            String[] splits;
            line = in.readLine();
            while (line != null) {
                splits = line.split(",");
                if (splits.length == 2) {
                    if (!LineValidator.isInvalid(splits)) {
                        ContentValues cv = new ContentValues();
                        cv.put(columns[0], rowNum++);
                        cv.put(columns[1], splits[0]);
                        cv.put(columns[2], splits[1]);
                        db.insert(tableName, null, cv);
                    }
                }
                line = in.readLine();
            }
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "File not found: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // Runs in finally, so both readers are passed for closing even when reading fails; in
            // is still null if opening the asset threw.
            AssetFiles.closeQuietly(in);
            AssetFiles.closeQuietly(inputReader);
        }
    }

    /**
     * Table creation is spread across these three steps, so this must run on an empty database.
     * onUpgrade drops everything first because the non-config CREATE statements have no IF NOT
     * EXISTS.
     */
    private void populateTables(SQLiteDatabase db) {
        createConfigTable(db);
        loadLayoutTables(db);
        loadThemes(db);
    }

    private void loadTextFileConfig(SQLiteDatabase db, LoaderFactory loaderFactory) {
        Resources resources = context.getResources();

        // The text-file loader runs only when this boolean resource is true; otherwise the config
        // table holds asset rows alone.
        if (resources.getBoolean(R.bool.text_file_config_enabled)) {
            ConfigLoader configLoader = loaderFactory.createLoader(true);

            configLoader.load(db);
        }
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS config");
        db.execSQL("DROP TABLE IF EXISTS themes");
        db.execSQL("DROP TABLE IF EXISTS available");
        db.execSQL("DROP TABLE IF EXISTS enabled");
        db.execSQL("DROP TABLE IF EXISTS layouts");
    }

    /**
     * Asset rows are loaded first, then the optional text-file rows, into the same table through
     * one factory.
     */
    private void createConfigTable(SQLiteDatabase db) {
        db.execSQL(CREATE_CONFIG_TABLE);

        LoaderFactory loaderFactory = new LoaderFactory(context);
        loadAssetConfig(db, loaderFactory);
        loadTextFileConfig(db, loaderFactory);
    }

    private void loadLayoutTables(SQLiteDatabase db) {
        loadCsvTable(
                db,
                CREATE_AVAILABLE_TABLE,
                context.getResources().getString(R.string.availablelps_file_name),
                "available",
                LanguageColumns.availableColumns);
        loadCsvTable(
                db,
                CREATE_ENABLED_TABLE,
                context.getResources().getString(R.string.enabledlps_file_name),
                "enabled",
                LanguageColumns.availableColumns);
        loadCsvTable(
                db,
                CREATE_LAYOUTS_TABLE,
                context.getResources().getString(R.string.custom_layouts_filename),
                "layouts",
                LanguageColumns.layoutColumns);
    }

    /**
     * Expects a JSON object with a "themes" array. Each element must have exactly five keys, one
     * fewer than the columns, because FILE_PATH is derived: id "dark" gives "themes/dark.zip", the
     * asset path openAssetFile serves. An element with the wrong key count is logged and skipped.
     * A JSONException, for example from a missing named key, ends the whole load at the catch.
     */
    private void loadThemes(SQLiteDatabase db) {
        db.execSQL(CREATE_THEMES_TABLE);

        String listFilePath = "themes/" + context.getString(R.string.theme_list_file_name);

        try {
            String jsonString = AssetFiles.readAsset(context, listFilePath);
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray array = jsonObject.getJSONArray("themes");
                if (array.length() > 0) {
                    // One ContentValues is reused; each iteration overwrites all six keys before
                    // inserting, so no value carries over.
                    ContentValues cv = new ContentValues();
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        jsonObject = array.getJSONObject(i);
                        if(jsonObject.length() == ThemeColumns.columns.length - 1) {
                            cv.put(ThemeColumns.columns[0], jsonObject.getString("id"));
                            cv.put(ThemeColumns.columns[1], jsonObject.getString("name"));
                            cv.put(ThemeColumns.columns[2], jsonObject.getInt("formatVersion"));
                            cv.put(ThemeColumns.columns[3], jsonObject.getInt("minorVersion"));
                            cv.put(ThemeColumns.columns[4], jsonObject.getString("sha1"));
                            cv.put(ThemeColumns.columns[5],
                                    "themes/" + jsonObject.getString("id") + ".zip");
                            db.insert("themes", null, cv);
                        } else {
                            Log.w(TAG, "Missing field/s in theme object: Should have "
                                    + (ThemeColumns.columns.length-1) + " fields but had "
                                    + jsonObject.length());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reruns only the text-file step, if enabled, on an existing database; the config table is
     * created if missing and is not cleared first.
     */
    public void refreshTextFileConfig(SQLiteDatabase db) {
        Resources resources = context.getResources();
        if (resources.getBoolean(R.bool.text_file_config_enabled)) {
            db.execSQL(CREATE_CONFIG_TABLE);
            loadTextFileConfig(db, new LoaderFactory(context));
        }
    }

    /**
     * Called by SQLiteOpenHelper the first time the database is opened with no file present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        populateTables(db);
    }

    /**
     * Called when the helper's version is higher than the stored one; all tables are dropped and
     * rebuilt from assets, discarding any earlier rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        dropAllTables(db);
        populateTables(db);
    }
}
