/*
 * The conversation screen. It binds to the web manager service, asks the server for the user's
 * past messages and shows them, records the user's voice with the mic button and sends it, then
 * shows and plays the server's answer. Each time it comes to the front it sets the user's active
 * alarms again through AlarmService. The drawer opens the alarm list.
 */
package edu.solbeto.aiml.seniorcare.screen.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import edu.solbeto.aiml.seniorcare.R;
import edu.solbeto.aiml.seniorcare.data.UserInfo;
import edu.solbeto.aiml.seniorcare.functions.Utils;
import edu.solbeto.aiml.seniorcare.functions.audio.AudioPlayer;
import edu.solbeto.aiml.seniorcare.functions.audio.AudioRecorder;
import edu.solbeto.aiml.seniorcare.screen.infos.alarms.AlarmInfo;
import edu.solbeto.aiml.seniorcare.screen.infos.alarms.AlarmInformation;
import edu.solbeto.aiml.seniorcare.services.alarmService.AlarmService;
import edu.solbeto.aiml.seniorcare.services.webService.LocalServiceConnectionManager;
import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * webManagerService is null until the binding's onServiceConnected sets it. The other fields are
 * filled in onCreate and then used by the click, event and lifecycle callbacks.
 */
public class chat extends AppCompatActivity {

    /**
     * Owns the binding to WebManagerService. The listener set in onCreate hands the service over
     * once it is bound.
     */
    private final LocalServiceConnectionManager serviceConnectionManager = new LocalServiceConnectionManager();
    /**
     * Backing list for the RecyclerView. It is passed to ChatAdapter in onCreate, and addMessage
     * appends here before notifying the adapter, so it is changed on the main thread only.
     */
    private final List<ChatMessage> chatMessages = new ArrayList<>();
    private final AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * Main-thread handler. onMessageEvent runs on an EventBus background thread and posts every
     * view change through it, and requestHistory uses it for its one-second retry.
     */
    private Handler chat_handler;
    private WebManagerService webManagerService;
    private AudioRecorder audioRecorder;
    private ChatAdapter chatAdapter;
    private RecyclerView recyclerView;
    private Button micButton;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Bound to the main looper, so anything posted to it runs on the UI thread.
        chat_handler = new Handler(Looper.getMainLooper());
        serviceConnectionManager.setServiceConnectionListener(new LocalServiceConnectionManager.ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                // Once bound, the service is taken from the manager and the history is requested
                // at once. requestHistory itself waits until the socket is up.
                webManagerService = serviceConnectionManager.getWebManagerService();
                requestHistory();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // The listener above is called later, not inside this call, so the views below exist by
        // the time history arrives.
        serviceConnectionManager.bindService(this);

        MaterialToolbar toolbar = findViewById(R.id.materialToolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.chat_drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button, and syncState shows the
        // icon that matches the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.chat_nav_open, R.string.chat_nav_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.chat_nav_view);
        // Only the alarm-info item starts a screen. Every item closes the drawer and returns true
        // to mark the selection handled.
        navigationView.setNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_alarm_info) {
                startActivity(new Intent(this, AlarmInfo.class));
            }
            drawerLayout.closeDrawers();
            return true;
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new ChatAdapter(chatMessages);
        recyclerView.setAdapter(chatAdapter);

        audioRecorder = new AudioRecorder(this);
        micButton = findViewById(R.id.micButton);
        // A tap while recording is ignored. A tap during playback stops the answer audio before
        // recording starts.
        micButton.setOnClickListener(view -> {
            if (audioRecorder.nowRecording()) return;
            if (audioPlayer.isNowPlaying()) audioPlayer.stopAudioPlayback();
            audioRecorder.startRecording();
            // nowRecording is checked again so the label changes only if recording actually began.
            // A recordStop#, answer# or audioStop# event sets it back to the idle text.
            if (audioRecorder.nowRecording()) micButton.setText("듣는 중..");
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events reach this screen only between onStart and onStop. A message that arrives while
        // the screen is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alarms set before are cleared, then each active alarm of the user is set again.
        Utils.cancelAlarm(this);
        // With no user loaded, the alarms are only cancelled and none are set.
        if (UserInfo.userInfo == null) return;
        // The casual list is copied into a new list, so adding the medication and injection alarms
        // leaves the user's own lists unchanged.
        List<AlarmInformation> alarms = new ArrayList<>(UserInfo.userInfo.getCasualAlarms());
        alarms.addAll(UserInfo.userInfo.getMedicationAlarms());
        alarms.addAll(UserInfo.userInfo.getInjectionAlarms());
        for (AlarmInformation alarm : alarms) {
            // Inactive alarms are skipped. For example, one active casual alarm and one active
            // medication alarm give two SCHEDULE_ALARM starts.
            if (!alarm.isActive()) continue;
            // Each alarm becomes a separate AlarmService start, carrying its hour, minute, name
            // and type as extras.
            Intent intent = new Intent(this, AlarmService.class);
            intent.setAction("SCHEDULE_ALARM");
            intent.putExtra("HOUR_OF_DAY", alarm.getHour());
            intent.putExtra("MINUTE", alarm.getMinute());
            intent.putExtra("ALARM_NAME", alarm.getAlarmName());
            intent.putExtra("ALARM_TYPE", alarm.getAlarmType());
            startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback stops and the service is unbound when the screen is destroyed. The EventBus
        // registration was already dropped in onStop.
        audioPlayer.stopAudioPlayback();
        serviceConnectionManager.unbindService(this);
    }

    /**
     * Sends history#<android id> once the socket is connected. Until then it re-posts itself every
     * 1000 ms on the main thread, polling until webManagerService reports connected.
     */
    private void requestHistory() {
        if (webManagerService.isConnected()) {
            webManagerService.sendMessage("history#" + Utils.getAndroidId(this));
        } else {
            chat_handler.postDelayed(this::requestHistory, 1000);
        }
    }

    /**
     * ASYNC mode runs this on a background thread, so parsing and decoding happen here and every
     * view change is posted to chat_handler. Messages are routed by prefix, and an unknown prefix
     * is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(WebManagerService.MessageEvent event) {
        String message = event.message;
        if (message.startsWith("history#")) {
            // The text after the prefix is parsed. A null result leaves the screen unchanged.
            List<HistoryMessage> history = Utils.getHistoryMessage(message.substring("history#".length()));
            if (history == null) return;
            chat_handler.post(() -> showHistory(history));
        } else if (message.startsWith("audio#")) {
            // An audio# event is relayed to the server unchanged.
            webManagerService.sendMessage(message);
        } else if (message.startsWith("recordStop#")) {
            chat_handler.post(() -> micButton.setText("말하기"));
        } else if (message.startsWith("answer#")) {
            // The limit of 4 keeps everything after the third '#' in parts[3]. For example,
            // answer#hi#hello#AAAA gives [answer, hi, hello, AAAA]. The message needs at least
            // three separators for parts[3] to exist.
            String[] parts = message.split("#", 4);
            // The audio is decoded here, off the main thread, before the rows and playback are
            // posted.
            byte[] wave = Base64.decode(parts[3], Base64.DEFAULT);
            chat_handler.post(() -> {
                micButton.setText("말하기");
                // parts[1] is shown as the user's bubble and parts[2] as the reply, in that order,
                // both stamped with the current time.
                addMessage(new ChatMessage(parts[1], Utils.getCurrentTime(), true));
                addMessage(new ChatMessage(parts[2], Utils.getCurrentTime(), false));
                audioPlayer.playWaveFromByteArray(wave);
            });
        } else if (message.startsWith("audioStop#")) {
            chat_handler.post(() -> micButton.setText("말하기"));
        }
    }

    /**
     * A separator decoration is added whenever a message's date differs from the one before.
     * prevDate starts as null, so the first date always counts. For dates A, A, B, two separators
     * are added: one given (null, A) and one given (A, B).
     */
    private void showHistory(List<HistoryMessage> history) {
        String prevDate = null;
        for (HistoryMessage historyMessage : history) {
            if (!historyMessage.getDate().equals(prevDate)) {
                recyclerView.addItemDecoration(new CustomSperator(this, Color.LTGRAY, 4, Color.DKGRAY, 32, prevDate, historyMessage.getDate()));
                prevDate = historyMessage.getDate();
            }
            addMessage(historyMessage.getMessage());
        }
    }

    /**
     * Appends the message, tells the adapter about the one new position and scrolls to it. With
     * three messages already shown, the new one is at index 3.
     */
    private void addMessage(ChatMessage chatMessage) {
        chatMessages.add(chatMessage);
        chatAdapter.notifyItemInserted(chatMessages.size() - 1);
        recyclerView.scrollToPosition(chatMessages.size() - 1);
    }
}
