package com.dramero;

/**
 * 用户下载文件的callback
 */
public interface DownCallBack {
	public void onSuccess();

	/**
	 * @param error
	 *            error code
	 * @param msg
	 *            error msg
	 */
	public void onError(int error, String msg);

	/**
	 * @param progress
	 * @param status
	 */
	public void onProgress(int progress, String status);
}
