/*
 * Shows how PermissionTool links runtime permission requests to the requesting activity's methods
 * that carry PermissionSuccess or PermissionFail for a request code. checkPermissionX returns
 * false and asks for the permissions when any of them is missing. onRequestPermissionsResult then
 * calls the success method when every result is granted, the fail method when one is denied, and
 * neither when the code has no annotated method.
 */
package com.dramero.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionToolTest {

    private static final int REQUEST_CALL = 7;

    /** An activity that reacts to the answer of its request as the call screens do. */
    public static class CallActivity extends Activity {
        /**
         * Counters raised by the annotated methods; the tests read them to see which method was
         * called.
         */
        int granted;
        int refused;

        /**
         * The success method is private and the fail method public, so PermissionTool finds and
         * calls annotated methods whatever their access.
         */
        @PermissionSuccess(requestCode = REQUEST_CALL)
        private void requestSuccess() {
            granted++;
        }

        @PermissionFail(requestCode = REQUEST_CALL)
        public void requestFail() {
            refused++;
        }
    }

    @Test
    public void missingPermissionIsAskedForAndAGrantCallsTheSuccessMethod() {
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();

        // Robolectric starts with nothing granted, so the check fails and requests both
        // permissions under the given code.
        assertFalse(PermissionTool.checkPermissionX(activity, REQUEST_CALL, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(REQUEST_CALL, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // Granting in the shadow application is what lets the later check pass; the result
        // callback alone does not change what the system reports.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PermissionTool.onRequestPermissionsResult(activity, REQUEST_CALL, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(1, activity.granted);
        assertEquals(0, activity.refused);
        assertTrue(PermissionTool.checkPermissionX(activity, REQUEST_CALL, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void oneRefusalOrAnotherRequestCodeDoesNotCountAsAGrant() {
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        // One denial out of two results is enough for the fail method to run instead of the
        // success one.
        PermissionTool.onRequestPermissionsResult(activity, REQUEST_CALL, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, activity.granted);
        assertEquals(1, activity.refused);

        // A result under a code with no annotated method calls neither method, so the counters
        // keep their values.
        PermissionTool.onRequestPermissionsResult(activity, REQUEST_CALL + 1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, activity.granted);
        assertEquals(1, activity.refused);
    }
}
