/*
 * Mutable bean for department data: the id, name, description, order and parent department id each
 * have a setter and a getter, and any field that was never set keeps its Java default value.
 */
package com.dramero;

public class Department {
	private String createTime;
	private String departDesc;
	private String departId;
	private String departName;
	/**
	 * This is a primitive, so a department whose order was never set reports 0, while the string
	 * fields report null.
	 */
	private int departOrder;
	private Boolean isValid;
	private String parentDepartId;
	private String updateTime;

	public void setDepartId(String departId) {
		this.departId = departId;
	}

	public String getDepartId() {
		return this.departId;
	}

	public void setDepartDesc(String departDesc) {
		this.departDesc = departDesc;
	}

	public String getDepartDesc() {
		return this.departDesc;
	}

	public void setDepartOrder(int departOrder) {
		this.departOrder = departOrder;
	}

	public int getDepartOrder() {
		return this.departOrder;
	}
	public void setDepartName(String departName) {
		this.departName = departName;
	}
	
	public String getDepartName() {
		return this.departName;
	}
	
	public void setParentDepartId(String parentDepartId) {
		this.parentDepartId = parentDepartId;
	}
	
	public String getParentDepartId() {
		return this.parentDepartId;
	}
}
