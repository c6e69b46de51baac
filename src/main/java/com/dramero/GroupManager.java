/*
 * A lazily created single instance that passes group lookups through to ChatSDK. syncAllGroups
 * asks ChatSDK for the group list changed since the stored group update time, then returns the map
 * from getAllGroups.
 */
package com.dramero;

import java.util.Map;

public class GroupManager {

	private static GroupManager instance;

	public static GroupManager getInstance() {
		if (instance == null)
			instance = new GroupManager();
		return instance;
	}

	GroupManager() {
		
	}

	public Group getGroup(String groupId) {
		return ChatSDK.Instance().getGroup(groupId);
	}

	public Map<String, Group> getAllGroups() {
		return ChatSDK.Instance().getAllGroups();
	}
	
	public Map<String, Group> syncAllGroups() {
		UpdateTime updatetime = ChatSDK.Instance().getUpdateTime();
		// Passes ChatSDK's stored group last-update time and the current login state to groupList.
		ChatSDK.Instance().groupList(updatetime.getGroupLastTime(), ChatSDK.Instance().isLogined());
		return getAllGroups();
	}

	public void addGroupListener(GroupListener listener) {

	}

	public void removeGroupListener(GroupListener listener) {

	}
	
	public void addGroupRemoveListener(GroupRemoveListener listener) {

	}
	
	public void removeGroupRemoveListener(GroupRemoveListener listener) {

	}

	public void addMember(GroupMember member) {

	}

}
