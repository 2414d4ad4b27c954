/*
 * Runs as a foreground service that keeps an ongoing notification up and hands SCHEDULE_ALARM
 * requests to Utils.scheduleWeeklyAlarm. onCreate must register the notification channel before
 * building a notification on it and calling startForeground. A start with any other action, or a
 * null intent, only keeps the service sticky, and onDestroy broadcasts to ServiceRestartReceiver
 * when the service stops. Binding is not offered, since onBind returns null.
 */
package edu.solbeto.aiml.seniorcare.services.alarmService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import edu.solbeto.aiml.seniorcare.R;
import edu.solbeto.aiml.seniorcare.functions.Utils;
import edu.solbeto.aiml.seniorcare.screen.Splash;

public class AlarmService extends Service {
    private static final String CHANNEL_ID = "AlarmService";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    // 포그라운드 서비스로 실행하기 위한 알림 표시
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, Splash.class); // 알림을 누르면 앱 시작 화면 열기
        // Pending intents on newer Android targets must state their mutability; this one only has
        // to launch Splash unchanged, so it is immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Alarm Service")
                .setContentText("Service is Running")
                .setSmallIcon(R.mipmap.ic_launcher_elf_round)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        // The ID must be nonzero because startForeground rejects 0; 1 identifies the ongoing
        // notification.
        startForeground(1, notification);
    }

    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Alarm Service Channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("SCHEDULE_ALARM".equals(action)) {
                int dayOfWeek = 0; // 요일 없음: 매주 오늘부터
                // Missing extras default to 0, so a request without HOUR_OF_DAY or MINUTE
                // schedules the alarm for 00:00.
                int hour = intent.getIntExtra("HOUR_OF_DAY", 0);
                int minute = intent.getIntExtra("MINUTE", 0);
                // Name and type are null when absent and are passed on without checks.
                String alarmName = intent.getStringExtra("ALARM_NAME");
                String alarmType = intent.getStringExtra("ALARM_TYPE");
                Utils.scheduleWeeklyAlarm(this, dayOfWeek, hour, minute, alarmName, alarmType);
            }
        }
        return START_STICKY; // 서비스가 시스템에 의해 강제 종료된 후 다시 시작
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 알람 서비스가 중지될 때 BroadcastReceiver에게 서비스 재시작 요청
        Intent broadcastIntent = new Intent(this, ServiceRestartReceiver.class);
        // The intent is explicit, so only ServiceRestartReceiver receives it.
        sendBroadcast(broadcastIntent);
    }

}
