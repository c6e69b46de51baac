/*
 * Public-field record of a permission entry: identity, hierarchy, display, button settings and
 * timestamps.
 */
package com.dramero.bean;

public class Permission {
	public String id, name, description, type, layer, parentId, resUrl;
	public String icon, btnId, sort, flag, isValid;
	public String checked;
	public String btnFun, cid;
	public long createTime, updateTime;
	
}
