/*
 * Themes table column names, used by position; FILE_PATH is derived rather than read from JSON.
 */
package com.dortero.swiftkeyconfigurator;

public class ThemeColumns {
    public static final String[] columns = new String[] {
            "THEME_ID",
            "NAME",
            "FORMAT_VERSION",
            "MINOR_VERSION",
            "SHA_1",
            "FILE_PATH"
    };
}
