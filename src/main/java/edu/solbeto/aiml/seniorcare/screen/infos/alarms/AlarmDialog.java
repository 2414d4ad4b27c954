/*
 * Builds and shows one popup, from the dialog_add_alarm layout, that either creates or edits an
 * alarm. The add entry passes a null alarm into the edit entry, so both share one path. A non-null
 * alarm prefills the name, time and day chips, and Save writes back into that same object. A null
 * alarm makes Save build a new AlarmInformation, append it to the caller's list and to the user's
 * alarm list of its type, and tell the adapter about the insertion. Days move between the chips
 * and storage as a seven-character '0'/'1' string, with one character for each chip by its child
 * index.
 */
package edu.solbeto.aiml.seniorcare.screen.infos.alarms;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import edu.solbeto.aiml.seniorcare.R;
import edu.solbeto.aiml.seniorcare.data.UserInfo;
import edu.solbeto.aiml.seniorcare.functions.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlarmDialog {
    /**
     * A null alarm is what selects the create branch inside showEditAlarmDialog.
     */
    public static void showAddAlarmDialog(Context context, AlarmInfoAdapter alarmInfoAdapter, List<AlarmInformation> informations) {
        showEditAlarmDialog(context, null, alarmInfoAdapter, informations);
    }

    // Edit 팝업창
    public static void showEditAlarmDialog(Context context, AlarmInformation information, AlarmInfoAdapter alarmInfoAdapter, List<AlarmInformation> alarmList) {
        // AlertDialog 생성
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated with no parent because setView on the builder attaches it to the
        // dialog.
        View view = inflater.inflate(R.layout.dialog_add_alarm, null);
        builder.setView(view);

        // 다이얼로그 뷰 가져오기
        EditText alarmNameEditText = view.findViewById(R.id.alarm_name);
        ChipGroup chipGroupDays = view.findViewById(R.id.chip_group_days);
        TimePicker timePicker = view.findViewById(R.id.alarm_time_picker);
        Button cancelButton = view.findViewById(R.id.add_alarm_cancel);
        Button saveButton = view.findViewById(R.id.add_alarm_save);

        // Prefill happens only when editing. On the add path the views keep whatever state the
        // layout gives them.
        if (information != null) { // 기존에 정보가 있는 경우
            alarmNameEditText.setText(information.getAlarmName());
            timePicker.setHour(information.getHour());
            timePicker.setMinute(information.getMinute());
            setChipGroup(chipGroupDays, information.getDays());
        }

        // The dialog is created before the listeners are set, so both button lambdas can capture
        // it and dismiss it.
        AlertDialog dialog = builder.create();

        // 취소 버튼 클릭 이벤트
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        // 저장 버튼 클릭 이벤트
        saveButton.setOnClickListener(v -> {
            String alarmName = alarmNameEditText.getText().toString();
            List<Integer> selectedDays = new ArrayList<>();
            // A chip's child index becomes its day index, so the chip order in the layout decides
            // which character stands for which day. For example, checking the second and third
            // chips gives [1, 2].
            for (int i = 0; i < chipGroupDays.getChildCount(); i++) {
                Chip chip = (Chip) chipGroupDays.getChildAt(i);
                if (chip.isChecked()) {
                    selectedDays.add(i);
                }
            }
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            // Stored as the readers expect: 24-hour "HH:MM" (7:05 becomes "07:05") with AM/PM.
            String time = String.format(Locale.US, "%02d:%02d", hour, minute);
            String amPm = Utils.getAmPm(time);
            // days를 2진수 문자열로 변환 (예: 0110001)
            String days = convertDaysToBinary(selectedDays);

            // Editing changes the shared object in place. The alarm type is not recomputed from
            // the new name.
            if (information != null) {
                information.setAlarmName(alarmName);
                information.setDays(days);
                information.setTime(time);
                information.setAm_pm(amPm);
                alarmInfoAdapter.notifyItemChanged(alarmList.indexOf(information));
            } else {
                // AlarmInformation 생성
                AlarmInformation info;
                // 이름에 약 또는 주사가 포함되면 해당 알람 유형으로 설정
                int type = 0;   // 기본값은 대화 알람
                // The keywords are checked in order, so a name containing both "약" and "주사"
                // becomes type 1. A name with neither keeps type 0.
                if (alarmName.contains("약")) {
                    type = 1;
                } else if (alarmName.contains("주사")) {
                    type = 2;
                }
                // New alarms always start with weekly repeat and active set to true.
                info = new AlarmInformation(alarmName, amPm, time, days, true, true, type);
                alarmList.add(info);
                // 사용자 알람 목록에도 넣어야 화면을 다시 열거나 알람을 다시 설정할 때 남아 있음
                (type == 1 ? UserInfo.userInfo.getMedicationAlarms() : type == 2 ? UserInfo.userInfo.getInjectionAlarms() : UserInfo.userInfo.getCasualAlarms()).add(info);
                // The item was appended, so its adapter position is the last index.
                alarmInfoAdapter.notifyItemInserted(alarmList.size()-1);
            }
            dialog.dismiss(); // 다이얼로그 닫기
        });

        // 다이얼로그 표시
        dialog.show();
    }

    // days 2진수 문자열을 ChipGroup에 설정하는 메서드
    private static void setChipGroup(ChipGroup chipGroup, String days) {
        // days 문자열의 각 자리를 확인하고 해당 Chip을 설정
        for (int i = 0; i < days.length(); i++) {
            // Character i maps to chip child i. Any character other than '1' leaves that chip as
            // it was, and a chip is never unchecked here.
            if (days.charAt(i) == '1') {
                // Chip이 선택되도록 설정
                ((Chip) chipGroup.getChildAt(i)).setChecked(true);
            }
        }
    }

    /**
     * Each index must be 0 to 6, or setCharAt throws StringIndexOutOfBoundsException. Duplicates
     * just set the same character again. For example, [0, 3] gives "1001000", and an empty list
     * gives "0000000".
     */
    private static String convertDaysToBinary(List<Integer> days) {
        // 7비트 문자열을 만들고 선택된 날짜에 해당하는 비트를 1로 설정
        StringBuilder binary = new StringBuilder("0000000");
        for (int day : days) {
            binary.setCharAt(day, '1');  // 선택된 날짜의 비트를 1로 설정
        }
        return binary.toString();
    }
}
