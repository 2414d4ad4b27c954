/*
 * Converts a stored history record into a ChatMessage plus the date it belongs to.
 */
package edu.solbeto.aiml.seniorcare.screen.chat;

public class HistoryMessage {
    ChatMessage message;
    String date;

    public HistoryMessage(String Date, String RegDate, String Speaker, String text) {
        this.date = Date;
        // A time such as "14:30" becomes "14시 30분".
        String time = RegDate.replaceAll(":", "시 ");
        time += "분";
        // Any speaker containing "assist" is treated as not sent by me.
        this.message = new ChatMessage(text, time, !Speaker.contains("assist"));
        System.out.println(time);
    }

    public ChatMessage getMessage() {
        return this.message;
    }

    public String getDate() {
        return this.date;
    }
}
