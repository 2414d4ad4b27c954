/*
 * Activity that lists the user's alarms in a vertical RecyclerView with divider lines. It creates
 * an empty list, hands that same list to AlarmInfoAdapter, then appends the casual, medication and
 * injection alarms from UserInfo.userInfo in that order. Because the screen and the adapter share
 * one list, appending to it is what fills the view.
 */
package edu.solbeto.aiml.seniorcare.screen.infos.alarms;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.solbeto.aiml.seniorcare.R;
import edu.solbeto.aiml.seniorcare.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class AlarmInfo extends AppCompatActivity {
    private RecyclerView recyclerView;
    private AlarmInfoAdapter alarmInfoAdapter;
    private List<AlarmInformation> alarmInformationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_info);

        // RecyclerView 및 어댑터 설정
        recyclerView = findViewById(R.id.alarm_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 알람 정보 불러와서 넣기
        alarmInformationList = new ArrayList<>();
        // The adapter keeps this exact list reference, so it must be built before addAlarms runs,
        // and later additions to the list are what it renders.
        alarmInfoAdapter = new AlarmInfoAdapter(this, alarmInformationList);
        recyclerView.setAdapter(alarmInfoAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        findViewById(R.id.add_alarm_button).setOnClickListener(v -> AlarmDialog.showAddAlarmDialog(this, alarmInfoAdapter, alarmInformationList));

        addAlarms(UserInfo.userInfo.getCasualAlarms());
        addAlarms(UserInfo.userInfo.getMedicationAlarms());
        addAlarms(UserInfo.userInfo.getInjectionAlarms());
    }

    /**
     * addAll adds the same AlarmInformation objects that UserInfo returned, so edits made through
     * the dialog change those objects. The whole list is then redrawn.
     */
    private void addAlarms(List<AlarmInformation> alarmList) {
        alarmInformationList.addAll(alarmList);
        alarmInfoAdapter.notifyDataSetChanged();
    }
}
