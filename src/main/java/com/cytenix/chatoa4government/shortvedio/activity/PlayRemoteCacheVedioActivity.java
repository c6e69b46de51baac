package com.cytenix.chatoa4government.shortvedio.activity;

import com.cytenix.chatoa4government.activity.BaseActivity;

/**
 * 长视频。只有 OAFragment 的"长视频"分支启动它，而没有哪个应用磁贴叫这个名字，所以它只有类本身。
 */
public class PlayRemoteCacheVedioActivity extends BaseActivity {
}
