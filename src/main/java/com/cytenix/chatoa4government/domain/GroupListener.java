/*
 * A callback interface with one method that takes a single boolean.
 */
package com.cytenix.chatoa4government.domain;

public interface GroupListener {
    void onSucess(boolean isDelOwn);
}
