/*
 * Holds one comment on a work report. The id fields and text are public; createTime and the
 * attachment list go through accessors, and the list starts empty rather than null.
 */
package com.cytenix.chatoa4government.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作报告的一条评论（审批意见）：restapi/report/listByWorkReportId 的一行。
 */
public class ReportCommentListItem {
    /**
     * id and workreportId are kept as the server's strings, not parsed to numbers.
     */
    public String id, workreportId, userId, comment;
    private long createTime;
    private List<String> attachments = new ArrayList<String>();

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
