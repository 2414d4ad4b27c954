/*
 * Binds each AlarmInformation in the caller's list to an item_alarm row. Each row shows the alarm
 * name, a 오전/오후 time line, and the weekday letters 일월화수목금토 with the chosen days highlighted. Each
 * row's menu button opens a popup: an item titled with 수정 reopens AlarmDialog on that alarm, and
 * one titled with 삭제 removes it, from this list and from the user's alarm lists. The list is edited
 * in place, here on delete and by AlarmDialog on add, and this adapter is then notified of the
 * change.
 */
package edu.solbeto.aiml.seniorcare.screen.infos.alarms;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import edu.solbeto.aiml.seniorcare.R;
import edu.solbeto.aiml.seniorcare.data.UserInfo;

import java.util.List;

public class AlarmInfoAdapter extends RecyclerView.Adapter<AlarmInfoAdapter.AlarmViewHolder> {
    private List<AlarmInformation> alarminfos;
    private Context context;

    public AlarmInfoAdapter(Context context, List<AlarmInformation> alarminfos) {
        this.alarminfos = alarminfos;
        this.context = context;
    }

    @NonNull
    @Override
    public AlarmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm, parent, false);
        return new AlarmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmViewHolder holder, int position) {
        // alarminfos 리스트에서 각 알람 정보 가져오기
        AlarmInformation information = alarminfos.get(position);
        String am_pm;
        // Any value that does not contain "PM" is shown as 오전.
        if (information.getAm_pm().contains("PM")) {
            am_pm = "오후";
        } else {
            am_pm = "오전";
        }
        // 시간 처리하기
        String[] times = information.getTime().split(":");
        int hour = Integer.parseInt(times[0]) % 12;
        hour = hour == 0 ? 12 : hour;
        int minute = Integer.parseInt(times[1]);
        String time = hour + "시 " + minute + "분";
        // 요일 처리하기
        String days_of_the_week = "일월화수목금토";
        String days = information.getDays();
        SpannableString daySpannable = new SpannableString(days_of_the_week);
        // Only as many letters as the day string has characters are styled. Any letters past its
        // end keep the TextView's default look.
        for (int i = 0; i < days.length(); i++) {
            if (days.charAt(i) == '1') {
                daySpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#CC8A30")), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Selected days get an amber color at 1.17 times the size. Unselected days get
                // gray at normal size.
                daySpannable.setSpan(new RelativeSizeSpan(1.17f), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                daySpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#C0C0C0")), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                daySpannable.setSpan(new RelativeSizeSpan(1.0f), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // ViewHolder의 TextView에 데이터 설정
        holder.title.setText(information.getAlarmName());
        holder.time.setText(am_pm + " " + time);
        holder.days.setText(daySpannable);
        // 이후 데이터 적용해야 함.
        holder.active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
        // Every row's switch is set on at bind time, whatever isActive holds.
        holder.active.setChecked(true);

        holder.menu.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), holder.menu);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_alarm_menu, popupMenu.getMenu());

            // The position captured at bind time is the one the menu acts on.
            popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(item, position));

            popupMenu.show();
        });
    }

    /**
     * Items are matched by the text of their title. Returning false for any other item leaves it
     * to the menu's default handling.
     */
    private boolean onMenuItemClick(MenuItem item, int position) {

        if (String.valueOf(item.getTitle()).contains("수정")) {
            showEditDialog(position);
            return true;
        } else if (String.valueOf(item.getTitle()).contains("삭제")){
            deleteAlarm(position);
            return true;
        }
        return false;
    }

    private void showEditDialog(int position) {
        // Retrieve the AlarmInformation object for the selected item
        AlarmInformation information = alarminfos.get(position);
        // This adapter and the shared list are passed along, so the dialog edits or appends
        // directly into what is displayed.
        AlarmDialog.showEditAlarmDialog(context, information, this, alarminfos);
    }

    /**
     * After the removal, the range change re-binds the rows from this position onward, so their
     * menu handlers capture their new positions.
     */
    private void deleteAlarm(int position) {
        AlarmInformation removed = alarminfos.remove(position); // 데이터 삭제
        // 사용자 알람 목록에서도 지워야 화면을 다시 열거나 알람을 다시 설정할 때 돌아오지 않음
        UserInfo.userInfo.getCasualAlarms().remove(removed);
        UserInfo.userInfo.getMedicationAlarms().remove(removed);
        UserInfo.userInfo.getInjectionAlarms().remove(removed);
        notifyItemRemoved(position); // 항목 제거 알림
        notifyItemRangeChanged(position, alarminfos.size()); // 이후 항목 업데이트
    }


    @Override
    public int getItemCount() {
        return alarminfos.size();  // 알람 목록 크기 반환
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    public static class AlarmViewHolder extends RecyclerView.ViewHolder {
        TextView title, time, days;
        Switch active;
        ImageButton menu;

        public AlarmViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_alarm_title);
            time = itemView.findViewById(R.id.item_alarm_time);
            days = itemView.findViewById(R.id.item_alarm_days);
            active = itemView.findViewById(R.id.switchActive);
            menu = itemView.findViewById(R.id.item_menu_button);
        }
    }
}
