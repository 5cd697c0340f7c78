/*
 * Passes every broadcast this receiver gets, with its context and intent unchanged, to one handler
 * made together with the receiver.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards received broadcasts to a {@link PackageRemovalHandler}.
 */
public class PackageRemovedReceiver extends BroadcastReceiver {

    private final PackageRemovalHandler removalHandler = new PackageRemovalHandler();

    @Override
    public void onReceive(Context context, Intent intent) {
        // No action check happens here, so the handler gets every intent delivered to this
        // receiver.
        removalHandler.handlePackageRemoved(context, intent);
    }

}
