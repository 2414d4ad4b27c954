/*
 * Tests of starting the app against a server holding two known users. They cover a known user
 * being welcomed and taken to chat, a different server version offering an update whose APK is
 * downloaded and opened for install, a message sent before the socket opens still going out, a
 * splash closed early getting no search answer, and an unknown device registering through login.
 * Screens a test opens go through open and are ended in closeScreens. The Events subscriber
 * records what EventBus carries for the tests that register it.
 */
package edu.solbeto.aiml.seniorcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import edu.solbeto.aiml.seniorcare.data.UserInfo;
import edu.solbeto.aiml.seniorcare.functions.Utils;
import edu.solbeto.aiml.seniorcare.screen.Splash;
import edu.solbeto.aiml.seniorcare.screen.chat.chat;
import edu.solbeto.aiml.seniorcare.screen.login;
import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static StandInServer server;
    /** A known user of its own: no service left by another test (device-1, device-3) asks for it when it reconnects. */
    private static final String ALONE = "device-5";

    /**
     * AppRunner.DEVICE has one casual alarm at 09:00 and ALONE has none. device-2 is not listed,
     * so it counts as a new user.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRunner.startServer("[{\"phone_id\":\"" + AppRunner.DEVICE + "\",\"username\":\"김영희\",\"usersex\":\"여\",\"userage\":80,"
                + "\"user_diseases\":[],\"casual_alarm\":[\"09:00\"],\"medication_alarm\":[],\"injection_alarm\":[],\"user_healthissues\":\"\"},"
                + "{\"phone_id\":\"" + ALONE + "\",\"username\":\"이순자\",\"usersex\":\"여\",\"userage\":78,\"user_diseases\":[],\"casual_alarm\":[],"
                + "\"medication_alarm\":[],\"injection_alarm\":[],\"user_healthissues\":\"\"}]");
    }

    /** The screens a test opened. Android stops and destroys them; so does the test when it ends, so none of them answers the next test's server. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Every screen opened through here is ended after the test.
     */
    private <T extends Activity> T open(ActivityController<T> screen) {
        screens.add(screen);
        return screen.get();
    }

    /** What EventBus carried while the test ran: the server's messages and the app's own events. */
    public static class Events {
        /**
         * EventBus delivers on the posting thread, which need not be the test's thread, so the
         * list can be read while it is being added to.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onMessageEvent(WebManagerService.MessageEvent event) {
            messages.add(event.message);
        }
    }

    private final Events events = new Events();

    @After
    public void closeScreens() {
        // Events is registered only by the two tests that need it, so it is unregistered only when
        // registered.
        screens.forEach(screen -> screen.pause().stop().destroy());
        if (EventBus.getDefault().isRegistered(events)) EventBus.getDefault().unregister(events);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static SweetAlertDialog waitForDialog(String title) throws InterruptedException {
        // Waits until a showing dialog has that title, then returns it.
        AppRunner.waitFor(() -> dialogTitled(title) != null);
        return dialogTitled(title);
    }

    private static SweetAlertDialog dialogTitled(String title) {
        // Every dialog shown so far is searched, not just the latest, and only those still showing
        // count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog && dialog.isShowing() && title.equals(((SweetAlertDialog) dialog).getTitleText())) {
                return (SweetAlertDialog) dialog;
            }
        }
        return null;
    }

    /** The app's own screen that the activity started last (the system's settings screens aside). */
    private static String startedScreen(android.app.Activity activity) {
        String screen = null;
        // Drains the whole queue, so a later call sees only activities started afterwards. Intents
        // with no component are passed over.
        for (android.content.Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) screen = intent.getComponent().getClassName();
        }
        return screen;
    }

    private static SweetAlertDialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not a SweetAlertDialog or has been dismissed.
        return dialog instanceof SweetAlertDialog && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    @Test
    public void knownUserIsWelcomedAndOpensChat() throws Exception {
        Splash splash = open(AppRunner.launch(Splash.class, AppRunner.DEVICE));
        // The welcome dialog must contain the user's name from the server's list, and confirming
        // it starts chat.
        AppRunner.waitFor(() -> showingDialog() != null);
        SweetAlertDialog dialog = showingDialog();
        assertTrue(dialog.getContentText(), dialog.getContentText().contains("김영희"));
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // With a condition that is already true, waitFor just runs the main looper once, so the
        // posted start takes effect.
        AppRunner.waitFor(() -> true);
        assertEquals(chat.class.getName(), startedScreen(splash));
    }

    @Test
    public void otherServerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
        // stub.version is set only while the splash launches and its update dialog is confirmed.
        // The finally block clears it so later tests see none.
        System.setProperty("stub.version", "0.2.0");
        Splash splash;
        try {
            splash = open(AppRunner.launch(Splash.class, AppRunner.DEVICE));
            waitForDialog("새 버전 확인").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        } finally {
            System.clearProperty("stub.version");
        }
        ShadowDownloadManager downloads = shadowOf((DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE));
        // Confirming queues exactly one download, for the server's APK path.
        assertEquals(1, downloads.getRequestCount());
        assertEquals("http://127.0.0.1:58971/downloads/seniorcare/seniorcare.apk", shadowOf(downloads.getRequest(0)).getUri().toString());

        // The test writes the downloaded file itself at the request's destination, because the
        // shadow DownloadManager fetches nothing.
        File apk = new File(shadowOf(downloads.getRequest(0)).getDestination().getPath());
        apk.getParentFile().mkdirs();
        // Utils keeps the path of the storage of the first test that loaded it; on a device there is one storage.
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().getParentFile().toPath());
        Files.write(apk.toPath(), new byte[]{1});
        // The completion broadcast makes the app open the file. The last ACTION_VIEW started must
        // carry the APK MIME type.
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppRunner.waitFor(() -> true);
        Intent install = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) install = intent;
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void messageSentBeforeTheSocketOpensGoesOutOnceItOpens() throws Exception {
        Launcher.prepareDevice(ALONE);
        EventBus.getDefault().register(events);
        WebManagerService service = Robolectric.buildService(WebManagerService.class).create().get();
        // The search is sent as soon as the service is created, before its socket can be open. A
        // reply naming the user shows the queued message went out.
        service.sendMessage("search#" + ALONE);
        AppRunner.waitFor(() -> events.messages.stream().anyMatch(message -> message.startsWith("search#") && message.contains("이순자")));
        // Destroyed by hand, because closeScreens ends only screens.
        service.onDestroy();
    }

    @Test
    public void splashClosedBeforeItsSearchSendsNothing() throws Exception {
        EventBus.getDefault().register(events);
        ActivityController<Splash> splash = AppRunner.launch(Splash.class, ALONE);
        // Welcome arrives before the splash is closed, so the connection is open. Afterwards 3 s
        // of looper time and 1 s of real time pass with no search answer naming the user.
        AppRunner.waitFor(() -> events.messages.contains("Welcome"));
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(1000);
        assertTrue(events.messages.toString(), events.messages.stream().noneMatch(message -> message.startsWith("search#") && message.contains("이순자")));
    }

    @Test
    public void newUserRegistersThroughLogin() throws Exception {
        // device-2 is not in the server's list, so confirming the dialog leads to login.
        Splash splash = open(AppRunner.launch(Splash.class, "device-2"));
        AppRunner.waitFor(() -> showingDialog() != null);
        showingDialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        AppRunner.waitFor(() -> true);
        assertEquals(login.class.getName(), startedScreen(splash));

        // Robolectric does not run started activities, so login is built here directly.
        login screen = open(Robolectric.buildActivity(login.class).setup());
        AppRunner.waitFor(() -> true);
        ((EditText) screen.findViewById(R.id.login_name)).setText("박철수");
        screen.findViewById(R.id.login_button).performClick();
        // Registering shows the success dialog, sets the global UserInfo and saves the same JSON
        // to preferences.
        waitForDialog("등록 성공");
        assertEquals("박철수", UserInfo.userInfo.getUsername());
        assertEquals(UserInfo.userInfo.toJson().toString(), Utils.loadUserInfoFromPreferences(screen).toJson().toString());

        // Registering the same device again ends in the failure dialog. Once it is confirmed, the
        // progress bar must be hidden again.
        screen.findViewById(R.id.login_button).performClick();
        waitForDialog("사용자 정보 등록 실패").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        AppRunner.waitFor(() -> screen.findViewById(R.id.login_pbar).getVisibility() == View.INVISIBLE);
    }
}
