/*
 * Tests ConfigInserter.insertConfig against the config table that ConfigDatabaseHelper builds in
 * memory, by feeding it "##"-separated lines and reading rows back by PROPERTY prefix. The
 * assertions show which lines are stored, how missing operator and country fields are filled, how
 * the key set filters lines and how OEM rows are replaced.
 */
package com.dortero.swiftkeyconfigurator;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigInserterTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The provider's own helper builds the store in memory, with its config table.
        db = new ConfigDatabaseHelper(RuntimeEnvironment.getApplication(), null, null, 1)
                .getWritableDatabase();
    }

    private void insert(String lines, Set<String> keys, boolean oem) {
        new ConfigInserter(RuntimeEnvironment.getApplication()).insertConfig(db,
                new InputStreamReader(new ByteArrayInputStream(lines.getBytes())), keys, oem);
    }

    /**
     * Columns 1, 2, 4, 5 and 6 render as property, value, operator, country and OEM flag, as the
     * expected strings show, e.g. "lineb=2 23410/GB oem0".
     */
    private List<String> rows(String keyPrefix) {
        List<String> rows = new ArrayList<String>();
        try (Cursor cursor = db.query("config", ConfigColumns.columns, "PROPERTY LIKE ?",
                new String[] {keyPrefix + "%"}, null, null, "PROPERTY")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(1) + "=" + cursor.getString(2) + " "
                        + cursor.getString(4) + "/" + cursor.getString(5) + " oem" + cursor.getInt(6));
            }
        }
        return rows;
    }

    @Test
    public void linesAreCheckedAndCompleted() {
        // Three-field linea gets default/default and five-field lineb keeps 23410/GB, while
        // four-field linec and lined with a blank value are both dropped.
        insert("linea##1##integer\nlineb##2##integer##23410##GB\nlinec##3##integer##23410\n"
                + "lined## ##integer\n", new HashSet<String>(), false);
        assertEquals("[linea=1 default/default oem0, lineb=2 23410/GB oem0]",
                rows("line").toString());

        // An empty key set stored every valid line above, but here keyb is skipped, so a non-empty
        // set works as an allow-list.
        insert("keya##1##integer\nkeyb##2##integer\n", Collections.singleton("keya"), false);
        assertEquals("[keya=1 default/default oem0]", rows("key").toString());
    }

    @Test
    public void oemRowsForListedKeysAreUpdatedInPlace() {
        Set<String> keys = Collections.singleton("oema");
        insert("oema##1##integer\n", keys, true);
        // Two OEM inserts of the same listed key leave a single row holding the later value 2.
        insert("oema##2##integer\n", keys, true);
        assertEquals("[oema=2 default/default oem1]", rows("oem").toString());
    }
}
