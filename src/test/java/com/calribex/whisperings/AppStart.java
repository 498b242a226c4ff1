/*
 * Launches the app as the other tests do, lets it settle for 500 ms, then draws the window's decor
 * view into an ARGB bitmap and saves it as a PNG under target/start. The native graphics mode is
 * needed so that drawing produces real pixels.
 */
package com.calribex.whisperings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -Pstart test): launches the app from its launcher activity under Robolectric with the stand-in
 * servers running, creates the services it starts, and saves a picture of the window that shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		launchApp();
		idle(500);
		View window = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/start/now-playing.png");
		// Creates target/start if it is missing, so the write does not fail on a clean build.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
