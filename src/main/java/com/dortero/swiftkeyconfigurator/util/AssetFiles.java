/*
 * Reads a text asset from the app package into a single string, and closes streams while logging
 * and swallowing close errors.
 */
package com.dortero.swiftkeyconfigurator.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Simple helper for reading text-based assets
 */
public final class AssetFiles
{
	private static final String TAG = AssetFiles.class.getSimpleName();

	/**
	 * Read an asset as a UTF8 string
	 * @param context Current context
	 * @param path Path to asset to load
	 * @return Contents as a UTF8 string, or <code>null</code> if there is an
	 *         issue reading the file.
	 */
	public static String readAsset(Context context, String path)
	{
        // Both are declared outside the try so the finally block can close whichever one was
        // opened; closeQuietly skips null ones.
        InputStream in = null;
        BufferedReader reader = null;
        try
        {
            in = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String s;
            // readLine strips line terminators, so lines are joined with no separator: lines "a"
            // and "b" give "ab".
            while ((s = reader.readLine()) != null)
            {
                builder.append(s);
            }
            return builder.toString();
        }
        catch (IOException e)
        {
            Log.w(TAG, e.getMessage(), e);
            // A failure to open or read the asset gives null rather than a partial string.
            return null;
        }
        finally
        {
            closeQuietly(reader);
            // Closing in again after the reader covers the case where the reader was never built.
            closeQuietly(in);
        }
	}

    /**
     * Close a closable safely and without exceptions (which are logged)
     * @param resource The resource to close
     */
    public static void closeQuietly(Closeable resource)
    {
        try
        {
            if (resource != null)
            {
                resource.close();
            }
        }
        catch (IOException e)
        {
            // Close failures are only logged, never rethrown, so a finally block that calls this
            // cannot hide the original exception or return value.
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }
}
