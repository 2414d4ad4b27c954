/*
 * Gathers the app's helpers for self-update, alarm scheduling, user-profile caching, chat-history
 * parsing, time formatting and audio. downloadAndInstallApk enqueues an APK download, and its
 * completion receiver calls installApk on the same fixed OUT_FILE path. scheduleWeeklyAlarm and
 * cancelAlarm share the request-code set stored under ALARMS_KEY in the "AlarmPrefs" preferences:
 * each scheduled PendingIntent's code is saved there so cancelAlarm can rebuild and cancel it,
 * then clear the set. checkUserInfo parses server JSON, persists it through
 * saveUserInfoToPreferences only when it differs from what loadUserInfoFromPreferences returns,
 * and publishes it in UserInfo.userInfo. The audio helpers play or write byte arrays, and
 * convertBytesToWav prefixes a header built by createWavHeader.
 */
package edu.solbeto.aiml.seniorcare.functions;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import edu.solbeto.aiml.seniorcare.data.UserInfo;
import edu.solbeto.aiml.seniorcare.screen.chat.HistoryMessage;
import edu.solbeto.aiml.seniorcare.screen.infos.alarms.AlarmInformation;
import edu.solbeto.aiml.seniorcare.services.alarmService.AlarmReceiver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    public static String VERSION = "0.1.0";
    /**
     * Log tag used by the download-completion receiver.
     */
    private static final String TAG = "ApkDownloader";
    /**
     * Read from the "seniorcare.host" system property with a fixed default, once at class load;
     * APK_URL is built from it.
     */
    public static final String SERVER_HOST = System.getProperty("seniorcare.host", "203.0.113.14");
    private static final String APK_URL = "http://" + SERVER_HOST + ":58971/downloads/seniorcare/seniorcare.apk";
    private static final String APK_NAME = "Seniorcare.apk";
    /**
     * Resolved once at class load to Seniorcare.apk inside an "update" folder under the public
     * Downloads directory; downloadAndInstallApk and installApk both rely on this same path.
     */
    private static final String OUT_FILE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/update") + "/" + APK_NAME;
    public static String getVERSION() { return VERSION; }

    /**
     * Returns right after enqueuing; the install happens later and asynchronously, when the
     * matching completion broadcast arrives.
     */
    public static void downloadAndInstallApk(Context context) {
        File outputFile = new File(OUT_FILE);

        // Creates the update folder if it is absent, so the destination path set below has a
        // parent directory.
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
            Log.e("FILE EXIST", "NO EXIST");
        } else {
            Log.e("FILE EXIST", "EXIST");
        }

        // DownloadManager 생성
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL));
        request.setTitle("새로운 버전을 다운로드 하는중..");
        request.setDescription("다운로드 중..");

        // 다운로드 앱에서 보여질 수 있도록
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationUri(Uri.fromFile(outputFile));
        // Lets the download proceed over mobile data as well as unmetered networks.
        request.setAllowedOverMetered(true);

        request.addRequestHeader("solbeto-aiml-seniorcare", "YOUR_DOWNLOAD_KEY");

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The ID returned here is captured by the receiver below, which uses it to tell this
        // download apart from any other download that finishes.
        long downloadId = downloadManager.enqueue(request);

        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for other downloads are ignored and leave the receiver registered.
                if (downloadId == id) {
                    Log.e(TAG , "Download complete.");
                    // Stops listening as soon as its own download completes, so a later completion
                    // broadcast does not start a second install.
                    context.unregisterReceiver(this);
                    installApk(context);
                }
            }
        };
        // 앱 컨텍스트에 등록해야 화면이 닫힌 뒤에 끝난 다운로드도 받음; 다운로드 관리자는 다른 앱이라 EXPORTED
        ContextCompat.registerReceiver(context.getApplicationContext(), onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Called only from the completion receiver. It checks that the file exists rather than
     * checking the download status, so a missing file is the only failure it reports.
     */
    private static void installApk(Context context) {
        File file = new File(OUT_FILE); // downloadAndInstallApk 가 받은 파일

        if (file.exists()) {
            // 설치 인텐트 생성, 설치 프로그램이 읽을 수 있도록 FileProvider 의 content URI 로
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            // NEW_TASK is needed because the context may be the application context rather than an
            // Activity. setFlags replaces all existing flags, so the read grant has to be added
            // after it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
        } else {
            // 파일이 없을 경우 처리
            Toast.makeText(context, "다운로드 실패! 다시 시도해주세요", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new array in reverse order: for {1,2,3}, index 0 takes byteArray[2], giving
     * {3,2,1}. An empty input gives an empty array, and the input itself is left unchanged.
     */
    private static byte[] flipByteArray(byte[] byteArray) {
        byte[] flippedArray = new byte[byteArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            flippedArray[i] = byteArray[byteArray.length - i - 1];
        }
        return flippedArray;
    }

    public static String getAndroidId(Context context) {
        // Reads the device's ANDROID_ID secure setting through the content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Treats the hour and minute as local time nine hours ahead of GMT, converts them, and sets
     * one trigger, passing no repeat interval to AlarmManager. A dayOfWeek outside
     * Calendar.SUNDAY..SATURDAY means the next occurrence counted from today.
     */
    public static void scheduleWeeklyAlarm(Context context, int dayOfWeek, int hourOfDay, int minute, String alarm_title, String alarmType) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // AlarmReceiver로 Intent 전달
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ALARM_TITLE", alarm_title);

        // Casting the millisecond clock to int keeps only its low 32 bits, so the seed can be
        // negative; the code only needs to be distinct.
        int requestCode = (int) System.currentTimeMillis();
        // 같은 밀리초에 예약한 알람끼리 PendingIntent 를 덮어쓰지 않도록, 저장된 코드와 겹치지 않게
        Set<Integer> savedRequestCodes = getSavedAlarms(context);
        while (savedRequestCodes.contains(requestCode)) requestCode++;
        // Putting the literal first makes a null alarmType fall through to GENERAL_ALARM. The
        // action is part of the PendingIntent identity that cancelAlarm has to reproduce.
        if ("대화 알람".equals(alarmType)) {
            intent.setAction("CALL_ALARM");
        } else {
            intent.setAction("GENERAL_ALARM");
        }

        // FLAG_UPDATE_CURRENT replaces the extras, here the title, of an existing PendingIntent
        // with the same code and action. FLAG_IMMUTABLE stops the receiving side from altering it.
        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        // 현재 시간과 알람을 설정할 시간 가져오기 (입력 시각을 GMT 기준으로 9시간 보정)
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Subtracts nine hours and wraps below zero: 14 becomes 5, while 7 gives -2, so the result
        // is 24 - 2 = 22 on the previous GMT day.
        int gmtHour = hourOfDay - 9 < 0 ? 24 - Math.abs(hourOfDay - 9) : hourOfDay - 9;
        boolean weekdayGiven = dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY;
        // 요일이 없으면 한국 날짜의 오늘로 맞추기 (한국 시각 9시 전 알람은 GMT 로 전날)
        if (!weekdayGiven) calendar.add(Calendar.HOUR_OF_DAY, hourOfDay < 9 ? -15 : 9);

        calendar.set(Calendar.HOUR_OF_DAY, gmtHour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 요일(Calendar.SUNDAY~SATURDAY)이 주어지면 그 요일로; 한국 시각 9시 전은 GMT 로 전날
        if (weekdayGiven) {
            // (dayOfWeek + 5) % 7 + 1 gives the previous weekday with wraparound: SUNDAY (1) gives
            // 7 (SATURDAY), and MONDAY (2) gives 1 (SUNDAY).
            calendar.set(Calendar.DAY_OF_WEEK, hourOfDay < 9 ? (dayOfWeek + 5) % 7 + 1 : dayOfWeek);
        }

        // 알람 시간이 현재 시간보다 이전이면 다음 주기로 설정
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        // 알람 설정
        System.out.println("Trigger at: " + new Date(calendar.getTimeInMillis()) + ", " + new Date(System.currentTimeMillis()));
        // setAndAllowWhileIdle lets the wakeup fire during Doze but is not exact, and the alarm
        // fires only once.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        // The code is stored only after scheduling; cancelAlarm needs it to find this
        // PendingIntent again.
        saveAlarm(context, requestCode);
    }

    /**
     * Makes seven calls, for Calendar.SUNDAY through SATURDAY, and each call gets its own request
     * code and saved entry.
     */
    public static void scheduleWeeklyAlarmForAllDays(Context context, int hourOfDay, int minute, String alarm_title, String alarmType) {
        // 1부터 7까지 반복하며 각 요일의 알람을 설정
        for (int dayOfWeek = Calendar.SUNDAY; dayOfWeek <= Calendar.SATURDAY; dayOfWeek++) {
            scheduleWeeklyAlarm(context, dayOfWeek, hourOfDay, minute, alarm_title, alarmType);
        }
    }

    /**
     * Cancels every alarm recorded by saveAlarm and then forgets all the codes; there is no way to
     * cancel a single alarm.
     */
    public static void cancelAlarm(Context context) {
        Set<Integer> savedRequestCodes = getSavedAlarms(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int requestCode : savedRequestCodes) {
            // 예약 시 지정한 액션과 일치해야 같은 PendingIntent로 취소됨
            for (String action : new String[]{"CALL_ALARM", "GENERAL_ALARM"}) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction(action);
                // Intent matching ignores extras, so leaving out the title still matches the
                // scheduled intent, and trying both actions covers whichever one was used.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                // 이전 알람 취소
                alarmManager.cancel(pendingIntent);
            }
        }

        // SharedPreferences 초기화
        clearSavedAlarms(context);
    }

    private static final String PREFS_NAME = "AlarmPrefs";
    private static final String ALARMS_KEY = "Alarms";

    /**
     * Adds one code to the stored set; adding a code that is already there changes nothing.
     */
    private static void saveAlarm(Context context, int requestCode) {
        // SharedPreferences 가져오기
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 기존 알람 목록 불러오기, 없으면 빈 HashSet 생성 (반환된 Set은 직접 수정하지 않도록 복사)
        Set<String> savedAlarms = new HashSet<>(sharedPreferences.getStringSet(ALARMS_KEY, new HashSet<String>()));

        // 새로운 requestCode 추가
        savedAlarms.add(String.valueOf(requestCode));

        // 변경된 Set을 SharedPreferences에 다시 저장
        sharedPreferences.edit().putStringSet(ALARMS_KEY, savedAlarms).apply();
    }

    /**
     * Returns a fresh Integer set, empty when nothing is stored. parseInt would throw on a
     * non-numeric entry, but saveAlarm is the only writer of this key here and it stores integer
     * strings.
     */
    private static Set<Integer> getSavedAlarms(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 저장된 알람 목록 불러오기, 없으면 빈 HashSet 반환
        Set<String> savedAlarms = sharedPreferences.getStringSet(ALARMS_KEY, new HashSet<String>());

        // 문자열을 정수로 변환하여 반환
        Set<Integer> alarmList = new HashSet<>();
        for (String alarm : savedAlarms) {
            alarmList.add(Integer.parseInt(alarm));
        }
        return alarmList;
    }

    /**
     * Removing the key makes getSavedAlarms return an empty set afterwards.
     */
    private static void clearSavedAlarms(Context context) {
        // SharedPreferences 가져오기
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // "Alarms" 키에 해당하는 데이터를 삭제
        sharedPreferences.edit().remove(ALARMS_KEY).apply();
    }

    /**
     * Expects an object with a "messages" array whose items have the string fields date, time,
     * speaker and contents. Any missing field or malformed JSON makes the whole call return null
     * rather than a partial list, and an empty array gives an empty list.
     */
    public static ArrayList<HistoryMessage> getHistoryMessage(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray messagesArray = jsonObject.getJSONArray("messages");

            ArrayList<HistoryMessage> messages = new ArrayList<>();

            // JSONArray의 각 항목을 HistoryMessage 객체로 변환
            for (int i = 0; i < messagesArray.length(); i++) {
                JSONObject messageObj = messagesArray.getJSONObject(i);

                // HistoryMessage 객체에 데이터를 설정
                String date = messageObj.getString("date");
                String time = messageObj.getString("time");
                String speaker = messageObj.getString("speaker");
                String content = messageObj.getString("contents");

                // HistoryMessage 객체를 리스트에 추가
                messages.add(new HistoryMessage(date, time, speaker, content));
            }
            return messages;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only a JSONException is caught; when one is thrown, neither the stored profile nor
     * UserInfo.userInfo changes. The comparison is on serialized JSON text, so any difference in
     * toJson output counts as a change and causes a rewrite.
     */
    public static void checkUserInfo(Context context, String json) {
        try {
            // JSON 데이터를 JSONObject로 변환
            JSONObject jsonObject = new JSONObject(json);

            // 서버에서 받은 데이터로 UserInfo 객체 생성
            UserInfo userInfoFromServer = UserInfo.fromJson(jsonObject);

            // SharedPreferences에서 기존 UserInfo 정보 불러오기
            UserInfo userInfoFromPrefs = loadUserInfoFromPreferences(context);

            // 서버 데이터와 SharedPreferences 데이터 비교
            if (userInfoFromPrefs == null
                    || !userInfoFromServer.toJson().toString()
                    .equals(userInfoFromPrefs.toJson().toString())) {

                // 변경사항이 있으면 새로운 데이터를 SharedPreferences에 저장
                saveUserInfoToPreferences(context, userInfoFromServer);
            }

            // 새로 받은 UserInfo 객체를 Static으로 저장
            UserInfo.userInfo = userInfoFromServer;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the hour before the first colon: "09:30" gives AM, while "12:00" and "23:59" give PM.
     * A non-numeric hour throws NumberFormatException.
     */
    public static String getAmPm(String time) {
        String[] splittedTime = time.split(":");
        return Integer.parseInt(splittedTime[0]) < 12 ? "AM" : "PM";
    }

    /**
     * These keys must match the ones read by loadUserInfoFromPreferences. The "UserInfo" file is
     * kept apart from the alarm-code file.
     */
    private static void saveUserInfoToPreferences(Context context, UserInfo userInfo) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 기본 정보 저장
        editor.putString("phoneId", userInfo.getPhoneId());
        editor.putString("username", userInfo.getUsername());
        editor.putString("usersex", userInfo.getUsersex());
        editor.putInt("userage", userInfo.getUserage());

        // 질병 정보
        editor.putStringSet("userDiseases", new HashSet<>(userInfo.getUserDiseases()));

        // 건강 문제
        editor.putString("userHealthIssues", userInfo.getUserHealthIssues());

        // 잡담 알람 저장
        JSONArray casualAlarmsJsonArray = new JSONArray();
        // All three loops serialize alarms the same way. If a JSONException is thrown on one
        // field, that object is still appended without its later fields.
        for (AlarmInformation alarm : userInfo.getCasualAlarms()) {
            JSONObject alarmJson = new JSONObject();
            try {
                alarmJson.put("alarmName", alarm.getAlarmName());
                alarmJson.put("am_pm", alarm.getAm_pm());
                alarmJson.put("time", alarm.getTime());
                alarmJson.put("days", alarm.getDays());
                alarmJson.put("weekRepeat", alarm.isWeekRepeat());
                alarmJson.put("isActive", alarm.isActive());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            casualAlarmsJsonArray.put(alarmJson);
        }
        // Each alarm category is saved as a JSON array string, which the loader reads back with
        // "[]" as the default.
        editor.putString("casualAlarms", casualAlarmsJsonArray.toString());

        JSONArray medicationAlarmsJsonArray = new JSONArray();
        for (AlarmInformation alarm : userInfo.getMedicationAlarms()) {
            JSONObject alarmJson = new JSONObject();
            try {
                alarmJson.put("alarmName", alarm.getAlarmName());
                alarmJson.put("am_pm", alarm.getAm_pm());
                alarmJson.put("time", alarm.getTime());
                alarmJson.put("days", alarm.getDays());
                alarmJson.put("weekRepeat", alarm.isWeekRepeat());
                alarmJson.put("isActive", alarm.isActive());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            medicationAlarmsJsonArray.put(alarmJson);
        }
        editor.putString("medicationAlarms", medicationAlarmsJsonArray.toString());

        JSONArray injectionAlarmsJsonArray = new JSONArray();
        for (AlarmInformation alarm : userInfo.getInjectionAlarms()) {
            JSONObject alarmJson = new JSONObject();
            try {
                alarmJson.put("alarmName", alarm.getAlarmName());
                alarmJson.put("am_pm", alarm.getAm_pm());
                alarmJson.put("time", alarm.getTime());
                alarmJson.put("days", alarm.getDays());
                alarmJson.put("weekRepeat", alarm.isWeekRepeat());
                alarmJson.put("isActive", alarm.isActive());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            injectionAlarmsJsonArray.put(alarmJson);
        }
        editor.putString("injectionAlarms", injectionAlarmsJsonArray.toString());

        // apply() writes to disk asynchronously, but the in-memory values are visible at once.
        editor.apply();  // 변경사항 커밋
    }

    /**
     * Returns null when any of phoneId, username, usersex, userage or the disease set is absent;
     * -1 marks a missing userage, and userHealthIssues may be null. A malformed or incomplete
     * stored alarm also produces null.
     */
    public static UserInfo loadUserInfoFromPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        String phoneId = sharedPreferences.getString("phoneId", null);
        String username = sharedPreferences.getString("username", null);
        String usersex = sharedPreferences.getString("usersex", null);
        int userage = sharedPreferences.getInt("userage", -1);

        // 질병 정보
        Set<String> userDiseasesSet = sharedPreferences.getStringSet("userDiseases", null);
        // The list's order comes from the stored set, not from the order in which the diseases
        // were saved.
        List<String> userDiseases = userDiseasesSet != null ? new ArrayList<>(userDiseasesSet) : null;

        // 건강 문제
        String userHealthIssues = sharedPreferences.getString("userHealthIssues", null);

        if (phoneId == null || username == null || usersex == null || userage == -1 || userDiseases == null) {
            return null;  // 요구되는 고정 값들이 없으면 null 반환
        }

        try {
            // 잡담 알람 불러오기
            List<AlarmInformation> casualAlarms = new ArrayList<>();
            JSONArray casualAlarmsJsonArray = new JSONArray(sharedPreferences.getString("casualAlarms", "[]"));
            for (int i = 0; i < casualAlarmsJsonArray.length(); i++) {
                JSONObject alarmJson = casualAlarmsJsonArray.getJSONObject(i);
                // The last argument differs for each list: 0 for casual alarms, 1 for medication
                // alarms and 2 for injection alarms.
                casualAlarms.add(new AlarmInformation(
                        alarmJson.getString("alarmName"),
                        alarmJson.getString("am_pm"),
                        alarmJson.getString("time"),
                        alarmJson.getString("days"),
                        alarmJson.getBoolean("weekRepeat"),
                        alarmJson.getBoolean("isActive"),
                        0
                ));
            }

            // 복약 알람 불러오기
            List<AlarmInformation> medicationAlarms = new ArrayList<>();
            JSONArray medicationAlarmsJsonArray = new JSONArray(sharedPreferences.getString("medicationAlarms", "[]"));
            for (int i = 0; i < medicationAlarmsJsonArray.length(); i++) {
                JSONObject alarmJson = medicationAlarmsJsonArray.getJSONObject(i);
                medicationAlarms.add(new AlarmInformation(
                        alarmJson.getString("alarmName"),
                        alarmJson.getString("am_pm"),
                        alarmJson.getString("time"),
                        alarmJson.getString("days"),
                        alarmJson.getBoolean("weekRepeat"),
                        alarmJson.getBoolean("isActive"),
                        1
                ));
            }

            // 주사 알람 불러오기
            List<AlarmInformation> injectionAlarms = new ArrayList<>();
            JSONArray injectionAlarmsJsonArray = new JSONArray(sharedPreferences.getString("injectionAlarms", "[]"));
            for (int i = 0; i < injectionAlarmsJsonArray.length(); i++) {
                JSONObject alarmJson = injectionAlarmsJsonArray.getJSONObject(i);
                injectionAlarms.add(new AlarmInformation(
                        alarmJson.getString("alarmName"),
                        alarmJson.getString("am_pm"),
                        alarmJson.getString("time"),
                        alarmJson.getString("days"),
                        alarmJson.getBoolean("weekRepeat"),
                        alarmJson.getBoolean("isActive"),
                        2
                ));
            }

            // UserInfo 객체 생성 및 반환
            return new UserInfo(phoneId, username, usersex, userage, userDiseases, casualAlarms, medicationAlarms, injectionAlarms, userHealthIssues);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;  // JSON 처리 중 오류 발생 시 null 반환
        }
    }


    /**
     * Formats the time in the device's default time zone with Korean labels, e.g. "오후 10시 08분".
     */
    public static String getCurrentTime() {
        // 현재 날짜와 시간 가져오기
        Date now = new Date();

        // 원하는 형식으로 시간 포맷 설정 (예: 오후 10시 08분)
        SimpleDateFormat sdf = new SimpleDateFormat("a h시 mm분", Locale.KOREAN);

        // 형식에 맞게 날짜를 문자열로 변환
        return sdf.format(now);
    }

    // byte[] 형식의 Wave 데이터를 재생하는 함수
    public static void playWaveFromByteArray(byte[] byteArray, Context context) {
        // 쓰기가 재생이 끝날 때까지 막히므로 메인 스레드가 아닌 새 스레드에서 재생
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The playback format is fixed at 24000 Hz, mono, 16-bit PCM. The bytes are fed as
                // they are, so they must already be in that format.
                int sampleRate = 24000;
                int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                try {
                    // The minimum buffer size sets both the track's buffer and the size of each
                    // chunk read.
                    int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                    // AudioTrack을 사용하여 스트리밍 데이터를 재생하기 위한 설정
                    AudioTrack audioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(audioFormat)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channelConfig)
                                    .build())
                            .setBufferSizeInBytes(bufferSize)
                            .build();

                    // AudioTrack 재생 시작
                    audioTrack.play();

                    // byte[] 데이터를 읽기 위한 DataInputStream 생성
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray));

                    // 버퍼 생성
                    byte[] buffer = new byte[bufferSize];

                    // 데이터 스트림을 읽으면서 AudioTrack에 데이터 쓰기
                    int read;
                    // In streaming mode, write blocks until the chunk is queued, so this loop
                    // keeps pace with playback; the last chunk may be shorter than the buffer.
                    while ((read = dataInputStream.read(buffer)) != -1) {
                        audioTrack.write(buffer, 0, read);
                    }

                    // AudioTrack 재생 중지
                    audioTrack.stop();
                    // In streaming mode, stop() above lets the queued data finish playing first.
                    // release then frees the native track, which cannot be used afterwards.
                    audioTrack.release();

                    Log.d("AUDIO_STREAM", "Wave 파일 재생 완료");

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("AUDIO_STREAM", "Wave 파일 재생 중 오류 발생: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Writes the bytes unchanged, with no header, and overwrites tts.wav on every call.
     */
    public static void byteArray2WavFile(byte[] bytes) throws Exception
    {
        // 앱의 임시 폴더(안드로이드에서는 캐시 폴더)에 쓰기; 상대 경로는 쓸 수 없는 루트를 가리킴
        FileOutputStream fos = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "tts.wav"));
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * The output is the 44-byte header from createWavHeader followed by the unchanged bytes.
     * out_fname is opened as a path, and an existing file there is replaced.
     */
    public static void convertBytesToWav(byte[] bytes, String out_fname) throws IOException
    {
        // WAV 파일 헤더를 생성
        byte[] wavHeader = createWavHeader(bytes.length);

        FileOutputStream fileOutputStream = new FileOutputStream(out_fname);

        try {
            // WAV 파일 헤더를 파일에 씀
            fileOutputStream.write(wavHeader);

            // byte로 변환된 음성 데이터를 파일에 씀
            fileOutputStream.write(bytes);
        } finally {
            // 파일을 닫음, 쓰다가 실패해도
            fileOutputStream.close();
        }
    }

    /**
     * Builds a 44-byte little-endian PCM header for 16000 Hz, mono, 16-bit audio. The RIFF size
     * counts everything after its own 8 bytes, i.e. 36 header bytes plus the data: one second of
     * audio (32000 bytes) gives 32036, with byteRate 16000*1*2 = 32000 and blockAlign 2.
     */
    private static byte[] createWavHeader(int dataSize) {
        int totalDataSize = dataSize + 36;
        int sampleRate = 16000;
        int channels = 1; // mono
        int byteRate = sampleRate * channels * 16 / 8;
        int blockAlign = channels * 16 / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(totalDataSize).put("WAVE".getBytes());
        // Writes the format chunk length of 16, the format tag 1 (PCM) and then the channel count.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(byteRate).putShort((short) blockAlign).putShort((short) 16);
        // The data chunk size is the raw byte count, with no padding added for odd sizes.
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }

}
