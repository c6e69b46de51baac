/*
 * Carries one workflow instance for the lists and the detail screen. Fields that code reads and
 * writes directly are public; the rest sit behind getters and setters. Being Serializable, the
 * item can travel in an Intent or a Bundle. That works only while every object it holds is
 * Serializable too, including the VarEntity entries and whatever list approvals is given. Nothing
 * here checks which fields belong to which type of flow, so the fields a flow does not use keep
 * their defaults.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程列表的一行（我发起的、抄送我的、待我审批），也是详情页的 "appItem"：
 * id 是流程实例号，typeId 是服务器的 attr1（如“请假流程”），按类型填的字段直接公开。
 */
public class WorkFlowListItem implements Serializable {
    /**
     * Public text fields with no accessors. Each starts null, so a screen that shows one must
     * handle null for the flows that never set it.
     */
    public String attach, permissionId, formId, reason, fileno, filetitle, secrettype, responsetype, file, job,
            jobRequirement, entryname, entryuserid, entryroleid, entryorgid, entrystate, understanding, workSummary,
            companyRecommendation, userId, roleId, payReason, payMethod, payObject, bank, bankAccount, orderType,
            businesskey;
    /**
     * Both start at 0, which is also what a time that was never filled reads as.
     */
    public long entrydate, regularTime;
    /**
     * Kept as a double, unlike cost below, which is kept as text.
     */
    public double payTotal;
    /**
     * Starts empty, so it can be iterated without a null check. Because it is public, it can also
     * be replaced, with null as well.
     */
    public List<VarEntity> varList = new ArrayList<VarEntity>();

    /**
     * Private text fields behind accessors, all null until set. cost is text rather than a number.
     */
    private String id, taskId, title, typeId, subTypeId, subTypeName, approvalUserId, description, createUserId,
            notifyUserId, cost, startAddress, destAddress;
    /**
     * All are 0 until set. startTime and endTime are independent: nothing here keeps endTime after
     * startTime.
     */
    private long createTime, startTime, endTime;
    /**
     * Separate flags with separate setters; setting one never changes the other.
     */
    private boolean finish, allFinish;
    /**
     * Three separate lists, each starting empty. Their setters store the caller's list itself, so
     * later changes to that list show through the getters.
     */
    private List<String> attachments = new ArrayList<String>(), attachments1 = new ArrayList<String>(),
            files = new ArrayList<String>();
    /**
     * Typed List<?>, so any element type is accepted. It starts empty, and setApprovals replaces
     * it.
     */
    private List<?> approvals = new ArrayList<Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getSubTypeId() {
        return subTypeId;
    }

    public void setSubTypeId(String subTypeId) {
        this.subTypeId = subTypeId;
    }

    public String getSubTypeName() {
        return subTypeName;
    }

    public void setSubTypeName(String subTypeName) {
        this.subTypeName = subTypeName;
    }

    public String getApprovalUserId() {
        return approvalUserId;
    }

    public void setApprovalUserId(String approvalUserId) {
        this.approvalUserId = approvalUserId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getNotifyUserId() {
        return notifyUserId;
    }

    public void setNotifyUserId(String notifyUserId) {
        this.notifyUserId = notifyUserId;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public boolean isAllFinish() {
        return allFinish;
    }

    public void setAllFinish(boolean allFinish) {
        this.allFinish = allFinish;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachments1() {
        return attachments1;
    }

    public void setAttachments1(List<String> attachments1) {
        this.attachments1 = attachments1;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public void setApprovals(List<?> approvals) {
        this.approvals = approvals;
    }
}
