/*
 * Holds one group chat's metadata and its members, keyed by username in a LinkedHashMap. Members
 * are added one at a time or from a list, and the live map is exposed directly. getMembersDetail
 * builds a sorted member list. Where ChatSDK has a user for a member's username it uses that user,
 * and it moves the first member with group role "10" to the front.
 */
package com.dramero;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class Group extends ChatObject {

	public String header;

	private String groupId;

	private String groupname;
	
	private String groupDesc;
	
	private boolean isOwner=false;
	private boolean isAdmin=false;
	
	/**
	 * Keyed by username, so adding a user whose username is already present replaces that entry
	 * and keeps its original insertion position.
	 */
	private Map<String, User> members;
	
	private String groupPicUrl;
	
	private String isValid;
	

	public Group() {
		members = new LinkedHashMap<String, User>();
		setChatType(ChatType.GroupChat);
	}
	
	/**
	 * Unlike the no-argument constructor, this one does not call setChatType.
	 */
	public Group(String groupname) {
		members = new LinkedHashMap<String, User>();
		this.groupname = groupname;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupname;
	}

	public void setGroupName(String groupname) {
		this.groupname = groupname;
	}
	
	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public void setGroupPicUrl( String groupPicUrl ) {
		this.groupPicUrl = groupPicUrl;
	}

	public String getGroupPicUrl( ) {
		return groupPicUrl;
	}
	
	
	public boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
	
	public boolean getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public List<User> getMembersDetail(){
		// The TreeMap sorts by the string of create time followed by username, compared character
		// by character. For example, "100alice" sorts before "20bob". Two members with the same
		// combined key collapse into one entry.
		Map<String, User> mapNew = new TreeMap<String, User>();
		for(User member : members.values()){
			// Prefers the user object ChatSDK holds for this username and falls back to the stored
			// member when the lookup returns null.
			User user = ChatSDK.Instance().getUserByUserId(member.getUsername());
			if( null != user) {
				mapNew.put(member.getGroupCreateTime()+member.getUsername(), user);
			} else {
				mapNew.put(member.getGroupCreateTime()+member.getUsername(), member);
			}
		}
		
		// The member with group role "10" is moved to the head of the list
		User owner = null;
		List<User> users = new ArrayList<User>(mapNew.values());
		for(User user : users) {
			if(!StringUtils.isEmpty(user.getGroupRole()) && user.getGroupRole().equals("10")) {
				owner = user;
				break;
			}
		}
		
		if (null != owner) {
			// The member is looked up again in ChatSDK before it is reinserted at index 0. The
			// stored object is used only if that lookup returns null.
			users.remove(owner);
			User usernew = ChatSDK.Instance().getUserByUserId(owner.getUsername());
			if( null != usernew) users.add(0, usernew);
			else users.add(0, owner);
		}
				
		return users;
	}
	
	/**
	 * Returns the backing map itself, so changes made through it alter this group's members.
	 */
	public Map<String, User> getMembersMap(){
		return members;
	}
	
	public void setMembersDetail(List<User> userlist){
		for(User user : userlist) {
			members.put(user.getUsername(), user);
		}
	}
	
	public void addMember(User user) {
		members.put(user.getUsername(), user);
	}
	
	public void deleteMember(User user) {
		members.remove(user.getUsername());
	}
	
	/**
	 * Reports the member count as a decimal string, so three members give "3".
	 */
	public String getAffiliationsCount() {
		return Integer.valueOf(members.size()).toString();
	}

	public String getIsValid() {
		return isValid;
	}

	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}
	
}
