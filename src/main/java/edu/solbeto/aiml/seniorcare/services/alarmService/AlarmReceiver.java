/*
 * Handles alarm broadcasts in one of two ways: an intent whose action is CALL_ALARM asks the
 * telecom system to ring an incoming call through the app's ConnectionService, and any other
 * intent posts a high-priority notification titled with its ALARM_TITLE extra. The notification
 * path registers its channel each time before posting, and both paths look up their system service
 * from the receiving context.
 */
package edu.solbeto.aiml.seniorcare.services.alarmService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import edu.solbeto.aiml.seniorcare.services.phoneCall.ConnectionService;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "AlarmService";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AlarmReceiver", "onReceive");
        // Any other action, including a null action, falls through to the notification branch.
        if ("CALL_ALARM".equals(intent.getAction())) {
            showIncomingCallScreen(context);
        } else {
            // A missing extra gives null, which is passed on unchanged as the title and every
            // other text field.
            String alarm_title = intent.getStringExtra("ALARM_TITLE");
            createNotification(context, alarm_title);
        }
    }

    private void createNotification(Context context, String alarm_title) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering an existing channel ID again does not add a second channel, so doing this on
        // every alarm is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Alarm Service Channel", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(alarm_title)
                .setContentText(alarm_title)
                .setContentInfo(alarm_title)
                .setSubText(alarm_title)
                .setTicker(alarm_title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
        // The fixed ID 0 means a new alarm notification replaces one still showing instead of
        // stacking beside it.
        notificationManager.notify(0, notification);
    }

    private void showIncomingCallScreen(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            // Telecom uses this handle to route the incoming call to
            // ConnectionService.onCreateIncomingConnection.
            PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
                    new ComponentName(context, ConnectionService.class), "com.example.myapp.MY_ACCOUNT_ID"
            );
            Bundle extras = new Bundle();
            // The extras bundle is empty, so the connection receives no caller data from here.
            telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
        }
    }
}
