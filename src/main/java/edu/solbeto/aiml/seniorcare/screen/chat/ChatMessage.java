/*
 * One chat line: its text, the time it was said and whether the user said it.
 */
package edu.solbeto.aiml.seniorcare.screen.chat;

public class ChatMessage {
    private final String message;
    private final String current_time;
    private final boolean sentByMe;

    public ChatMessage(String message, String current_time, boolean sentByMe) {
        this.message = message;
        this.current_time = current_time;
        this.sentByMe = sentByMe;
    }

    public String getMessage() {
        return message;
    }

    public String getCurrent_time() {
        return current_time;
    }

    public boolean isSentByMe() {
        return sentByMe;
    }
}
