package com.cytenix.chatoa4government.activity;

/**
 * Base of the screens that draw together with the status bar (splash, menus, call and image
 * screens); it adds nothing to BaseActivity.
 */
public class BaseTogetherStatusBarActivity extends BaseActivity {
}
