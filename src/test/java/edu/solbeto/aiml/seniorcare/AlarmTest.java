/*
 * Robolectric tests of the alarm features: the alarm list screen's add, edit and delete, weekly
 * scheduling through Utils, the chat screen setting alarms when it comes to the front,
 * AlarmReceiver's notifications and call alarms, AlarmService being started again after it is
 * destroyed, and the WAV header Utils writes. Before each test the global UserInfo is rebuilt from
 * JSON with one casual alarm at 14:30 and no others, so one test's changes to the lists never
 * reach the next. The call test relies on AppRunner and Launcher for the system's telecom part.
 */
package edu.solbeto.aiml.seniorcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import edu.solbeto.aiml.seniorcare.data.UserInfo;
import edu.solbeto.aiml.seniorcare.functions.Utils;
import edu.solbeto.aiml.seniorcare.screen.Splash;
import edu.solbeto.aiml.seniorcare.screen.alarm.AlarmScreen;
import edu.solbeto.aiml.seniorcare.screen.chat.chat;
import edu.solbeto.aiml.seniorcare.screen.infos.alarms.AlarmInfo;
import edu.solbeto.aiml.seniorcare.services.alarmService.AlarmReceiver;
import edu.solbeto.aiml.seniorcare.services.alarmService.AlarmService;

import host.Launcher;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Application app;

    /**
     * UserInfo.userInfo is a static shared by the screens under test. It is reset here because the
     * tests add, edit and delete its alarms.
     */
    @Before
    public void setUser() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UserInfo.userInfo = UserInfo.fromJson(new JSONObject("{\"phone_id\":\"d\",\"username\":\"김영희\",\"usersex\":\"\",\"userage\":80,"
                + "\"user_diseases\":[],\"casual_alarm\":[\"14:30\"],\"medication_alarm\":[],\"injection_alarm\":[],\"user_healthissues\":\"\"}"));
    }

    /**
     * A RecyclerView creates row views only once it is measured and laid out, so the list gets a
     * fixed 1000 by 3000 size first. findViewByPosition then finds the row, provided it fits in
     * that height.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    @Test
    public void alarmListAddsEditsAndDeletes() {
        // setup takes the screen through create, start and resume, so its list is filled from
        // UserInfo.
        AlarmInfo screen = Robolectric.buildActivity(AlarmInfo.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.alarm_recyclerview);
        // The 14:30 casual alarm from setUser is row 0, shown in the 12-hour format.
        assertEquals("오후 2시 30분", rowText(list, 0, R.id.item_alarm_time));

        // Saving 07:05 in the latest dialog adds row 1, which is stored, as asserted, as the first
        // medication alarm.
        screen.findViewById(R.id.add_alarm_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alarm_name)).setText("혈압약");
        TimePicker picker = dialog.findViewById(R.id.alarm_time_picker);
        picker.setHour(7);
        picker.setMinute(5);
        dialog.findViewById(R.id.add_alarm_save).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("오전 7시 5분", rowText(list, 1, R.id.item_alarm_time));
        assertEquals("혈압약", UserInfo.userInfo.getMedicationAlarms().get(0).getAlarmName());

        // The row's menu button shows a popup. Its first item is invoked straight through the
        // shadow's click listener, which reopens the dialog for editing.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.item_menu_button).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alarm_name)).setText("저녁 약");
        ((TimePicker) dialog.findViewById(R.id.alarm_time_picker)).setHour(19);
        // Only the hour changes, to 19, and the minute 5 kept from before gives 7:05 PM on the
        // row.
        dialog.findViewById(R.id.add_alarm_save).performClick();
        assertEquals("저녁 약", rowText(list, 1, R.id.item_alarm_title));
        assertEquals("오후 7시 5분", rowText(list, 1, R.id.item_alarm_time));

        // The second menu item on row 0 deletes the 14:30 alarm, leaving one row and an empty
        // casual list.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.item_menu_button).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(UserInfo.userInfo.getCasualAlarms().isEmpty());
    }

    @Test
    public void weeklyAlarmsForAllDaysFallOnEachWeekdayWithinAWeek() {
        // The upper bound checked below is now plus 7 days: 7 * 24 * 3600 * 1000 = 604,800,000 ms,
        // with the last factor a long.
        long now = System.currentTimeMillis();
        Utils.scheduleWeeklyAlarmForAllDays(app, 8, 0, "혈압약", "복약 알람");
        Set<Integer> days = new HashSet<>();
        // Each scheduled trigger time is read in the Seoul time zone and must fall at 8 o'clock
        // within the next seven days. Seven different weekdays mean one alarm for each day.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Calendar korea = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
            korea.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(8, korea.get(Calendar.HOUR_OF_DAY));
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * 24 * 3600 * 1000L);
            days.add(korea.get(Calendar.DAY_OF_WEEK));
        }
        assertEquals(7, days.size());
    }

    @Test
    public void chatToFrontSetsOneAlarmPerActiveAlarm() throws Exception {
        // This alarm is set before the screen opens and must be gone afterwards, cancelled by
        // onResume before it sets the user's alarms.
        Utils.scheduleWeeklyAlarm(app, 0, 8, 0, "지난 알람", "대화 알람");
        // Adds an active medication alarm alongside the casual 14:30 one from setUser, so two
        // alarms are active.
        UserInfo.userInfo.getMedicationAlarms().add(new edu.solbeto.aiml.seniorcare.screen.infos.alarms.AlarmInformation("혈압약", "AM", "08:00", "1111111", true, true, 1));
        chat screen = AppRunner.launch(chat.class, AppRunner.DEVICE).get();
        Intent started;
        // Robolectric records startService calls without running them. Each SCHEDULE_ALARM start
        // is replayed on a real AlarmService instance until the queue is empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(started.getComponent().getClassName()) && "SCHEDULE_ALARM".equals(started.getAction())) {
                Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
            }
        }
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent actions are sorted so the order of scheduling does not matter. Getting
        // exactly these two shows the earlier alarm was removed and each active alarm set one.
        List<String> actions = shadowOf(alarmManager).getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent().getAction()).sorted().toList();
        assertEquals(Arrays.asList("CALL_ALARM", "GENERAL_ALARM"), actions);
        screen.finish();
    }

    @Test
    public void generalAlarmNotifiesWithItsName() {
        Intent intent = new Intent(app, AlarmReceiver.class).setAction("GENERAL_ALARM").putExtra("ALARM_TITLE", "혈압약");
        // The receiver is called directly, and the first notification's title extra must be the
        // ALARM_TITLE given.
        new AlarmReceiver().onReceive(app, intent);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("혈압약", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    /** A CALL_ALARM's incoming call reaches ConnectionService, which opens AlarmScreen; returns its connection. */
    private Connection ringCall(AlarmScreen[] screen) {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).setAction("CALL_ALARM"));
        // Nothing reaches the app's ConnectionService until the telecom shadow allows the last
        // incoming call.
        Connection call = AppRunner.allowIncomingCall(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmScreen.class.getName(), started.getComponent().getClassName());
        // The screen is handed back through the one-element array because the method already
        // returns the connection.
        screen[0] = Robolectric.buildActivity(AlarmScreen.class, started).setup().get();
        return call;
    }

    @Test
    public void callAlarmIsAnsweredOrDeniedOnAlarmScreen() throws Exception {
        // The device is prepared first, as AppRunner.launch does for a screen.
        Launcher.prepareDevice(AppRunner.DEVICE);
        AlarmScreen[] screen = new AlarmScreen[1];
        Connection answered = ringCall(screen);
        screen[0].findViewById(R.id.alarm_answerCall).performClick();
        AppRunner.waitFor(() -> answered.getState() == Connection.STATE_DISCONNECTED);
        // getNextStartedActivity removes the intent from the queue, so the check after denying
        // sees only what came later.
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The same helper rings a second call. Denying it also disconnects, and no activity is
        // started.
        Connection denied = ringCall(screen);
        screen[0].findViewById(R.id.alarm_denyCall).performClick();
        AppRunner.waitFor(() -> denied.getState() == Connection.STATE_DISCONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void destroyedAlarmServiceIsStartedAgain() {
        // Destroying AlarmService sends a broadcast, and the non-null component shows it names its
        // receiver explicitly.
        Robolectric.buildService(AlarmService.class).create().destroy();
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertNotNull(broadcast.getComponent());
        // Delivering that broadcast to ServiceRestartReceiver by hand must start AlarmService
        // again.
        new edu.solbeto.aiml.seniorcare.services.alarmService.ServiceRestartReceiver().onReceive(app, broadcast);
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wavFileHeaderMatchesItsData() throws Exception {
        File out = File.createTempFile("voice", ".wav");
        // 3200 bytes of silent PCM data.
        byte[] pcm = new byte[3200];
        Utils.convertBytesToWav(pcm, out.getPath());
        byte[] file = Files.readAllBytes(out.toPath());
        // The WAV header fields are little-endian. Bytes 4 to 7 hold the file size minus the 8
        // bytes before them, bytes 24 to 27 the sample rate, and bytes 40 to 43 the data size.
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(file, 0, 4));
        assertEquals(file.length - 8, header.getInt(4));
        assertEquals(16000, header.getInt(24));
        assertEquals(pcm.length, header.getInt(40));
    }
}
