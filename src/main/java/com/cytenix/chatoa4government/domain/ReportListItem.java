/*
 * Holds one work report, both as a list row and as the detail page's data. Serializable, so it can
 * be put into an Intent or Bundle whole. The default attachments value is an ArrayList, which
 * serializes; a list passed to setAttachments must be serializable too.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作报告列表的一行，也是报告详情页的 "appItem"：type "0" 日报、"1" 周报、"2" 月报、"3" 年报。
 */
public class ReportListItem implements Serializable {
    /**
     * copytos and approver appear next to copytoNames and approverName; both forms are kept as the
     * strings they were stored as.
     */
    public String id, userId, type, copytos, approver, copytoNames, approverName, finishedtask, planedtask,
            unfinishedtask, summary, helptask, cid;
    private long createTime;
    private List<String> attachments = new ArrayList<String>();

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
