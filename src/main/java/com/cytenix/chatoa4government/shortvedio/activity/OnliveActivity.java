package com.cytenix.chatoa4government.shortvedio.activity;

import com.cytenix.chatoa4government.activity.BaseActivity;

/**
 * 直播。只有 OAFragment 的"直播"分支启动它，而没有哪个应用磁贴叫这个名字，所以它只有类本身。
 */
public class OnliveActivity extends BaseActivity {
}
