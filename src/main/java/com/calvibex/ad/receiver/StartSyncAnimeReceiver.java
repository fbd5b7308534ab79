package com.calvibex.ad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvibex.ad.service.NotificationService;

/**
 * Receives the broadcast that NotificationService sends when it ends and starts it again for the
 * next poll.
 */
public class StartSyncAnimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NotificationService.class));
    }
}
