/*
 * Upload callback that carries a message body and reports success, an error code with text, or
 * progress with a message.
 */
package com.dramero;

public interface UploadCallBack {

    public void setMessageBody(MessageBody messageBody);

    public MessageBody getMessageBody();

    public void onSuccess();

    public void onError(int error, String errorMsg);

    public void onProgress(int progress,String msg);
}
