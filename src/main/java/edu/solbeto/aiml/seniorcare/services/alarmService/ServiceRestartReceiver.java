/*
 * Receives AlarmService's broadcast from onDestroy and starts the service again in the foreground.
 */
package edu.solbeto.aiml.seniorcare.services.alarmService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startForegroundService(new Intent(context, AlarmService.class));
    }
}
