/*
 * The start: Robolectric is this app's host here (no device). Launches Splash as Android would and
 * does only the system's part: grants the permissions, hands WebManagerService's binder to
 * bindService and creates the service once Splash is set up, builds each activity the app starts and
 * keeps the top one shown, runs one instance of each started service (a further start only calls
 * onStartCommand) and stops one when told, fires alarms, hands incoming calls to the app's
 * ConnectionService, plays the microphone from a WAV file, has a default ringtone, does each download
 * the app asks for (then broadcasts its end), and runs the main looper (which delivers the
 * broadcasts). Steps come from a file and act as the user:
 * type <id> [text], click <id>, confirm, popup <title>, drawer <menu id>, time <hh:mm>, alarm,
 * mic <wav file>, stop <service>, wait <seconds>. After each step it prints the top activity, its
 * texts, the dialog, the notifications, the services started, the alarms set, the incoming calls,
 * new downloads, the installers opened and the sound played.
 * Run: see README.md.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.navigation.NavigationView;

import edu.solbeto.aiml.seniorcare.screen.Splash;
import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private Application app;
    private Activity top;
    private ActivityController<? extends Activity> shown;
    /** The running services by class name, one instance each. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<String> servicesStarted = new ArrayList<>();
    private final Set<ServiceConnection> bindings = new HashSet<>();
    private final List<Connection> calls = new ArrayList<>();
    private final AtomicLong played = new AtomicLong();
    private volatile AudioFormat playedFormat;
    private int starts;
    private int downloads;
    private final List<Intent> installs = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("launcher.steps", args[0]);
        var result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = prepareDevice(System.getProperty("launcher.device", "device-1"));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playedFormat = format;
            played.addAndGet(data.length);
        });
        // bindService (BIND_AUTO_CREATE) creates the service on the main looper after the activity is set up.
        ServiceController<WebManagerService> web = Robolectric.buildService(WebManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebManagerService.class), web.get().onBind(null));
        shown = Robolectric.buildActivity(Splash.class).setup();
        top = shown.get();
        services.put(WebManagerService.class.getName(), web.create());
        servicesStarted.add("WebManagerService created");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("launcher.steps")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line.trim().split(" ", 3));
            settle(1);
            report();
        }
    }

    /** The system's part of the device: the app's permissions granted, its android id, a default ringtone and one external storage. */
    public static Application prepareDevice(String androidId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS, Manifest.permission.READ_PHONE_NUMBERS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // One external storage, as on a device: Robolectric keeps its public folders apart from it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        return app;
    }

    private void step(String[] step) throws Exception {
        switch (step[0]) {
            case "type" -> ((EditText) find(step[1])).setText(step.length > 2 ? step[2] : "");
            case "click" -> find(step[1]).performClick();
            case "confirm" -> dialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
            case "popup" -> {
                var menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().equals(step[1])) {
                        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                    }
                }
            }
            case "drawer" -> ((NavigationView) top.findViewById(id("chat_nav_view"))).getMenu().performIdentifierAction(id(step[1]), 0);
            case "time" -> {
                TimePicker picker = ShadowDialog.getLatestDialog().findViewById(id("alarm_time_picker"));
                picker.setHour(Integer.parseInt(step[1].split(":")[0]));
                picker.setMinute(Integer.parseInt(step[1].split(":")[1]));
            }
            case "alarm" -> {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            }
            case "mic" -> microphone(Files.readAllBytes(Paths.get(step[1])));
            case "stop" -> {
                String name = services.keySet().stream().filter(n -> ("." + n).endsWith("." + step[1])).findFirst().orElse(null);
                if (name == null) {
                    System.out.println("  not running: " + step[1]);
                } else {
                    services.remove(name).destroy();
                    servicesStarted.add(step[1] + " destroyed");
                }
            }
            case "wait" -> settle(Double.parseDouble(step[1]));
            default -> System.out.println("unknown step " + step[0]);
        }
    }

    /** The microphone gives the WAV file's 16 kHz 16-bit mono PCM after its 44-byte header, at 32 bytes a millisecond, then silence. */
    private static void microphone(byte[] wav) {
        int[] at = {44};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.max(0, Math.min(size, wav.length - at[0]));
                System.arraycopy(wav, at[0], data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (byte) 0);
                at[0] += n;
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Runs the main looper for the given seconds, starting the screens and services the app starts and taking its incoming calls. */
    private void settle(double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started == null) started = shadowOf(app).getNextStartedActivity();
            if (started != null && "application/vnd.android.package-archive".equals(started.getType())) installs.add(started);
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                shown.pause().stop();
                shown = Robolectric.buildActivity(screen, started).setup();
                top = shown.get();
            }
            // Robolectric lists each bindService among the started services; a binding (to WebManagerService, whose binder is handed over) starts nothing.
            int bound = 0;
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                if (bindings.add(connection)) bound++;
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.getComponent() == null) continue;
                String name = service.getComponent().getClassName();
                if (name.equals(WebManagerService.class.getName()) && bound > 0) {
                    bound--;
                    continue;
                }
                String simpleName = name.substring(name.lastIndexOf('.') + 1);
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                    servicesStarted.add(simpleName + " created");
                }
                services.get(name).get().onStartCommand(service, 0, ++starts);
                servicesStarted.add(simpleName + " started");
            }
            var telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
            for (var call : telecom.getAllIncomingCalls().subList(calls.size(), telecom.getAllIncomingCalls().size())) {
                calls.add(telecom.allowIncomingCall(call));
            }
        }
    }

    private void report() {
        System.out.println("  screen: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finished)" : ""));
        StringBuilder texts = new StringBuilder();
        collect(top.getWindow().getDecorView(), texts);
        System.out.println("  texts: " + texts);
        SweetAlertDialog dialog = dialog();
        if (dialog != null) System.out.println("  dialog: " + dialog.getTitleText() + " / " + dialog.getContentText());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getAllNotifications().forEach(n -> System.out.println("  notification: " + n.extras.getString("android.title")));
        if (!servicesStarted.isEmpty()) System.out.println("  services: " + String.join(", ", servicesStarted));
        servicesStarted.clear();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        System.out.println("  alarms: " + alarms.getScheduledAlarms().size() + " set" + (next == null ? "" : ", next "
                + Instant.ofEpochMilli(next.triggerAtTime).atZone(ZoneId.of("Asia/Seoul")).toOffsetDateTime() + " " + shadowOf(next.operation).getSavedIntent().getAction()));
        for (int i = 0; i < calls.size(); i++) {
            System.out.println("  call " + (i + 1) + ": " + calls.get(i).getAddress() + " " + Connection.stateToString(calls.get(i).getState()));
        }
        ShadowDownloadManager downloadManager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (; downloads < downloadManager.getRequestCount(); downloads++) {
            var request = shadowOf(downloadManager.getRequest(downloads));
            String result;
            // DownloadManager's part: fetch the file, then broadcast the end of the download, done or failed.
            try (var in = new java.net.URL(request.getUri().toString()).openStream()) {
                result = Files.copy(in, Paths.get(request.getDestination().getPath()), java.nio.file.StandardCopyOption.REPLACE_EXISTING) + " bytes";
            } catch (java.io.IOException e) {
                result = "failed (" + e + ")";
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloads));
            System.out.println("  download: " + request.getUri() + " -> " + request.getDestination() + ", " + result);
        }
        installs.forEach(install -> System.out.println("  install: " + install.getData()));
        installs.clear();
        long bytes = played.getAndSet(0);
        if (bytes > 0) System.out.printf("  sound: %d bytes at %d Hz (%.1f s)%n", bytes, playedFormat.getSampleRate(), bytes / (double) (playedFormat.getFrameSizeInBytes() * playedFormat.getSampleRate()));
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private SweetAlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof SweetAlertDialog && shown.get(i).isShowing()) return (SweetAlertDialog) shown.get(i);
        }
        return null;
    }

    private View find(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
        return view != null ? view : top.findViewById(id(name));
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
