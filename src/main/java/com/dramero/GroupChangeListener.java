/*
 * Callbacks for group events: an invitation received, accepted or declined, a user removed, the
 * group destroyed, and a group refresh.
 */
package com.dramero;

public interface GroupChangeListener {
	public void onInvitationReceived(String groupId, String groupName,
			String inviter, String reason);

	public void onInvitationAccpted(String groupId, String inviter,
			String reason);

	public void onInvitationDeclined(String groupId, String invitee,
			String reason, String flag);

	public void onUserRemoved(String groupId, String groupName);

	public void onGroupDestroy(String groupId, String groupName);
	
	public void onRefleshGroup();
}
