package com.altarix.clases;

/**
 * One chat line: left is true for the driver's messages, false for the client's own.
 */
public class ChatMessage {
    public boolean left;
    public String message;
    public String hora;

    public ChatMessage(boolean left, String message, String hora) {
        this.left = left;
        this.message = message;
        this.hora = hora;
    }
}
