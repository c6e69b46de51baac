/*
 * A serializable pair of id and name for one cost item.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;

/**
 * 统计费用项
 */

public class CostItem implements Serializable {
    public String costId,costName;
}
