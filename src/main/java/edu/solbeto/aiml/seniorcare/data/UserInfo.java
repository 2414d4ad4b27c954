/*
 * Holds one user's profile, disease list and three kinds of alarm, and converts the whole record
 * to and from a JSONObject. fromJson reads fixed keys and expands each alarm time into its own
 * AlarmInformation with every day enabled. Each alarm gets a type number: 0 for casual, 1 for
 * medication and 2 for injection. toJson writes the same keys back and keeps only each alarm's
 * name and time, so a round trip restores the other alarm fields from the fixed defaults in
 * fromJson. The static userInfo field lets one instance be shared as static state.
 */
package edu.solbeto.aiml.seniorcare.data;

import edu.solbeto.aiml.seniorcare.functions.Utils;
import edu.solbeto.aiml.seniorcare.screen.infos.alarms.AlarmInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    /**
     * Shared instance; nothing in this class assigns it, so readers get null until other code sets
     * it.
     */
    public static UserInfo userInfo;

    private String phoneId;  // phone_id

    // 사용자 개인 프로필
    private String username; // 사용자 이름
    private String usersex;  // 성별
    private int userage;     // 나이

    /**
     * toJson iterates this list and each alarm list, so they must be non-null before it is called.
     */
    private List<String> userDiseases;  // 사용자 질환 array

    // 알람 관련 정보
    private List<AlarmInformation> casualAlarms;      // 1. 일상 알람 (ex. "09:00", "13:00", ...)
    /**
     * Each entry holds a single time, so a name listed with two times becomes two entries.
     */
    private List<AlarmInformation> medicationAlarms;  // 2. 복용약 알람 (ex. {"4사의맥환": ["19:50", "19:30"]})
    private List<AlarmInformation> injectionAlarms;   // 3. 주사 알람 (ex. {"삼진제의아시": ["19:50", "19:30"]})

    // 기타 특이사항
    private String userHealthIssues;  // user_healthissues

    /**
     * Stores the given lists by reference, so later changes a caller makes to those lists show
     * through this object.
     */
    public UserInfo(String phoneId, String username, String usersex, int userage, List<String> userDiseases, List<AlarmInformation> casualAlarms, List<AlarmInformation> medicationAlarms, List<AlarmInformation> injectionAlarms, String userHealthIssues) {
        this.phoneId = phoneId;
        this.username = username;
        this.usersex = usersex;
        this.userage = userage;
        this.userDiseases = userDiseases;
        this.casualAlarms = casualAlarms;
        this.medicationAlarms = medicationAlarms;
        this.injectionAlarms = injectionAlarms;
        this.userHealthIssues = userHealthIssues;
    }

    // Getter and Setter methods
    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsersex() {
        return usersex;
    }

    public void setUsersex(String usersex) {
        this.usersex = usersex;
    }

    public int getUserage() {
        return userage;
    }

    public void setUserage(int userage) {
        this.userage = userage;
    }

    public List<String> getUserDiseases() {
        return userDiseases;
    }

    public void setUserDiseases(List<String> userDiseases) {
        this.userDiseases = userDiseases;
    }

    public List<AlarmInformation> getCasualAlarms() {
        return casualAlarms;
    }

    public void setCasualAlarms(List<AlarmInformation> casualAlarms) {
        this.casualAlarms = casualAlarms;
    }

    public List<AlarmInformation> getMedicationAlarms() {
        return medicationAlarms;
    }

    public void setMedicationAlarms(List<AlarmInformation> medicationAlarms) {
        this.medicationAlarms = medicationAlarms;
    }

    public List<AlarmInformation> getInjectionAlarms() {
        return injectionAlarms;
    }

    public void setInjectionAlarms(List<AlarmInformation> injectionAlarms) {
        this.injectionAlarms = injectionAlarms;
    }

    public String getUserHealthIssues() {
        return userHealthIssues;
    }

    public void setUserHealthIssues(String userHealthIssues) {
        this.userHealthIssues = userHealthIssues;
    }

    // Method to convert JSONObject to UserInfo instance
    public static UserInfo fromJson(JSONObject jsonObject) throws JSONException {
        // getString and getInt throw JSONException when a key is absent, so every field except
        // user_healthissues is required.
        String phoneId = jsonObject.getString("phone_id");
        String username = jsonObject.getString("username");
        String usersex = jsonObject.getString("usersex");
        int userage = jsonObject.getInt("userage");

        JSONArray diseasesArray = jsonObject.getJSONArray("user_diseases");
        List<String> userDiseases = new ArrayList<>();
        for (int i = 0; i < diseasesArray.length(); i++) {
            userDiseases.add(diseasesArray.getString(i));
        }

        JSONArray casualAlarmArray = jsonObject.getJSONArray("casual_alarm");
        List<AlarmInformation> casualAlarms = new ArrayList<>();
        for (int i = 0; i < casualAlarmArray.length(); i++) {
            // Each element is a bare time string; the alarm built from it repeats every day, is
            // enabled and has type 0.
            String time = casualAlarmArray.getString(i);
            casualAlarms.add(new AlarmInformation(
                    "Casual Alarm",  // alarmName
                    Utils.getAmPm(time),  // amPm
                    time,  // time
                    "월화수목금토일",  // days
                    true,  // weekRepeat
                    true,   // isActive
                    0  // default casual type
            ));
        }

        JSONArray medicationAlarmArray = jsonObject.getJSONArray("medication_alarm");
        List<AlarmInformation> medicationAlarms = new ArrayList<>();
        for (int i = 0; i < medicationAlarmArray.length(); i++) {
            JSONObject alarmObject = medicationAlarmArray.getJSONObject(i);
            // Only the first key of each object is read, and any other keys in the same object are
            // ignored; an empty object makes next() throw NoSuchElementException.
            String alarmName = alarmObject.keys().next();
            JSONArray timesArray = alarmObject.getJSONArray(alarmName);
            // Example: {"A": ["19:50", "19:30"]} yields two medication alarms named A with type 1,
            // one for each time.
            for (int j = 0; j < timesArray.length(); j++) {
                String time = timesArray.getString(j);
                medicationAlarms.add(new AlarmInformation(alarmName, Utils.getAmPm(time), time, "월화수목금토일", true, true, 1));
            }
        }

        JSONArray injectionAlarmArray = jsonObject.getJSONArray("injection_alarm");
        List<AlarmInformation> injectionAlarms = new ArrayList<>();
        for (int i = 0; i < injectionAlarmArray.length(); i++) {
            JSONObject alarmObject = injectionAlarmArray.getJSONObject(i);
            String alarmName = alarmObject.keys().next();
            JSONArray timesArray = alarmObject.getJSONArray(alarmName);
            for (int j = 0; j < timesArray.length(); j++) {
                String time = timesArray.getString(j);
                // Same expansion as the medication loop, but with type 2 to mark injection alarms.
                injectionAlarms.add(new AlarmInformation(alarmName, Utils.getAmPm(time), time, "월화수목금토일", true, true, 2));
            }
        }

        // isNull is true both for a missing key and for a JSON null, so either case gives null
        // here instead of throwing.
        String userHealthIssues = jsonObject.isNull("user_healthissues") ? null : jsonObject.getString("user_healthissues");

        return new UserInfo(phoneId, username, usersex, userage, userDiseases, casualAlarms, medicationAlarms, injectionAlarms, userHealthIssues);
    }

    // Method to convert UserInfo instance to JSONObject
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // org.json's put with a null value removes the key rather than storing null, so a null
        // phoneId, username or usersex is left out of the output.
        jsonObject.put("phone_id", phoneId);
        jsonObject.put("username", username);
        jsonObject.put("usersex", usersex);
        jsonObject.put("userage", userage);

        JSONArray diseasesArray = new JSONArray();
        for (String disease : userDiseases) {
            diseasesArray.put(disease);
        }
        jsonObject.put("user_diseases", diseasesArray);

        JSONArray casualAlarmArray = new JSONArray();
        // Only the time is written; the name, days and flags are dropped, and fromJson rebuilds
        // them as "Casual Alarm", every day and enabled.
        for (AlarmInformation alarm : casualAlarms) {
            casualAlarmArray.put(alarm.getTime());
        }
        jsonObject.put("casual_alarm", casualAlarmArray);

        JSONArray medicationAlarmArray = new JSONArray();
        // Each alarm becomes its own one-key object holding a one-element array, so two A alarms
        // are written as [{"A":["19:50"]},{"A":["19:30"]}], which fromJson reads back as the same
        // two alarms.
        for (AlarmInformation alarm : medicationAlarms) {
            JSONObject alarmObject = new JSONObject();
            JSONArray timesArray = new JSONArray();
            timesArray.put(alarm.getTime());
            alarmObject.put(alarm.getAlarmName(), timesArray);
            medicationAlarmArray.put(alarmObject);
        }
        jsonObject.put("medication_alarm", medicationAlarmArray);

        JSONArray injectionAlarmArray = new JSONArray();
        for (AlarmInformation alarm : injectionAlarms) {
            JSONObject alarmObject = new JSONObject();
            JSONArray timesArray = new JSONArray();
            timesArray.put(alarm.getTime());
            alarmObject.put(alarm.getAlarmName(), timesArray);
            injectionAlarmArray.put(alarmObject);
        }
        jsonObject.put("injection_alarm", injectionAlarmArray);

        // A null value removes the key, so the output omits user_healthissues and fromJson reads
        // it back as null.
        jsonObject.put("user_healthissues", userHealthIssues);

        return jsonObject;
    }
}
