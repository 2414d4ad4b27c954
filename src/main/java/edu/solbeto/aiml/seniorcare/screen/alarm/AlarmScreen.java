/*
 * Shows a full-screen incoming-call screen that loops the default ringtone until the user answers
 * or declines. Either button stops the sound, sends a local broadcast with its own action string
 * and closes the activity, leaving the response to whatever receiver is registered with
 * LocalBroadcastManager.
 */
package edu.solbeto.aiml.seniorcare.screen.alarm;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import edu.solbeto.aiml.seniorcare.R;

public class AlarmScreen extends AppCompatActivity {
    private Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_screen);

        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        findViewById(R.id.alarm_answerCall).setOnClickListener(view -> answerCall());
        findViewById(R.id.alarm_denyCall).setOnClickListener(view -> denyCall());

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, soundUri);
        ringtone.setLooping(true);
        ringtone.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the sound when the screen is destroyed without either button being pressed.
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
    }

    private void denyCall() {
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        Intent intent = new Intent("ACTION_DENY_CALL");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    private void answerCall() {
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        Intent intent = new Intent("ACTION_ANSWER_CALL");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
