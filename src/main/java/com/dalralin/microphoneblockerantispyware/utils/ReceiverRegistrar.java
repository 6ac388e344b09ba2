/*
 * Registers two runtime broadcast receivers on the application context, each at most once per
 * process. One receiver handles screen unlock and the other handles package installs and removals.
 * Each kind remembers, in its own static field, the context it registered on, so the two
 * registrations never block each other.
 */
package com.dalralin.microphoneblockerantispyware.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalralin.microphoneblockerantispyware.receivers.AppAddRemovedReceiver;
import com.dalralin.microphoneblockerantispyware.receivers.UnblockStandByReceiver;

/**
 * Registers the runtime receivers once per process, on the application context, however often the
 * main screen starts.
 */
public class ReceiverRegistrar {
    private static Context receiversContext;
    private static Context systemReceiversContext;

    /**
     * Screen unlock, which UnblockStandByReceiver handles and no manifest entry can deliver.
     */
    public static void registerReceivers(Context context) {
        Context application = context.getApplicationContext();
        // The check compares identity. In a new process the field is null, so the first call
        // always registers; later calls from any activity resolve to the same application object
        // and return here.
        if (receiversContext == application) {
            return;
        }
        receiversContext = application;
        application.registerReceiver(new UnblockStandByReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    /**
     * Package added and removed, which manifest receivers no longer get from Oreo on.
     */
    public static void registerSystemReceivers(Context context) {
        Context application = context.getApplicationContext();
        if (systemReceiversContext == application) {
            return;
        }
        systemReceiversContext = application;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI as their data. An IntentFilter that has actions
        // but no data scheme does not match intents that carry data, so without this scheme
        // neither action would arrive.
        filter.addDataScheme("package");
        application.registerReceiver(new AppAddRemovedReceiver(), filter);
    }
}
