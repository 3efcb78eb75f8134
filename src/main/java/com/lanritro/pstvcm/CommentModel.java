package com.lanritro.pstvcm;

/**
 * One comment of a video: the commenter's name, the text and the date as the server gives them.
 */
public class CommentModel {

    private final String id;
    private final String username;
    private final String message;
    private final String date;

    public CommentModel(String id, String username, String message, String date) {
        this.id = id;
        this.username = username;
        this.message = message;
        this.date = date;
    }

    public String getUsername() {
        return username;
    }

    public String getComment() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
