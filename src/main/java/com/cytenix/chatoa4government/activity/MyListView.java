/*
 * A ListView whose measured height grows to fit all of its rows instead of being capped by the
 * height its parent offers; the report detail screen uses it for its comment list.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }  
  
    public MyListView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
  
    public MyListView(Context context) {  
        super(context);  
    }  

	// Measure with a huge AT_MOST height so every row is laid out
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    
    	// The shift keeps the size inside the bits MeasureSpec reserves for size, since its top
    	// two bits hold the mode.
    	int expandSpec = MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2,    
           MeasureSpec.AT_MOST);    
       super.onMeasure(widthMeasureSpec, expandSpec);    
	}
}
