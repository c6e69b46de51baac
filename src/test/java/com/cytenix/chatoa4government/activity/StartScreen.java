/*
 * Renders the first screen the app hands on to into an image instead of asserting anything, so it
 * fails only if the start or the drawing throws.
 */
package com.cytenix.chatoa4government.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command, not one of the tests (its name is outside surefire's test patterns):
 * starts the stand-in server, opens the launcher SplashActivity as Android does, and when Splash has
 * handed on (to the login screen on a fresh install) writes what the screen shows to a PNG,
 * target/start-screen.png or the file named by -Dstart.png.
 * mvn -B test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		LoginFlow flow = new LoginFlow();
		try {
			flow.startApp();
			Activity screen = flow.next();
			// Runs pending main-thread work so the decor view is laid out first; createBitmap
			// rejects a zero width or height.
			LoginFlow.idle();
			View root = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Made absolute so the printed path can be found whatever the working directory was.
			File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("start: " + screen.getClass().getSimpleName() + " shown, written to " + png);
		} finally {
			// Closing in finally shuts the flow down even when rendering or writing fails.
			flow.close();
		}
	}
}
