/*
 * Keeps one WebSocket open to the server for this device, whose ID comes from Utils.getAndroidId
 * and forms the URL path, and passes every text message received to EventBus as a MessageEvent. A
 * dedicated handler thread, started in onCreate before the first connect, runs delayed reconnects
 * and resends. When the socket closes, a new client is built after reconnectDelay, which grows by
 * 3 s per attempt up to 30 s and resets on a successful open. A reopened connection announces the
 * device again with a search message. Callers in this package reach the instance through
 * LocalBinder.
 */
package edu.solbeto.aiml.seniorcare.services.webService;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import edu.solbeto.aiml.seniorcare.functions.Utils;

import java.net.URI;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebManagerService extends Service {
    private static final String CHANNEL_ID ="WebManagerService";
    private final String TAG = "WebManagerService";
    private HandlerThread handlerThread;
    private Handler handler;
    private WebSocketClient client;
    private static final int MAX_RECONNECT_DELAY = 30000;
    /**
     * The first reconnect waits 3000 ms; each later one waits 3000 ms longer until
     * MAX_RECONNECT_DELAY caps it.
     */
    private int reconnectDelay = 3000;
    private boolean isConnected = false;
    /**
     * Set by each scheduled reconnect and cleared after onOpen sends the search message, so the
     * first connect from onCreate sends nothing.
     */
    private boolean isReconnected = false;
    private final IBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can fetch the service through the
         * binder.
         */
        WebManagerService getService() {
            return WebManagerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // The handler must exist before connectWebSocket, because onClose and failed sends post
        // onto it.
        handler = new Handler(handlerThread.getLooper());
        connectWebSocket();
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (client != null) {
            client.close(CloseFrame.NORMAL, "Service Destroyed");
        }
        if (handler != null) {
            // Drops any pending reconnect or resend before the thread stops.
            handler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    public void sendMessage(String msg) {
        // The logged size is the length minus 10; a 110-character message logs 100.
        Log.d("CHAT_BUS","Audio_Recorded Send to Server size is : " + (msg.length()-10));
        Log.d("CHAT_BUS", msg);
        try {
            // A send before the socket opens throws, and the catch below queues a retry on the
            // handler thread.
            if(client == null) connectWebSocket();
            client.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // 소켓은 비동기로 연결되고 끊긴 소켓은 scheduleReconnect 가 다시 연결하므로, 잠시 뒤 다시 보냄
            handler.postDelayed(() -> sendMessage(msg), reconnectDelay);
        }

    }

    public boolean isConnected() {
        return isConnected;
    }

    private WebSocketClient connectWebSocket() {
        try {
            String id = Utils.getAndroidId(this);
            // Port 8845 and the /ws/ path are fixed, and the device ID makes each device's URL
            // distinct.
            URI uri = new URI("ws://" + Utils.SERVER_HOST + ":8845/ws/" + id);
            client = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakeData) {
                    reconnectDelay = 3000;
                    isConnected = true;
                    try {
                        // Both socket buffers are raised to 16 MiB; a failure is ignored and
                        // leaves the defaults.
                        this.getSocket().setReceiveBufferSize(16777216);
                        this.getSocket().setSendBufferSize(16777216);
                    }
                    catch (Exception e) {
                    }

                    // 재연결된 경우 서버에 기기 ID를 다시 알림
                    if (isReconnected) {
                        String id = Utils.getAndroidId(WebManagerService.this);
                        // Going through sendMessage means a failed announce is retried like any
                        // other send.
                        sendMessage("search#"+id);
                        isReconnected = false;
                    }
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "onMessage: " + message);
                    // This is posted on the WebSocket client's own thread, so subscribers that
                    // touch the UI need a main-thread delivery mode.
                    EventBus.getDefault().post(new MessageEvent(message));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    isConnected = false;
                    Log.d(TAG, "onClose: " + reason);
                    WebManagerService.this.client.close(CloseFrame.NORMAL, null);
                    // Each close queues one new connect attempt, which builds a fresh client
                    // rather than reusing this one.
                    scheduleReconnect();
                }

                @Override
                public void onError(Exception ex) {
                    isConnected = false;
                    Log.e(TAG, "onError: " + ex.getMessage());
                    // 연결이 끊기는 에러에는 onClose 도 불려 재연결을 예약하므로 여기서는 하지 않음
                }
            };
            client.connect();
            return client;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // A failure here is only logged; this path schedules no reconnect.
            return null;
        }
    }

    private void scheduleReconnect() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isReconnected = true;
                connectWebSocket();
            }
        }, reconnectDelay);
        // The delay is raised after posting, so the attempt just queued uses the old value: 3000,
        // then 6000, 9000, and 30000 for every try once the cap is reached.
        reconnectDelay = Math.min(reconnectDelay + 3000, MAX_RECONNECT_DELAY);
    }

    public static class MessageEvent {
        public final String message;

        public MessageEvent(String message) {
            this.message = message;
        }
    }
}
