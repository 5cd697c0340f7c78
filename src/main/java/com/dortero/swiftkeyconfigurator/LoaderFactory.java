/*
 * Chooses a config loader from a flag: true gives the text-file loader, false the asset loader,
 * each built with the stored context.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.Context;

public class LoaderFactory {
    private final Context context;

    public LoaderFactory(Context context) {
        this.context = context;
    }

    public ConfigLoader createLoader(boolean useTextFileConfig) {
        if (useTextFileConfig) {
            return new TextFileConfigInserter(context);
        } else {
            return new AssetConfigLoader(context);
        }
    }

}
