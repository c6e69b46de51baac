/*
 * Mutable holder of an id and an isDepart flag that is read and written through getter and setter
 * pairs; the flag starts out false.
 */
package com.dramero;

public class DepartOrUser {
	private String id;
	private boolean isDepart;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}
	
	public void setIsDepart(boolean isDepart) {
		this.isDepart = isDepart;
	}
	
	public boolean getIsDepart() {
		return this.isDepart;
	}
}
