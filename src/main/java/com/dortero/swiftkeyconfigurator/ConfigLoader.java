/*
 * Single operation shared by loaders that add config rows to a database.
 */
package com.dortero.swiftkeyconfigurator;

import android.database.sqlite.SQLiteDatabase;

public interface ConfigLoader {
    void load(SQLiteDatabase db);
}
