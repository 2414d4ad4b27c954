/*
 * Data holder for one alarm: its name, a 오전/오후 marker, a time string, a seven-character day
 * string, repeat and active flags, and a type label. The constructor takes the type as an int and
 * stores a Korean label instead. getHour and getMinute work out numbers by splitting the time
 * string at ':'.
 */
package edu.solbeto.aiml.seniorcare.screen.infos.alarms;

public class AlarmInformation {
    private String alarmName;
    private String am_pm;
    private String time;
    private String days;
    private boolean weekRepeat;
    private boolean isActive;
    private String alarm_type;

    public AlarmInformation(String alarmName, String am_pm, String time, String days, boolean weekRepeat, boolean isActive, int alarm_type) {
        this.alarmName = alarmName;
        this.am_pm = am_pm;
        this.time = time;
        this.days = days;
        this.weekRepeat = weekRepeat;
        this.isActive = isActive;
        // 0 maps to 대화 알람 and 1 to 복약 알람. Any other value, such as 2 or -1, maps to 주사 알람.
        this.alarm_type = (alarm_type == 0) ? "대화 알람" : (alarm_type == 1) ? "복약 알람" : "주사 알람";
    }

    public String getAlarmType() {
        return alarm_type;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public void setAm_pm(String am_pm) {
        this.am_pm = am_pm;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setWeekRepeat(boolean weekRepeat) {
        this.weekRepeat = weekRepeat;
    }
    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getAlarmName() {
        return alarmName;
    }
    public String getAm_pm() {
        return am_pm;
    }

    public String getTime() {
        return time;
    }

    public String getDays() {
        return days;
    }

    public boolean isWeekRepeat() {
        return weekRepeat;
    }

    public int getHour() {
        // For example, "9:05" gives 9. Time text with nothing parseable before a colon makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(time.split(":")[0]);
    }

    public int getMinute() {
        // For example, "9:05" gives 5. Text with no colon has no second piece, so indexing [1]
        // throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(time.split(":")[1]);
    }
}
