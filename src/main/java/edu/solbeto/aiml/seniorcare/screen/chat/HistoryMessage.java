/*
 * Converts a stored history record into a ChatMessage plus the date it belongs to.
 */
package edu.solbeto.aiml.seniorcare.screen.chat;

public class HistoryMessage {
    ChatMessage message;
    String date;

    public HistoryMessage(String date, String time, String speaker, String text) {
        this.date = date;
        // A time such as "14:30" becomes "14시 30분".
        String shownTime = time.replaceAll(":", "시 ");
        shownTime += "분";
        // Any speaker containing "assist" is treated as not sent by me.
        this.message = new ChatMessage(text, shownTime, !speaker.contains("assist"));
        System.out.println(shownTime);
    }

    public ChatMessage getMessage() {
        return this.message;
    }

    public String getDate() {
        return this.date;
    }
}
