/*
 * Serves the provider's reads: URI_MATCHER maps each path to a code, and query turns the code into
 * a table lookup or the SIM-aware config resolution. openAssetFile returns theme files from assets
 * or the logo drawable. dbHelper is set only in onCreate and reached through getReadableDatabase
 * on each query, which also triggers table creation or upgrade on first use.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigProviderDelegate {
    private static final String TAG = ContentProvider.class.getSimpleName();

    /**
     * Null until onCreate runs; query dereferences it without a check.
     */
    ConfigDatabaseHelper dbHelper;

    static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CONFIG = 1;
    private static final int TEXT_FILE_REFRESH = 2;
    private static final int THEMES = 3;
    private static final int THEMES_FILE = 4;
    private static final int LOGOS = 5;
    private static final int AVAILABLE = 6;
    private static final int ENABLED = 7;
    private static final int LAYOUTS = 8;

    static {
        URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator",
                "config", CONFIG);
        URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator",
                "config/text_file_refresh", TEXT_FILE_REFRESH);
        URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator", "themes", THEMES);
        URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator",
                "logos", LOGOS);
        URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator",
                "available", AVAILABLE);
        URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator",
                "enabled", ENABLED);
        URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator",
                "layouts", LAYOUTS);

        // Theme files nested one to four levels below "themes"
        for (int i=1; i<=4; i++) {
            String path = "themes";
            for (int j=0; j<i; j++) {
                path += "/*";
            }
            URI_MATCHER.addURI("com.dortero.swiftkeyconfigurator",
                    path, THEMES_FILE);
        }
    }

    /**
     * Reads the SIM operator and country in upper case, falling back to "default" for both when
     * there is no telephony service. It then returns the rows chosen per property by the
     * precedence below.
     */
    private Cursor queryMatchingConfig(SQLiteDatabase db, Context context) {
        String simCountry;
        String simOperator;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            simCountry = "default";
            simOperator = "default";
        } else {
            simOperator = telephonyManager.getSimOperator().toUpperCase();
            simCountry = telephonyManager.getSimCountryIso().toUpperCase();
        }

        /*
        Resolve rows per property-key, based on the supplied simOperator
        and simCountry, in order from most to least precedence:

        1) OEM rows
        2) non-OEM rows matching both simOperator and simCountry
        3) non-OEM rows matching one of them, with the other set to default
        4) non-OEM rows with default simOperator and simCountry
        */

        String columnsStr = TextUtils.join(", ", ConfigColumns.columns);
        String propertyCol = ConfigColumns.columns[1];
        String simOperatorCol = ConfigColumns.columns[4];
        String simCountryCol = ConfigColumns.columns[5];
        String oemCol = ConfigColumns.columns[6];

        // Each UNION branch drops a key when a higher tier has a row for it. The first keeps
        // default/default rows only if no row names the SIM operator or country and none is OEM.
        // The second keeps half-matching rows if no full match or OEM row exists, and the third
        // keeps full matches unless an OEM row exists. The fourth returns all OEM rows. Example
        // with operator X and country GB: a key with rows default/default and default/GB returns
        // only the GB row.
        String query =
            "SELECT " + columnsStr + " FROM config" +
            " WHERE " +
                simOperatorCol + " = ? AND " +
                simCountryCol + " = ? AND " +
                oemCol + " = ? AND " +
                propertyCol + " NOT IN ( SELECT DISTINCT " + propertyCol +
                " FROM config WHERE " +
                    simOperatorCol + " = ? OR " +
                    simCountryCol + " = ? OR " +
                    oemCol + " = ? )" +
            " UNION " +
            "SELECT " + columnsStr +
            " FROM config" +
            " WHERE (" +
                "(" + simOperatorCol + " = ? AND " +
                    simCountryCol + " = ? ) OR " +
                "(" + simOperatorCol + " = ? AND " +
                    simCountryCol + " = ? )" +
            ") AND " +
            oemCol + " = ? AND " +
                propertyCol + " NOT IN ( SELECT DISTINCT " + propertyCol +
                " FROM config WHERE (" +
                    simOperatorCol + " = ? AND " +
                    simCountryCol + " = ? ) OR " +
                    oemCol + " = ? )" +
            " UNION" +
            " SELECT " + columnsStr +
            " FROM config" +
            " WHERE " +
                simOperatorCol + " = ? AND " +
                simCountryCol + " = ? AND " +
                oemCol + " = ? AND " +
                propertyCol + " NOT IN ( SELECT DISTINCT " + propertyCol +
                " FROM config WHERE " + oemCol + " = ? )" +
            " UNION " +
            "SELECT " + columnsStr +
            " FROM config" +
            " WHERE " +
                oemCol + " = ?";

        // Nineteen values fill the placeholders in order: 0–5 for the first branch, 6–13 for the
        // second, 14–17 for the third and 18 for the fourth. Reordering the query text means
        // moving these in step.
        final String[] selectionArgs = new String[19];
        selectionArgs[0] = "default";   // simOperator
        selectionArgs[1] = "default";   // simCountry
        selectionArgs[2] = "0";         // oem
        selectionArgs[3] = simOperator;
        selectionArgs[4] = simCountry;
        selectionArgs[5] = "1";
        selectionArgs[6] = simOperator;
        selectionArgs[7] = "default";
        selectionArgs[8] = "default";
        selectionArgs[9] = simCountry;
        selectionArgs[10] = "0";
        selectionArgs[11] = simOperator;
        selectionArgs[12] = simCountry;
        selectionArgs[13] = "1";
        selectionArgs[14] = simOperator;
        selectionArgs[15] = simCountry;
        selectionArgs[16] = "0";
        selectionArgs[17] = "1";
        selectionArgs[18] = "1";

        // The caller owns the returned cursor and must close it.
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * Only theme files and the logo can be opened. Any other URI throws IllegalArgumentException,
     * while a file that cannot be opened yields null.
     */
    public AssetFileDescriptor openAssetFile(ConfigProvider provider, Uri uri, String mode) {
        Log.d(TAG, "openAssetFile");
        int uriMatch = URI_MATCHER.match(uri);
        int logoResId;

        switch (uriMatch) {
            case THEMES_FILE:
                // Drops the leading slash, so a URI path like /themes/dark.zip becomes the asset
                // path themes/dark.zip, the form stored in FILE_PATH.
                String pathStr = uri.getPath().substring(1);
                try {
                    return provider.getContext().getAssets().openFd(pathStr);
                } catch (IOException ioe) {
                    Log.w(TAG, "Problem opening asset " + pathStr, ioe);
                    return null;
                }
            case LOGOS:
                // Looks up a drawable named by a string resource. If none exists the id is 0, and
                // openRawResourceFd throws NotFoundException, which is handled below.
                logoResId = provider.getContext().getResources().getIdentifier(
                        provider.getContext().getString(R.string.logo_file_name), "drawable",
                        provider.getContext().getPackageName());
                try {
                    return provider.getContext().getResources().openRawResourceFd(logoResId);
                } catch (Resources.NotFoundException nfe) {
                    Log.w(TAG, "No logo found", nfe);
                    return null;
                }
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }
    }

    /**
     * Maps each allowed column to itself, so the strict SQLiteQueryBuilder rejects projection
     * columns outside the table's list. Selection, arguments and sort order come from the caller
     * unchanged.
     */
    private Cursor queryTable(SQLiteDatabase db, String table, String[] columns,
                              String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        builder.setStrict(true);
        Map<String, String> projectionMap = new HashMap<String, String>();
        for (String column : columns) {
            projectionMap.put(column, column);
        }
        builder.setProjectionMap(projectionMap);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public Cursor query(ConfigProvider provider, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query");
        Cursor ret;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Only AVAILABLE, ENABLED and LAYOUTS honour the caller's projection, selection and sort
        // order; the other codes ignore them.
        switch (URI_MATCHER.match(uri)) {
            case CONFIG:
                ret = queryMatchingConfig(db, provider.getContext());
                break;
            case TEXT_FILE_REFRESH:
                // Reloads text-file rows into the config table before reading, then returns only
                // rows with OEM = 1.
                dbHelper.refreshTextFileConfig(db);
                String[] textFileColumns = ConfigColumns.columns;
                ret = db.query("config", textFileColumns,
                        textFileColumns[6] + " = 1", null, null, null, null);
                break;
            case THEMES:
                ret = db.query("themes", ThemeColumns.columns,
                        null, null, null, null, null);
                break;
            case AVAILABLE:
                ret = queryTable(db, "available", LanguageColumns.availableColumns,
                        projection, selection, selectionArgs, sortOrder);
                break;
            case ENABLED:
                ret = queryTable(db, "enabled", LanguageColumns.availableColumns,
                        projection, selection, selectionArgs, sortOrder);
                break;
            case LAYOUTS:
                ret = queryTable(db, "layouts", LanguageColumns.layoutColumns,
                        projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return ret;
    }

    public boolean onCreate(ConfigProvider provider) {
        Log.d(TAG, "onCreate");
        // Database file "config". When this version number is higher than the one stored on the
        // device, the helper's onUpgrade drops and rebuilds every table on the next open.
        dbHelper = new ConfigDatabaseHelper(
                provider.getContext(),
                "config", null,
                8651216);
        return true;
    }
}
