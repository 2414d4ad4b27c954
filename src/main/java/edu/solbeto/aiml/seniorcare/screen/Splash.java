/*
 * Startup screen that gets permissions, registers a self-managed phone account and waits for the
 * web service connection. It then looks up the user and moves on to chat or login. onCreate
 * requests the three permissions and binds WebManagerService through
 * LocalServiceConnectionManager. onStart registers on EventBus and starts a one-second poll that
 * posts a "Welcome" MessageEvent once the service reports a connection. onMessageEvent reacts to
 * that event and to server replies: "Welcome" updates the status text and schedules a "search#"
 * request, a "version" reply may offer an update, and a "search" reply leads to the welcome or
 * registration dialog. All delayed steps go through splash_handler, so a "search" reply can cancel
 * them in one call.
 */
package edu.solbeto.aiml.seniorcare.screen;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import edu.solbeto.aiml.seniorcare.R;
import edu.solbeto.aiml.seniorcare.data.UserInfo;
import edu.solbeto.aiml.seniorcare.functions.Utils;
import edu.solbeto.aiml.seniorcare.screen.chat.chat;
import edu.solbeto.aiml.seniorcare.services.phoneCall.ConnectionService;
import edu.solbeto.aiml.seniorcare.services.webService.LocalServiceConnectionManager;
import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Splash extends AppCompatActivity {

    private static final int REQUEST_MULTIPLE_PERMISSIONS = 101;
    private TextView splash_textView;
    /**
     * Its listener fills webManagerService, and the poll reads that field only after isBound
     * returns true.
     */
    private final LocalServiceConnectionManager serviceConnectionManager = new LocalServiceConnectionManager();
    private WebManagerService webManagerService;
    /**
     * Bound to the main looper, so its delayed tasks run on the UI thread even when they are
     * posted from the async event handler.
     */
    private Handler splash_handler;
    private boolean searchReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splash_textView = findViewById(R.id.splash_status_text);
        splash_handler = new Handler(Looper.getMainLooper());

        // The phone account is registered here only if all permissions are already granted;
        // otherwise onRequestPermissionsResult does it after the user answers.
        requestAppPermissions();

        serviceConnectionManager.setServiceConnectionListener(new LocalServiceConnectionManager.ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                // 서비스 연결 후 작업 실행
                webManagerService = serviceConnectionManager.getWebManagerService();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });

        // The binding is undone in onDestroy.
        serviceConnectionManager.bindService(this);

    }

    /**
     * Builds a handle that ties a fixed account id to the app's ConnectionService and registers it
     * as self-managed. If the system then reports the account as disabled, it opens the
     * phone-account settings.
     */
    public void registerPhoneAccount(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(TELECOM_SERVICE);

        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
                new ComponentName(context, ConnectionService.class),
                "com.example.myapp.MY_ACCOUNT_ID");

        PhoneAccount phoneAccount = PhoneAccount.builder(phoneAccountHandle, "My Custom Phone Account")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build();

        telecomManager.registerPhoneAccount(phoneAccount);

        // 전화 계정이 활성화되었는지 확인 후, 비활성화된 경우 사용자에게 활성화 요청
        if (telecomManager != null && telecomManager.getPhoneAccount(phoneAccountHandle) != null
                && !telecomManager.getPhoneAccount(phoneAccountHandle).isEnabled()) {
            // Reached only when the account exists and isEnabled returns false.
            promptUserToEnablePhoneAccount(context, phoneAccountHandle);
        }
    }

    // 전화 계정 활성화 요청 인텐트만 사용
    private void promptUserToEnablePhoneAccount(Context context, PhoneAccountHandle phoneAccountHandle) {
        Intent intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
        // NEW_TASK lets the method start the settings screen from any Context passed in, not only
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Toast.makeText(context, "Please enable the phone account in the settings.", Toast.LENGTH_LONG).show();
    }

    private void requestAppPermissions() {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.READ_PHONE_NUMBERS
        };
        // If any single permission is missing, all three are requested again together.
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_MULTIPLE_PERMISSIONS);
        } else {
            registerPhoneAccount(this);
        }
    }

    private boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with bindService in onCreate.
        serviceConnectionManager.unbindService(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so events arrive only while the screen is
        // visible. onStop also drops the pending steps, and each onStart restarts the connection
        // poll, which takes them again from the start.
        EventBus.getDefault().register(this);

        checkServerConnection();

    }

    @Override
    protected void onStop() {
        super.onStop();

       EventBus.getDefault().unregister(this);
       splash_handler.removeCallbacksAndMessages(null);
    }

    /**
     * ASYNC delivery runs this off the main thread, so text and dialog changes go through
     * runOnUiThread or splash_handler.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(WebManagerService.MessageEvent event) {
       String message = event.message;


       // The branches test with contains, not equality, so one message can match more than one of
       // them.
       if(message.contains("Welcome")) {

           // 서버 접속 확인
           runOnUiThread(() -> splash_textView.setText(R.string.splash_connected));

           // The status text moves to the information-fetching message one second later, unless a
           // "search" reply cancels it first.
           splash_handler.postDelayed(new Runnable() {
               @Override
               public void run() {

                   runOnUiThread(() -> splash_textView.setText(R.string.splash_getInformation));
               }
           }, 1000);

           // The search request goes out two seconds after the Welcome event.
           checkSearch();
        }

       if(message.contains("version")) { // 버전 갱신
           // Expects "version#<value>"; data[1] exists only if the message contains a '#'.
           String[] data = message.split("#");

           if(data[1].contains("ERROR")){
               runOnUiThread(() -> new SweetAlertDialog(Splash.this, SweetAlertDialog.ERROR_TYPE)
                       .setTitleText("에러!")
                       .setContentText("버전 정보를 불러오지 못했어요.")
                       .setConfirmText("확인")
                       .setConfirmClickListener(SweetAlertDialog::dismissWithAnimation)
                       .show());
           }else{
               // Any mismatch with the app's own version string, older or newer, prompts an
               // update, and confirming starts Utils.downloadAndInstallApk.
               if(!data[1].contentEquals(Utils.getVERSION())) {
                   runOnUiThread(() -> new SweetAlertDialog(Splash.this, SweetAlertDialog.NORMAL_TYPE)
                           .setTitleText("새 버전 확인")
                           .setContentText("새로운 버전이 있어요. 업데이트를 진행합니다.")
                           .setConfirmText("확인")
                           .setConfirmClickListener(sweetAlertDialog -> {
                               sweetAlertDialog.dismissWithAnimation();
                               Utils.downloadAndInstallApk(Splash.this);
                           })
                           .show());
               }
           }
       }

       // Expects "search#<payload>", where the payload is either an error containing
       // "error_no_user" or user data passed to Utils.checkUserInfo.
       if(message.contains("search")) { // 개인 정보 조회
           searchReceived=true;

           // Clears every pending task on splash_handler, including the delayed status text, an
           // unsent search request and a pending connection check.
           splash_handler.removeCallbacksAndMessages(null);

           String[] data = message.split("#");
           // An unknown user goes to the registration dialog and from there to login.
           if(data[1].contains("error_no_user")){
               runOnUiThread(() -> showUserRegistrationDialog());
           }else{
                Utils.checkUserInfo(this,data[1]);

               // The username is read from UserInfo.userInfo 1.5 seconds after Utils.checkUserInfo
               // receives the payload.
               splash_handler.postDelayed(new Runnable() {
                   @Override
                   public void run() {

                       showUserWelcomeDialog(UserInfo.userInfo.getUsername());
                   }
               }, 1500);
           }

       }

   }

   private void checkSearch(){
       // The request carries this device's Android ID and is sent through webManagerService when
       // the two seconds are up.
       splash_handler.postDelayed(() -> webManagerService.sendMessage("search#"+Utils.getAndroidId(Splash.this)), 2000);
   }

    // 접속 확인 함수
    private void checkServerConnection() {
        // Each check runs one second after it is scheduled. While the service is bound but not
        // connected, a check schedules the next one; if isBound is false, nothing more is
        // scheduled.
        splash_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("ServerChecking", "Checking server connection");
                if (serviceConnectionManager.isBound()) {
                    if (webManagerService.isConnected()) { // 서비스와 연결된 후에만 확인
                        // Posting "Welcome" to EventBus routes it back to this activity's own
                        // onMessageEvent, the same path a server message would take.
                        EventBus.getDefault().post(new WebManagerService.MessageEvent("Welcome")); // 이벤트 처리
                        splash_handler.removeCallbacks(this); // 연결되면 반복 중지
                    } else {
                        checkServerConnection(); // 연결되지 않았다면 반복
                    }
                }
            }
        }, 1000); // 1초마다 체크
    }

    private void showUserWelcomeDialog(String userName) {
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("환영합니다!")
                .setContentText(userName + " 님 어서오세요!")
                .setConfirmText("확인")
                .setConfirmClickListener(sDialog -> {
                    sDialog.dismissWithAnimation();

                    // finish removes the splash screen, so pressing Back from chat does not return
                    // here.
                    Intent intent = new Intent(this, chat.class);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    // 잘못된 계정일시 중지 알림 팝업창
    private void showUserRegistrationDialog() { // 사용자 정보 조회 실패
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("사용자 정보 조회 실패")
                .setContentText("사용자 정보 등록이 필요합니다")
                .setConfirmText("확인")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() { // 버튼 클릭 시 처리
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();

                        // Same pattern as the welcome dialog: start login, then finish the splash
                        // screen.
                        Intent intent = new Intent(Splash.this, login.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults, as when the request is interrupted, is ignored, so nothing is
        // registered or shown.
        if (requestCode == REQUEST_MULTIPLE_PERMISSIONS && grantResults.length > 0) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // Registration needs every one of the three permissions.
            if (allGranted) {
                registerPhoneAccount(this);
            } else {
                // If a rationale is still allowed for some permission, only a toast is shown. If
                // none allows it, as after "don't ask again", the app settings page opens instead.
                if (shouldShowRequestPermissionRationale(this, permissions)) {
                    Toast.makeText(this, "All permissions are required to use this app.", Toast.LENGTH_LONG).show();
                } else {
                    showSettingsAlert();
                }
            }
        }
    }

    /**
     * Returns true as soon as any one permission, checked against this activity, still allows a
     * rationale.
     */
    private boolean shouldShowRequestPermissionRationale(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    private void showSettingsAlert() {
        Toast.makeText(this, "You need to allow access to permissions in Settings", Toast.LENGTH_LONG).show();
        // Opens this app's own details page, found by a package URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
