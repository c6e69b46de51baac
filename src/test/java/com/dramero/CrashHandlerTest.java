/*
 * Checks that the crash handler installed by the application's onCreate logs an uncaught exception
 * from any thread under the CrashHandler tag as an error, with the thread name in the message. It
 * then checks that the handler passes the very same exception on to the handler that was the
 * default before it.
 */
package com.dramero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cytenix.chatoa4government.DrameRoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedOnToTheDefaultHandler() throws Exception {
        // Saved so the finally block can restore it; otherwise the handler chain built here would
        // carry over into later tests in the same JVM.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());
        // The system's handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            // The app's process starts.
            ((DrameRoApplication) RuntimeEnvironment.getApplication()).onCreate();

            final RuntimeException crash = new IllegalStateException("同步失败");
            // Thrown on a separate, named thread so that nothing catches it there; join waits for
            // the handler chain to finish before the checks run.
            Thread worker = new Thread(() -> {
                throw crash;
            }, "AsyncWorker");
            worker.start();
            worker.join();

            // Exactly one hand-on, with the same object, shows that the app's handler forwarded
            // the exception rather than swallowing or wrapping it.
            assertEquals(Collections.singletonList(crash), handedOn);
            List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("CrashHandler");
            assertEquals(1, logged.size());
            assertEquals(Log.ERROR, logged.get(0).type);
            assertSame(crash, logged.get(0).throwable);
            assertTrue(logged.get(0).msg, logged.get(0).msg.contains("AsyncWorker"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
