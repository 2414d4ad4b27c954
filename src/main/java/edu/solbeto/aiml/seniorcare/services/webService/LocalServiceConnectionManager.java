/*
 * Wraps starting and binding WebManagerService for a caller, tracking whether a bind is
 * outstanding and whether the connection is live, and forwarding connect and disconnect events to
 * one optional listener. bindService should be paired with unbindService on the same manager. The
 * single final ServiceConnection field means the same object is handed to both the bind and the
 * unbind call.
 */
package edu.solbeto.aiml.seniorcare.services.webService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class LocalServiceConnectionManager {
    private static final String TAG = "LocalServiceConnectionManager";
    /**
     * True only between onServiceConnected and a disconnect or unbind.
     */
    private boolean isBound = false;
    private boolean isBindRequested = false; // bindService 를 불렀고 아직 unbindService 하지 않음
    private WebManagerService webManagerService;
    private ServiceConnectionListener listener;

    public interface ServiceConnectionListener {
        void onServiceConnected();
        void onServiceDisconnected();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because WebManagerService returns its own LocalBinder from
            // onBind in this process.
            WebManagerService.LocalBinder binder = (WebManagerService.LocalBinder) service;
            webManagerService = binder.getService();
            isBound = true;
            Log.i(TAG, "onServiceConnected");

            if (listener != null) {
                listener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // webManagerService is left set, so getWebManagerService can still return the old
            // instance while isBound is false.
            isBound = false;
            Log.d(TAG, "onServiceDisconnected");

            if (listener != null) {
                listener.onServiceDisconnected();
            }
        }
    };

    public void bindService(Context context) {
        Intent serviceIntent = new Intent(context, WebManagerService.class);
        // Starting the service before binding keeps it running after unbind, because a started
        // service is not destroyed when its last client leaves.
        context.startService(serviceIntent);
        // The binder arrives later through serviceConnection; BIND_AUTO_CREATE creates the service
        // if it is not running.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isBindRequested = true;
    }

    public void unbindService(Context context) {
        if (isBindRequested) { // 연결 콜백이 오기 전이라도 바인딩은 풀어야 함
            context.unbindService(serviceConnection);
            isBindRequested = false;
            isBound = false;
        }
    }

    public boolean isBound() {
        return isBound;
    }

    public WebManagerService getWebManagerService() {
        // Null until the first onServiceConnected callback.
        return webManagerService;
    }

    public void setServiceConnectionListener(ServiceConnectionListener listener) {
        this.listener = listener;
    }
}
