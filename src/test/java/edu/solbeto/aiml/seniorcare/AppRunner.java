package edu.solbeto.aiml.seniorcare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** Test helper: the stand-in server on this machine and the system's part of running the app. */
public final class AppRunner {
    public static final String DEVICE = "device-1";

    public static StandInServer startServer(String usersJson) throws Exception {
        File users = File.createTempFile("users", ".json");
        Files.writeString(users.toPath(), usersJson);
        StandInServer server = new StandInServer(users.getPath(), null);
        server.start();
        return server;
    }

    /** Grants the permissions, sets the android id and hands WebManagerService's binder to bindService. */
    public static Application prepareDevice() {
        return prepareDevice(DEVICE);
    }

    public static Application prepareDevice(String androidId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.READ_PHONE_NUMBERS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        WebManagerService service = Robolectric.setupService(WebManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebManagerService.class), service.onBind(null));
        return app;
    }

    /** Runs the main looper, its clock going on, until the condition holds (at most 15 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }
}
