/*
 * Checks the fields of one split line from a bundled or device config file before it is stored.
 */
package com.dortero.swiftkeyconfigurator.util;

/**
 * Simple helper for checking split lines
 */
public final class LineValidator
{
	/**
	 * @param splits Fields of one line
	 * @return <code>true</code> if any field is null, empty or only whitespace
	 */
	public static boolean isInvalid(String[] splits)
	{
        for (String split : splits)
        {
            if (split == null || split.trim().isEmpty())
            {
                return true;
            }
        }
        return false;
	}
}
