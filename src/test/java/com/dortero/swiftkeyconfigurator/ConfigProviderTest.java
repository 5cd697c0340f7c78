/*
 * Runs ConfigProvider under Robolectric with the system property cfg.dirs pointed at a temporary
 * folder, so the device properties file is read from there. The helpers turn cursors into strings
 * or read whole files, and the tests compare against those strings. The tests cover refused URIs,
 * building and upgrading the store, picking /config rows for the reported SIM, theme and logo
 * files, query arguments on the language tables, the refresh URI, and package-removal broadcasts.
 */
package com.dortero.swiftkeyconfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private static final String BASE = "content://com.dortero.swiftkeyconfigurator/";

    @Rule
    public TemporaryFolder cfgDir = new TemporaryFolder();

    private ConfigProvider provider;

    @Before
    public void setUp() throws Exception {
        // Set before the provider is created, so its device-file lookups see this test's folder
        // from the start.
        System.setProperty("cfg.dirs", cfgDir.getRoot().getPath());
        provider = Robolectric.setupContentProvider(ConfigProvider.class,
                "com.dortero.swiftkeyconfigurator");
    }

    @After
    public void tearDown() {
        // Cleared so the folder path does not carry over into other tests in the same JVM.
        System.clearProperty("cfg.dirs");
    }

    private void writeDeviceFile(String text) throws Exception {
        File file = new File(cfgDir.getRoot(), "prop/hwime.properties");
        // The temporary root starts empty, so the prop directory must be created before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Rows as "COLUMN=value|..." strings, in cursor order. */
    private List<String> rows(String path, String[] projection, String selection,
                              String[] args, String sort) {
        List<String> rows = new ArrayList<String>();
        try (Cursor cursor = provider.query(Uri.parse(BASE + path), projection, selection, args, sort)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The first column gets no leading bar, giving e.g.
                    // "THEME_ID=dark|NAME=Dark|...".
                    row.append(i == 0 ? "" : "|").append(cursor.getColumnName(i)).append('=')
                            .append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The /config (or refresh) rows as "PROPERTY=VALUE" in property order, with OEM and SIM. */
    private List<String> config(String path) {
        List<String> out = new ArrayList<String>();
        try (Cursor cursor = provider.query(Uri.parse(BASE + path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                out.add(cursor.getString(1) + "=" + cursor.getString(2) + " " + cursor.getString(4)
                        + "/" + cursor.getString(5) + " oem" + cursor.getInt(6));
            }
        }
        // Natural order sorts on the whole string, which starts with the property, so the result
        // does not depend on cursor order.
        out.sort(null);
        return out;
    }

    private byte[] open(String path) throws Exception {
        // The try closes both the stream and the descriptor even when reading fails.
        try (AssetFileDescriptor fd = provider.openAssetFile(Uri.parse(BASE + path), "r");
             InputStream in = fd.createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void unknownUrisAreRefusedAndWritesDoNothing() {
        Uri unknown = Uri.parse(BASE + "nothing");
        try {
            provider.query(unknown, null, null, null, null);
            fail("query");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // config is a query URI, so opening it as a file is refused the same way as an unknown
            // URI.
            provider.openAssetFile(Uri.parse(BASE + "config"), "r");
            fail("openAssetFile");
        } catch (IllegalArgumentException expected) {
        }
        // Writes are not refused; they return null or 0 and change nothing.
        assertNull(provider.insert(unknown, new ContentValues()));
        assertEquals(0, provider.update(unknown, new ContentValues(), null, null));
        assertEquals(0, provider.delete(unknown, null, null));
        assertNull(provider.getType(unknown));
    }

    @Test
    public void storeIsBuiltOnFirstUseAndRebuiltOnUpgrade() {
        // These counts come from the bundled data: 3 locales, 1 enabled, 3 layouts, 1 theme and 7
        // config rows.
        assertEquals(3, rows("available", null, null, null, null).size());
        assertEquals(1, rows("enabled", null, null, null, null).size());
        assertEquals(3, rows("layouts", null, null, null, null).size());
        assertEquals(1, rows("themes", null, null, null, null).size());
        String path = provider.getContext().getDatabasePath("config").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM config", null)) {
            cursor.moveToFirst();
            assertEquals(7, cursor.getInt(0));
        }
        // Emptying available and lowering the version to 1 makes the next provider see an older
        // store; getting 3 rows back shows that the upgrade refilled it.
        db.delete("available", null, null);
        db.setVersion(1);
        db.close();

        provider = Robolectric.setupContentProvider(ConfigProvider.class,
                "com.dortero.swiftkeyconfigurator");
        assertEquals(3, rows("available", null, null, null, null).size());
    }

    @Test
    public void configResolvesRowsForTheSim() throws Exception {
        writeDeviceFile("default_theme##dark##string\n");
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Operator 23410 with country "gb" picks the 23410/GB row for auto_correct, the default/GB
        // row for sound_on_keypress and default/default for vibrate_duration_ms, while
        // default_theme comes from the device file with oem1.
        shadowOf(telephony).setSimOperator("23410");
        shadowOf(telephony).setSimCountryIso("gb");

        List<String> expected = new ArrayList<String>();
        expected.add("auto_correct=false 23410/GB oem0");
        expected.add("default_theme=dark default/default oem1");
        expected.add("sound_on_keypress=true default/GB oem0");
        expected.add("vibrate_duration_ms=20 default/default oem0");
        assertEquals(expected, config("config"));
    }

    @Test
    public void themesAreListedAndOpened() throws Exception {
        List<String> themes = rows("themes", null, null, null, null);
        assertEquals("THEME_ID=dark|NAME=Dark|FORMAT_VERSION=1|MINOR_VERSION=0"
                + "|SHA_1=e0c53d2aab2b2fe35fa955b5398e06db4a88d9cb|FILE_PATH=themes/dark.zip",
                themes.get(0));

        byte[] zip = open("themes/dark.zip");
        // Signum 1 reads the digest as positive, and %040x pads to 40 hex digits so leading zero
        // bytes stay in the string.
        String sha1 = String.format("%040x",
                new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(zip)));
        assertEquals("e0c53d2aab2b2fe35fa955b5398e06db4a88d9cb", sha1);
        // The logo is read from a path relative to the working directory, so this test must run
        // from the module root.
        assertTrue(java.util.Arrays.equals(
                Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")), open("logos")));
    }

    @Test
    public void languageTablesHonourTheQuery() {
        // Projection, selection, args and sort all reach the table: de_DE is filtered out and DESC
        // puts fr_FR before en_GB.
        List<String> available = rows("available", new String[] {"LOCALE_ID"},
                "LOCALE_ID != ?", new String[] {"de_DE"}, "LOCALE_ID DESC");
        assertEquals("[LOCALE_ID=fr_FR, LOCALE_ID=en_GB]", available.toString());
        assertEquals("[LAYOUT_ID=qwertz]", rows("layouts", new String[] {"LAYOUT_ID"},
                "LANGUAGE_ID = ?", new String[] {"de_DE"}, null).toString());
        assertEquals("[LANGUAGE_ID=en_GB]",
                rows("enabled", new String[] {"LANGUAGE_ID"}, null, null, null).toString());
        try {
            // available has no LAYOUT_ID column, and asking for it throws instead of returning
            // empty rows.
            rows("available", new String[] {"LAYOUT_ID"}, null, null, null);
            fail("column that available lacks");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void refreshServesAllowedDeviceRowsAndFollowsChanges() throws Exception {
        // auto_correct is well formed yet absent from the result, so refresh serves only some
        // properties, and "bad line" without separators is dropped.
        writeDeviceFile("vibrate_duration_ms##30##integer\nauto_correct##false##boolean\nbad line\n");
        assertEquals("[vibrate_duration_ms=30 default/default oem1]",
                config("config/text_file_refresh").toString());

        // The new value 40 shows that each refresh rereads the file instead of caching it.
        writeDeviceFile("vibrate_duration_ms##40##integer\n");
        assertEquals("[vibrate_duration_ms=40 default/default oem1]",
                config("config/text_file_refresh").toString());

        System.clearProperty("cfg.dirs");
        provider = Robolectric.setupContentProvider(ConfigProvider.class,
                "com.dortero.swiftkeyconfigurator");
        provider.getContext().deleteDatabase("config");
        // With cfg.dirs cleared and the database deleted, no device file is found and refresh
        // yields no rows.
        assertEquals(0, config("config/text_file_refresh").size());
    }

    @Test
    public void packageRemovalRefreshesDeviceRowsUnlessReplacing() throws Exception {
        writeDeviceFile("vibrate_duration_ms##50##integer\n");
        assertTrue(config("config").contains("vibrate_duration_ms=50 default/default oem1"));
        // The file changes without a refresh, so the store still holds 50 until something rereads
        // it.
        writeDeviceFile("vibrate_duration_ms##70##integer\n");
        Application context = RuntimeEnvironment.getApplication();
        // Robolectric registers the manifest's receiver with its actions alone; add the
        // manifest's data scheme, as the platform would, so that package: broadcasts reach it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            wrapper.intentFilter.addDataScheme("package");
        }

        Intent replacing = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:some.app"))
                .putExtra(Intent.EXTRA_REPLACING, true);
        context.sendBroadcast(replacing);
        // The broadcast is delivered on the main looper, so it must be idled before the next
        // query.
        shadowOf(Looper.getMainLooper()).idle();
        // A removal that is part of a replacement leaves the old value 50 in place.
        assertTrue(config("config").contains("vibrate_duration_ms=50 default/default oem1"));

        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:some.app")));
        shadowOf(Looper.getMainLooper()).idle();
        // A plain removal makes the next /config query show 70, so the device file was reread.
        assertTrue(config("config").contains("vibrate_duration_ms=70 default/default oem1"));
    }
}
