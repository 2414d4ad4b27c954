/*
 * Answers telecom's request for an incoming call by building a self-managed MyConnection and
 * opening AlarmScreen. Each MyConnection registers a local broadcast receiver when it is
 * constructed, so local ACTION_ANSWER_CALL and ACTION_DENY_CALL broadcasts drive onAnswer and
 * onDisconnect. Answering marks the call active, opens Splash and then queues an immediate
 * disconnect on a private handler thread. Disconnecting reports the BUSY cause, stops that thread,
 * unregisters the receiver and destroys the connection.
 */
package edu.solbeto.aiml.seniorcare.services.phoneCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import edu.solbeto.aiml.seniorcare.screen.Splash;
import edu.solbeto.aiml.seniorcare.screen.alarm.AlarmScreen;

public class ConnectionService extends android.telecom.ConnectionService {
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // The connection keeps this context for its local broadcast registration and for launching
        // Splash after answering.
        MyConnection connection = new MyConnection(getApplicationContext());
        // A self-managed call is shown by the app's own screen rather than the system in-call UI.
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAddress(Uri.parse("나의 AI 친구 엘프"), TelecomManager.PRESENTATION_ALLOWED);
        // The display name is empty, so only the address set above identifies the caller.
        connection.setCallerDisplayName("", TelecomManager.PRESENTATION_ALLOWED);

        Intent intent = new Intent(ConnectionService.this, AlarmScreen.class);
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP and CLEAR_TOP reuse
        // an AlarmScreen already in its task instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return connection;
    }

    public static class MyConnection extends Connection {
        private HandlerThread handlerThread;
        private Handler handler;
        private BroadcastReceiver answerReceiver;
        private final Context context;
        public MyConnection(Context context) {
            this.context = context;
            // The receiver is live from construction and is removed only in onDisconnect.
            registerAnswerReceiver();
        }

        private void registerAnswerReceiver() {
            answerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The context parameter here shadows the field; onAnswer and onDisconnect are
                    // the enclosing connection's methods.
                    if ("ACTION_ANSWER_CALL".equals(intent.getAction())) {
                        onAnswer();
                    }
                    if ("ACTION_DENY_CALL".equals(intent.getAction())) {
                        onDisconnect();
                    }
                }
            };
                // Local registration only receives broadcasts sent through LocalBroadcastManager
                // inside this process.
                IntentFilter filter = new IntentFilter("ACTION_ANSWER_CALL");
                filter.addAction("ACTION_DENY_CALL");
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(this.answerReceiver, filter);
            }
        @Override
        public void onAnswer() {
            super.onAnswer();
            // The call is reported as connected to telecom before Splash is brought up.
            setActive();
            // A new thread is made on each answer, and onDisconnect quits it.
            handlerThread = new HandlerThread("MyConnection");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            Intent intent = new Intent(context, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Posting instead of calling directly lets onAnswer return first; the disconnect then
            // runs on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDisconnect();
                }
            });
        }

        @Override
        public void onDisconnect() {
            super.onDisconnect();
            // BUSY is reported both for a denied call and for the automatic end after answering.
            setDisconnected(new DisconnectCause(DisconnectCause.BUSY));
            if (handler != null) {
                // The null checks cover a deny that arrives before any answer, when no thread was
                // ever created.
                handler.removeCallbacksAndMessages(null);
            }
            if (handlerThread != null) {
                handlerThread.quit();
            }
            // After this, further answer or deny broadcasts no longer reach this connection.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(answerReceiver);
            destroy();
        }
    }
}
