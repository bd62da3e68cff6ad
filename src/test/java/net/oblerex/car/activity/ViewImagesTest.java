/*
 * Tests ViewImages against a local HTTP server that returns the same PNG for every path, so a
 * URL's name only decides its cache file name. Tests open the viewer through Start.open and read
 * the image matrix to check scale and translation. They also send made-up touch events whose times
 * keep rising, so gestures are seen in order.
 */
package net.oblerex.car.activity;

import static android.app.Activity.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.oblerex.car.util.AppConstants;
import net.oblerex.car.util.AppContex;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewImagesTest {
	static String base;
	/**
	 * Event clock per test instance; each touch event comes 100 ms after the previous one.
	 */
	long time;

	// Any name gets a 640x400 image
	@BeforeClass
	public static void serve() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/test/resources/image.png"));
		// Port 0 lets the system choose a free port, which is read back for base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	/**
	 * Prefixes the names in place, so the caller's array changes too.
	 */
	static ViewImages open(String... names){
		for(int i = 0; i < names.length; i++)
			names[i] = base + names[i];
		return Start.open(0, names);
	}
	/**
	 * Matrix values are row-major: index 0 is the x scale, 2 the x translation and 5 the y
	 * translation.
	 */
	static float matrix(ViewImages a, int i){
		float[] values = new float[9];
		a.imageView.getImageMatrix().getValues(values);
		return values[i];
	}
	/**
	 * Each value in x is one pointer, whose id is its index, all at y = 100.
	 */
	void touch(ViewImages a, int action, float... x){
		int[] ids = new int[x.length];
		PointerCoords[] points = new PointerCoords[x.length];
		for(int i = 0; i < x.length; i++){
			ids[i] = i;
			(points[i] = new PointerCoords()).x = x[i];
			points[i].y = 100;
		}
		// The down time stays 0 and only the event time advances; precision is 1 and the remaining
		// fields are 0.
		a.imageView.dispatchTouchEvent(obtain(0, time += 100, action, x.length, ids, points, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void opensFittedCentredAndPreloadsNext(){
		ViewImages a = open("a.png", "next.png");
		// The fit scale is the smaller of the two view-to-image ratios; for example, a 480x800
		// view gives min(0.75, 2) = 0.75.
		float fit = Math.min(a.imageView.getWidth() / 640f, a.imageView.getHeight() / 400f);
		assertEquals(fit, matrix(a, 0), 1e-4f);
		// The vertical offset centres the scaled height: at 0.75 the image is 300 high, so (800 -
		// 300) / 2 = 250.
		assertEquals((a.imageView.getHeight() - 400 * fit) / 2, matrix(a, 5), 0.5f);
		File next = new File(AppConstants.SDCARD_PATH + "/ObleRex/Car/cache/next.png");
		// next.png should be downloaded in the background while a.png shows; opening it afterwards
		// must give the same fit.
		Start.await(next::exists);
		assertEquals(fit, matrix(open("next.png"), 0), 1e-4f);
	}
	@Test
	public void offlineLoadsNothing(){
		Start.offline();
		assertNull(open("a.png").imageView.getDrawable());
		assertEquals("Network not available", getTextOfLatestToast());
	}
	@Test
	public void badAddressFailsAndSaveThenFails(){
		// Connecting to port 1 on loopback is expected to be refused, so the download fails.
		ViewImages a = Start.open(0, "http://127.0.0.1:1/bad.png");
		assertFalse(a.loadingDialog.isShowing());
		assertEquals("Fail", getTextOfLatestToast());
		Start.tap(a, "zoomin_btn");
		Start.tap(a, "save_btn");
		// Two toasts in all: the "Fail" shown on opening, and one more after the taps, which is
		// also "Fail".
		assertEquals(2, shownToastCount());
		assertEquals("Fail", getTextOfLatestToast());
	}
	@Test
	public void zoomButtonsStayBetweenFitAndMax(){
		ViewImages a = open("a.png");
		float fit = matrix(a, 0);
		// Thirty zoom-ins are expected to reach maxScale and thirty zoom-outs to return exactly to
		// fit, so neither end may overshoot.
		for(int i = 0; i < 60; i++){
			Start.tap(a, i < 30 ? "zoomin_btn" : "zoomout_btn");
			if(i == 29)
				assertEquals(a.maxScale, matrix(a, 0), 1e-3f);
		}
		assertEquals(fit, matrix(a, 0), 1e-4f);
	}
	@Test
	public void dragsAndPinchesZoomedImage(){
		ViewImages a = open("a.png");
		Start.tap(a, "zoomin_btn");
		float x = matrix(a, 2), scale = matrix(a, 0);
		touch(a, ACTION_DOWN, 100);
		touch(a, ACTION_MOVE, 130);
		// One pointer moving 30 px must shift the x translation by exactly 30 and leave the scale
		// unchanged.
		assertEquals(x + 30, matrix(a, 2), 1e-3f);
		// A second pointer goes down 50 px from the first. Moving it to 200 doubles the gap to
		// 100, so the scale must double.
		touch(a, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 150);
		touch(a, ACTION_MOVE, 100, 200);
		assertEquals(scale * 2, matrix(a, 0), 1e-4f);
	}
	@Test
	public void doubleTapZoomsThenRefits(){
		ViewImages a = open("a.png");
		float fit = a.currentScale;
		for(int i = 0; i < 8; i++){
			// The eight events make four taps 100 ms apart. The second tap (i == 3) completes a
			// double tap and zooms in, and the fourth tap refits.
			touch(a, i % 2 == 0 ? ACTION_DOWN : ACTION_UP, 100);
			if(i == 3)
				assertEquals(fit * a.doubleTapScale, matrix(a, 0), 1e-4f);
		}
		assertEquals(fit, matrix(a, 0), 1e-4f);
	}
	@Test
	public void flingShowsNextButNotPastEnd(){
		ViewImages a = open("a.png", "b.png");
		Object first = a.imageView.getDrawable();
		for(int i = 0; i < 2; i++){
			// A leftward drag from 250 to 50 should go to the next image. The second round starts
			// on the last image and must leave position at 1.
			touch(a, ACTION_DOWN, 250);
			touch(a, ACTION_MOVE, 150);
			touch(a, ACTION_UP, 50);
			Start.settle(a);
			assertEquals(1, a.position);
			assertNotSame(first, a.imageView.getDrawable());
		}
	}
	@Test
	public void savesShownImage(){
		Start.tap(open("a.png"), "save_btn");
		assertEquals("Success", getTextOfLatestToast());
		// The image is saved one folder above the cache, under the file name taken from the URL.
		assertTrue(new File(AppConstants.SDCARD_PATH + "/ObleRex/Car/a.png").exists());
	}
	@Test
	public void setsCroppedWallpaperUnlessCancelled(){
		ViewImages a = open("a.png");
		Start.tap(a, "set_wallpaper_btn");
		assertEquals("Success", getTextOfLatestToast());
		// Width 640 shows the whole downloaded image became the wallpaper once Start.tap answered
		// the crop.
		assertEquals(640, shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		// A picked image, its crop cancelled, then done
		a.onActivityResult(12, RESULT_OK, new Intent().setData(Uri.fromFile(new File("src/test/resources/small.png"))));
		Intent crop = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(crop, RESULT_CANCELED, null);
		// The cancel adds no toast; the count stays at the one "Success" from the earlier tap.
		assertEquals(1, shownToastCount());
		shadowOf(a).receiveResult(crop, RESULT_OK, null);
		Start.settle(a);
		// Width 9 must come from the picked file, not from the 640-wide download.
		assertEquals(9, shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
	}
	@Test
	public void backButtonAndKeyClose(){
		ViewImages a = open("a.png");
		Start.tap(a, "back_btn");
		assertTrue(a.isFinishing());
		a = open("a.png");
		// With a null event, onKeyDown is expected to act on the key code alone.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}
	@Test
	public void appContexIsTheApplication(){
		// Robolectric builds the application named in the manifest, so this checks that it is
		// AppContex.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContex);
	}
}
