/*
 * Loads settings into the configurator database from device-supplied properties files, which are
 * found at runtime through a policy class looked up by reflection. load asks getHwCfgFileList for
 * every copy of the properties path. It builds a key whitelist from a string-array resource and
 * feeds each file, with that whitelist, to one shared ConfigInserter. If the policy class or
 * method is absent, or the lookup fails, the list is empty and load inserts nothing.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TextFileConfigInserter
        implements ConfigLoader
{
    private final Context context;

    public TextFileConfigInserter(Context context)
    {
        this.context = context;
    }

    /**
     * Calls the static getCfgFileList(String, int) of the policy class by reflection and returns
     * its list only when that list is non-empty. A missing class or method, a failed call, a null
     * result or a non-ArrayList result all fall through to the empty list at the end, so callers
     * never get null.
     */
    protected ArrayList<File> getHwCfgFileList(String fileName, int scope)
    {
        try
        {
            Class<?> policyClass = Class.forName("com.huawei.cust.HwCfgFilePolicy");
            if (policyClass != null)
            {
                Method m = policyClass.getMethod("getCfgFileList", String.class, Integer.TYPE);
                if (m != null)
                {
                    ArrayList<File> fileList = (ArrayList<File>) m.invoke(null, fileName, scope);
                    if (fileList.size() > 0)
                    {
                        return fileList;
                    }
                }
            }
        }
        catch (NoClassDefFoundError e)
        {
            Log.e("TextFileConfigInserter", "getHwCfgFileList NoClassDefFoundError: ", e);
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            Log.e("TextFileConfigInserter", "getHwCfgFileList NoSuchMethodException: ", e);
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            Log.e("TextFileConfigInserter", "getHwCfgFileList IllegalAccessException: ", e);
            e.printStackTrace();
        }
        catch (ClassCastException e)
        {
            Log.e("TextFileConfigInserter", "getHwCfgFileList ClassCastException: ", e);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.e("TextFileConfigInserter", "getHwCfgFileList Exception: ", e);
            e.printStackTrace();
        }
        return new ArrayList<File>();
    }

    @Override
    public void load(SQLiteDatabase db)
    {
        ArrayList<File> fileList = getHwCfgFileList("/prop/hwime.properties", 0);
        String[] allowedSettingKeys = context.getResources().getStringArray(R.array.text_file_config_allowed_setting_keys);
        // A set gives fast key checks, and duplicate entries in the resource collapse to one.
        Set<String> allowedKeys = new HashSet<String>(Arrays.asList(allowedSettingKeys));
        // One inserter serves every file, and the files are applied in list order.
        ConfigInserter configInserter = new ConfigInserter(context);
        for (int index = 0; index < fileList.size(); index++)
        {
            try
            {
                FileInputStream in = new FileInputStream(fileList.get(index));
                // The reader is built without a charset, so each file is decoded with the platform
                // default.
                configInserter.insertConfig(db, new InputStreamReader(in), allowedKeys, true);
            }
            catch (FileNotFoundException e)
            {
                // A file that cannot be opened is logged and skipped, and the remaining files are
                // still loaded.
                Log.e("TextFileConfigInserter", e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }
}
