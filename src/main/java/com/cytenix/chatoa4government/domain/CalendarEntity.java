/*
 * A serializable calendar event record with long timestamps, text fields, a status code and
 * attachment strings.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 日历实体类
 */

public class CalendarEntity implements Serializable{
    public long startTime,endTime,createTime,notificationTime;
    public String title,content,userId,participants;
    public int status;//0:未开始1:进行中2:已完成
    public List<String> attachs;
    public Long calendarId;
}
