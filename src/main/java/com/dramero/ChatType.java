/*
 * Stored ordinals fix the order, so only appending a constant keeps saved rows meaning the same.
 */
package com.dramero;

/**
 * 聊天类型：单聊、群聊、与自己的其它设备（电脑）聊天、聊天室。
 * The ordinal is stored (msg_record.msgType, conversation.type) and sent as an Intent extra.
 */
public enum ChatType {
	Chat,
	GroupChat,
	Chat2OtherResource,
	ChatRoom
}
