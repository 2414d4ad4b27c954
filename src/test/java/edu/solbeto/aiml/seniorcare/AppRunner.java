package edu.solbeto.aiml.seniorcare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

import host.Launcher;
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

    /**
     * Starts the screen as Android does: WebManagerService, which the screen binds, gets its binder
     * handed to bindService and is created only after the screen's onCreate/onStart/onResume.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, String androidId) {
        Application app = Launcher.prepareDevice(androidId);
        ServiceController<WebManagerService> service = Robolectric.buildService(WebManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebManagerService.class), service.get().onBind(null));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        service.create();
        return controller;
    }

    /** Telecom's part: lets the last incoming call reach the app's ConnectionService and returns its connection. */
    public static Connection allowIncomingCall(Context context) {
        ShadowTelecomManager telecom = shadowOf((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE));
        return telecom.allowIncomingCall(telecom.getLastIncomingCall());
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
