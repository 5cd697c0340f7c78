/*
 * Config table column names; other files read them by index, so order matters.
 */
package com.dortero.swiftkeyconfigurator;

public class ConfigColumns {
  public static final String[] columns = new String[] {
      "_ID",
      "PROPERTY",
      "VALUE",
      "TYPE",
      "SIM_OPERATOR",
      "SIM_COUNTRY",
      "OEM"
  };
}
