/*
 * A dialog that is sized on request: after construction, a call to init sets its width to 80% of
 * the display's shorter side and lets its height follow the content.
 */
package com.cytenix.chatoa4government.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

/**
 * 公共弹出框
 */

public class CommonDialog extends Dialog {
    Context context;
    public CommonDialog(Context context) {
        super(context);
        this.context=context;
    }

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context=context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    public void init(Context context){
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params=getWindow().getAttributes();
        params.height=WindowManager.LayoutParams.WRAP_CONTENT;
        // Using the shorter side keeps the width the same in either orientation: a 1080x1920
        // display gives (int)(1080*0.8) = 864 pixels.
        params.width=(int) ((display.getWidth()<display.getHeight()?display.getWidth():display.getHeight())*0.8);
        getWindow().setAttributes(params);

    }

}
