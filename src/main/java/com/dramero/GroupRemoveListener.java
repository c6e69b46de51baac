package com.dramero;

/**
 * Implements every group change callback with an empty body, so a subclass overrides only the
 * events it needs.
 */
public class GroupRemoveListener implements GroupChangeListener {
	/**
	 * 当收到加群邀请时的回调
	 * 
	 * @param groupId
	 *            群id
	 * @param groupName
	 *            群名
	 * @param inviter
	 *            邀请者
	 * @param reason
	 *            加群理由
	 */
	@Override
	public void onInvitationReceived(String groupId, String groupName,
			String inviter, String reason) {
	}

	/**
	 * 当加群邀请被接受时的回调
	 * 
	 * @param groupId
	 * @param invitee
	 * @param reason
	 */
	@Override
	public void onInvitationAccpted(String groupId, String invitee,
			String reason) {
	}

	/**
	 * 当加群邀请被拒绝时的回调
	 * 
	 * @param groupId
	 * @param invitee
	 * @param reason
	 */
	@Override
	public void onInvitationDeclined(String groupId, String invitee,
			String reason, String flag) {
	}

	/**
	 * 当用户被移除出群时的回调
	 * 
	 * @param groupId
	 * @param roomName
	 */
	@Override
	public void onUserRemoved(String groupId, String roomName) {
	}

	/**
	 * 当群被解散时的回调
	 * 
	 * @param groupId
	 * @param groupName
	 */
	@Override
	public void onGroupDestroy(String groupId, String groupName) {
	}
	
	/**
	 * 刷新群时的回调
	 */
	@Override
	public void onRefleshGroup() {
	}
}
