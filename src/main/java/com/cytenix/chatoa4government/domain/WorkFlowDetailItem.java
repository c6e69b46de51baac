/*
 * Holds one step of a workflow's history as plain fields with getters and setters. Being
 * Serializable, the whole item can be put into an Intent or a Bundle.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程的一步（getTaskDetail 的一项）：id 是流程实例号，userId 是这一步的处理人，
 * state 是处理完后的结果文字，isNeedReview 决定同意时要不要、从哪里选下一位审批人。
 */
public class WorkFlowDetailItem implements Serializable {
    /**
     * All text fields start null. isNeedReview is text, not a boolean, so any test on it is a
     * string comparison.
     */
    private String id, taskId, title, userId, userName, state, description, isNeedReview;
    /**
     * Stays 0 until a time is set.
     */
    private long createTime;
    /**
     * False until set, so a fresh item reads as not finished.
     */
    private boolean finish;
    /**
     * Starts as an empty list, so a step without attachments can be read without a null check.
     * setAttachments stores the caller's list itself, null included, and getAttachments then
     * returns that list.
     */
    private List<String> attachments = new ArrayList<String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIsNeedReview() {
        return isNeedReview;
    }

    public void setIsNeedReview(String isNeedReview) {
        this.isNeedReview = isNeedReview;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
