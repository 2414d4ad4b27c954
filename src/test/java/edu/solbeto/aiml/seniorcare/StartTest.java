package edu.solbeto.aiml.seniorcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import edu.solbeto.aiml.seniorcare.screen.Splash;
import edu.solbeto.aiml.seniorcare.screen.chat.chat;
import edu.solbeto.aiml.seniorcare.screen.login;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRunner.startServer("[{\"phone_id\":\"" + AppRunner.DEVICE + "\",\"username\":\"김영희\",\"usersex\":\"여\",\"userage\":80,"
                + "\"user_diseases\":[],\"casual_alarm\":[\"09:00\"],\"medication_alarm\":[],\"injection_alarm\":[],\"user_healthissues\":\"\"}]");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static SweetAlertDialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    @Test
    public void knownUserIsWelcomedAndOpensChat() throws Exception {
        Application app = AppRunner.prepareDevice();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AppRunner.waitFor(() -> showingDialog() != null);
        SweetAlertDialog dialog = showingDialog();
        assertTrue(dialog.getContentText(), dialog.getContentText().contains("김영희"));
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        AppRunner.waitFor(() -> true);
        assertEquals(chat.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
