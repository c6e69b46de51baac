/*
 * Looks up a user by username through the chat SDK and loads the avatar into an ImageView. The
 * stored avatar URL gets the suffix "x200.jpg" appended, and the default drawable is used when
 * there is no avatar.
 */
package com.cytenix.chatoa4government.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.cytenix.chatoa4government.R;

public class UserUtils {

    /**
     * 根据username获取相应user
     */
    public static  User getUserInfo(String username){
        return ChatSDK.Instance().getUserByUserId(username);
    }

    /**
     * 设置用户头像
     * @param username
     */
    public static void setUserAvatar(Context context, String username, ImageView imageView){
    	User user = getUserInfo(username);
        if (user != null) {
            if (!TextUtils.isEmpty(user.getAvatar())) {
                ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", imageView);
            } else {
                imageView.setImageResource(R.drawable.default_avatar);
            }
        }else{
            // The SDK has no record for this name. If it matches the logged-in user from
            // COMMON_DATA, that avatar is used. username must be non-null here, or equals throws.
            if (username.equals(COMMON_DATA.myUserInfo.getUsername())) {
                ImageLoader.getInstance().displayImage(COMMON_DATA.myUserInfo.getAvatar() + "x200.jpg", imageView);
            }else{
                imageView.setImageResource(R.drawable.default_avatar);
            }
        }
    }
}
