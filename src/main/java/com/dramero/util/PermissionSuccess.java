/*
 * PermissionTool searches from the activity's own class up through its superclasses and calls only
 * the first method it finds with a matching code.
 */
package com.dramero.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the no-argument method of an activity that PermissionTool.onRequestPermissionsResult calls
 * when every permission asked with requestCode was granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionSuccess {
    /**
     * Compared with the requestCode the result arrives with.
     */
    int requestCode();
}
