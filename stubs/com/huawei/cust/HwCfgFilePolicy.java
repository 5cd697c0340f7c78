/*
 * Stand-in for the device framework's config-file policy, which these machines lack. It lists,
 * for each directory in the system property cfg.dirs (separated by the path separator), in that
 * order, the file that fileName names below it, when that file exists. type is not used.
 */
package com.huawei.cust;

import java.io.File;
import java.util.ArrayList;

public class HwCfgFilePolicy {

    public static ArrayList<File> getCfgFileList(String fileName, int type) {
        ArrayList<File> files = new ArrayList<File>();
        String dirs = System.getProperty("cfg.dirs", "");
        for (String dir : dirs.split(File.pathSeparator)) {
            File file = new File(dir, fileName);
            if (!dir.isEmpty() && file.isFile()) {
                files.add(file);
            }
        }
        return files;
    }
}
