/*
 * The activity calls checkPermissionX before the guarded action and, when it returns false, passes
 * its own onRequestPermissionsResult on to this class. The result picks the success or the fail
 * annotation, and invokeAnnotated walks the activity's class hierarchy to call the first method
 * that matches. No state is kept between the two calls; the request code is the only link.
 */
package com.dramero.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks them, asks for the missing ones, and hands the answer on to the
 * activity's method annotated @PermissionSuccess or @PermissionFail with the same request code.
 */
public class PermissionTool {

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when all permissions are granted; otherwise asks the activity for the missing
     * ones with requestCode and returns false. Only an Activity can ask: anything else gets false.
     */
    public static boolean checkPermissionX(Object object, int requestCode, String... permissions) {
        if (!(object instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) object;
        // Only the missing permissions are requested; ones already granted are left out.
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (!checkPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        // The answer comes later through the activity's onRequestPermissionsResult, which must
        // call this class for the annotated methods to run.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), requestCode);
        return false;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, which Android gives when the request is interrupted, counts as refused;
        // [GRANTED, DENIED] also counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        invokeAnnotated(activity, granted ? PermissionSuccess.class : PermissionFail.class, requestCode);
    }

    private static void invokeAnnotated(Object target, Class<? extends Annotation> type, int requestCode) {
        // Searches the runtime class first and then its superclasses, so a subclass method wins
        // over an inherited one with the same code.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Annotation annotation = method.getAnnotation(type);
                if (annotation == null) {
                    continue;
                }
                // Reading requestCode needs the concrete annotation type, so the annotation is
                // cast to whichever of the two was searched for.
                int code = annotation instanceof PermissionSuccess
                        ? ((PermissionSuccess) annotation).requestCode()
                        : ((PermissionFail) annotation).requestCode();
                if (code != requestCode) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // The method is called with no arguments; a handler that takes parameters
                    // makes invoke throw IllegalArgumentException, which is not caught here.
                    method.invoke(target);
                } catch (InvocationTargetException e) {
                    // An exception thrown by the handler is rethrown unwrapped where possible, so
                    // the caller sees the handler's own failure.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                // Stops after the first match; when no method matches, nothing is called.
                return;
            }
        }
    }
}
