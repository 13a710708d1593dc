/*
 * Turns the update-location broadcast into a start of MessageService with a matching ACTION extra,
 * but only after the app database has finished loading.
 */
package com.melvonix.exchange.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The action string matched in onReceive, also passed on as the service's ACTION extra.
     */
    public final static String UPDATA_LOCATION = "update_location";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the database has loaded are dropped, not kept for later.
        if (App.getInstance().dbIsLoadOver) {
            if (!Utils.isEmpty(intent.getAction())) {
                if (intent.getAction().equals(UPDATA_LOCATION)) {
                    Intent updateIntent = new Intent(context, MessageService.class);
                    updateIntent.putExtra("ACTION", UPDATA_LOCATION);
                    context.startService(updateIntent);
                }
            }
        }
    }

}
