package com.beldazo.zaq.data;

/**
 * One zaq of a conversation. The date comes as "yyyy-MM-ddTHH:mm:ss", and the text of an image
 * zaq is the id of its image.
 */
public class ChatMessage {

    private String sender;
    private String text;
    private String date;
    private boolean image;

    public ChatMessage(String sender, String text, String date, boolean image) {
        this.sender = sender;
        this.text = text;
        this.date = date;
        this.image = image;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public boolean isImage() {
        return image;
    }
}
