/*
 * A serializable task record. percent is an Integer, so it stays null until set, while status and
 * the times default to zero.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;
import java.util.List;

public class TaskEntity implements Serializable {
    public Long taskId;
    public String title,content,userId,principal,participants,copytos;
    public long startTime,endTime,createTime,notificationTime;
    public int  status;//0.待提交,1.执行中,2.待审核,3.驳回,4.完成,5.关闭
    public Integer percent;//完成百分比
    public List<String> attachs;
}
