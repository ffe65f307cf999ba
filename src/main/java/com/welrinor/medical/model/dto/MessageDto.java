package com.welrinor.medical.model.dto;

import java.io.Serializable;

/**
 * One message of the message list: its month ("day" header), title, time, text and how many lines
 * it takes (2 or more gets a detail link).
 */
public class MessageDto implements Serializable {

    private final String day;
    private final String title;
    private final String time;
    private final String content;
    private final int lines;

    public MessageDto(String day, String title, String time, String content, int lines) {
        this.day = day;
        this.title = title;
        this.time = time;
        this.content = content;
        this.lines = lines;
    }

    public String getDay() {
        return day;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public int getLines() {
        return lines;
    }
}
