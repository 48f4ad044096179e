/*
 * Passes each received intent unchanged to GcmIntentService's work queue and does no work itself.
 */
package com.zenrera.readerx.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GcmIntentService.enqueueWork(context, intent);
    }
}
