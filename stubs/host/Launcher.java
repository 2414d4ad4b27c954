/*
 * The start: Robolectric is this app's host here (no device). Launches Splash as Android would and
 * does only the system's part: grants the permissions, hands WebManagerService's binder to
 * bindService and creates the service once Splash is set up, builds each activity the app starts and
 * keeps the top one shown, delivers started services and fired alarms, and runs the main looper.
 * Steps come from a file and act as the user: type <id> <text>, click <id>, confirm, popup <title>,
 * drawer <menu id>, time <hh:mm>, alarm, wait <seconds>. After each step it prints the top
 * activity, its texts, the dialog, the notifications and new downloads.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.navigation.NavigationView;

import edu.solbeto.aiml.seniorcare.screen.Splash;
import edu.solbeto.aiml.seniorcare.services.alarmService.AlarmReceiver;
import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private Application app;
    private Activity top;
    private ActivityController<? extends Activity> shown;
    private int downloads;

    public static void main(String[] args) {
        System.setProperty("launcher.steps", args[0]);
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS, Manifest.permission.READ_PHONE_NUMBERS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("launcher.device", "device-1"));
        // bindService (BIND_AUTO_CREATE) creates the service on the main looper after the activity is set up.
        ServiceController<WebManagerService> web = Robolectric.buildService(WebManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebManagerService.class), web.get().onBind(null));
        shown = Robolectric.buildActivity(Splash.class).setup();
        top = shown.get();
        web.create();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("launcher.steps")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line.trim().split(" ", 3));
            settle(1);
            report();
        }
    }

    private void step(String[] step) throws Exception {
        switch (step[0]) {
            case "type" -> ((EditText) find(step[1])).setText(step[2]);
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
                Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
                new AlarmReceiver().onReceive(app, fired);
            }
            case "wait" -> settle(Double.parseDouble(step[1]));
            default -> System.out.println("unknown step " + step[0]);
        }
    }

    /** Runs the main looper for the given seconds, starting the screens and services the app starts. */
    private void settle(double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started == null) started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                shown.pause().stop();
                shown = Robolectric.buildActivity(screen, started).setup();
                top = shown.get();
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.getComponent() != null && !service.getComponent().getClassName().endsWith("WebManagerService")) {
                    Class<? extends android.app.Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class);
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                }
            }
        }
    }

    private void report() {
        System.out.println("  screen: " + top.getClass().getSimpleName());
        StringBuilder texts = new StringBuilder();
        collect(top.getWindow().getDecorView(), texts);
        System.out.println("  texts: " + texts);
        SweetAlertDialog dialog = dialog();
        if (dialog != null) System.out.println("  dialog: " + dialog.getTitleText() + " / " + dialog.getContentText());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getAllNotifications().forEach(n -> System.out.println("  notification: " + n.extras.getString("android.title")));
        ShadowDownloadManager downloadManager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (; downloads < downloadManager.getRequestCount(); downloads++) {
            var request = shadowOf(downloadManager.getRequest(downloads));
            System.out.println("  download: " + request.getUri() + " -> " + request.getDestination());
        }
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
