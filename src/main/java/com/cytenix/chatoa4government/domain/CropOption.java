/*
 * Groups a title, an icon and an Intent together for one selectable entry.
 */
package com.cytenix.chatoa4government.domain;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
