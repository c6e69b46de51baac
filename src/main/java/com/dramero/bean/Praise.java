/*
 * Public-field record of one praise: ids, author name and times.
 */
package com.dramero.bean;

public class Praise {
	public String id, talkId, userId, name, time, updateTime;
}
