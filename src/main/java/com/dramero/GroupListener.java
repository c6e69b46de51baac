/*
 * A callback pair that reports only success or failure of an operation.
 */
package com.dramero;

public interface GroupListener {
	/**
	 * 操作成功时的回调
	 */
	public void onSucess();

	/**
	 * 操作失败时的回调
	 */
	public void onError();
}
