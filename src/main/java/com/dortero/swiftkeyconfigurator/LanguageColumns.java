/*
 * Column names read by index: the first array serves available and enabled, the second serves
 * layouts.
 */
package com.dortero.swiftkeyconfigurator;

public class LanguageColumns {
  public static final String[] availableColumns = new String[] {
      "_ID",
      "LOCALE_ID",
      "LANGUAGE_ID"
  };

  public static final String[] layoutColumns = new String[] {
      "_ID",
      "LANGUAGE_ID",
      "LAYOUT_ID"
  };
}
