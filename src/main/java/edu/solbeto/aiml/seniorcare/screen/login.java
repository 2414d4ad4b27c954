/*
 * Turns a typed name into a server registration for this device and, once the server confirms it,
 * moves on to the chat screen. The activity binds to the web manager service, and the button sends
 * "register#" plus the name through it. Replies come back as EventBus events on a background
 * thread. A "register" reply containing "OK" triggers a delayed "search#" request with the
 * device's Android id. The "search" reply is passed to Utils.checkUserInfo and a success dialog is
 * shown; any other register reply shows a failure dialog.
 */
package edu.solbeto.aiml.seniorcare.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import edu.solbeto.aiml.seniorcare.R;
import edu.solbeto.aiml.seniorcare.functions.Utils;
import edu.solbeto.aiml.seniorcare.screen.chat.chat;
import edu.solbeto.aiml.seniorcare.services.webService.LocalServiceConnectionManager;
import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class login extends AppCompatActivity {

    private Button login_button;
    private EditText login_name;
    private ProgressBar login_progress;
    /**
     * Created along with the activity, so the listener can be attached in onCreate before binding
     * starts.
     */
    private final LocalServiceConnectionManager serviceConnectionManager = new LocalServiceConnectionManager();
    /**
     * Bound to the main looper, so event handlers running on background threads can post dialog
     * and view work to the UI thread.
     */
    private Handler login_handler;
    private WebManagerService webManagerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        serviceConnectionManager.setServiceConnectionListener(new LocalServiceConnectionManager.ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                // Until this callback runs the field is null, and the click handler does nothing;
                // the click handler and onMessageEvent both call sendMessage on it.
                webManagerService = serviceConnectionManager.getWebManagerService();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // Binding starts only after the listener is set, so the connected callback is registered
        // before it can fire.
        serviceConnectionManager.bindService(this);

        login_handler = new Handler(Looper.getMainLooper());
        login_button = findViewById(R.id.login_button);
        login_name = findViewById(R.id.login_name);
        login_progress = findViewById(R.id.login_pbar);

        login_button.setOnClickListener(view -> {
            // The name is sent exactly as typed; no trimming or empty check is done here.
            String userName = login_name.getText().toString();
            if (webManagerService == null) return; // 서비스에 아직 연결되지 않음
            webManagerService.sendMessage("register#" + userName);
            login_handler.post(() -> runOnUiThread(() -> {
                // The progress bar stays visible until the failure dialog is confirmed or the
                // activity finishes.
                login_progress.setVisibility(View.VISIBLE);
            }));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means replies are delivered only
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceConnectionManager.unbindService(this);
    }

    /**
     * ASYNC delivery runs this off the main thread, which is why every UI step below goes through
     * login_handler.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(WebManagerService.MessageEvent event) {
        String message = event.message;
        // Matching uses substrings, so a "register" reply without "OK" anywhere in it counts as a
        // failure.
        if (message.contains("register")) {
            if (message.contains("OK")) {
                // The search request follows the confirmation after 500 ms and is keyed by the
                // device's Android id, not by the typed name.
                login_handler.postDelayed(() -> {
                    webManagerService.sendMessage("search#" + Utils.getAndroidId(this));
                }, 500);
            } else {
                login_handler.post(this::showFailedDialog);
            }
        }
        // This check is independent of the register branch, so a message containing both words
        // runs both branches.
        if (message.contains("search")) {
            // Only the part between the first and second '#' is used; for example, "search#abc#x"
            // passes "abc".
            Utils.checkUserInfo(this, message.split("#")[1]);
            login_handler.post(this::showSuccessDialog);
        }
    }

    private void showSuccessDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("등록 성공")
                .setContentText(login_name.getText().toString() +"님 환영합니다!")
                .setConfirmText("확인")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        Intent intent = new Intent(login.this, chat.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so Back from
                        // chat does not return here.
                        finish();
                    }
                })
                .show();
    }

    private void showFailedDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("사용자 정보 등록 실패")
                .setContentText("사용자 정보가 중복되었거나\n서버와 연결이 원활하지 않습니다\n잠시후 다시 시도해 주세요")
                .setConfirmText("확인")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        runOnUiThread(() -> {
                            // Hiding the progress bar lets the user edit the name and press the
                            // button again.
                            login_progress.setVisibility(View.INVISIBLE);
                        });

                    }
                })
                .show();
    }

}
