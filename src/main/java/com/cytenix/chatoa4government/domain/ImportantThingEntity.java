/*
 * A serializable record tying one item to a user. Both nested entities are created up front, so
 * neither starts null.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;

public class ImportantThingEntity implements Serializable {
    public Long importantId,thingId;
    public String type;//取值TASK,CALENDAR
    public long createTime;
    public String userId;
    public CalendarEntity calendarEntity=new CalendarEntity();
    public TaskEntity taskEntity=new TaskEntity();
}
