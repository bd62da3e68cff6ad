/*
 * Opens ViewImages in Robolectric from system properties, taps views by resource name, and prints
 * the latest toast and scale after each step. ViewImagesTest reuses its helpers. open builds the
 * viewer intent, settle idles the main looper until both dialogs are closed, and tap clicks a view
 * and answers any crop request.
 */
package net.oblerex.car.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.oblerex.car.model.ImageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

// The start: Robolectric hosts ViewImages, this acts as the crop app
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		// With -Doffline=true the active network is cleared before opening, so isNetworkAvailable
		// gives 0.
		if(Boolean.getBoolean("offline"))
			offline();
		ViewImages a = open(Integer.getInteger("position", 0), System.getProperty("images", "").split(","));
		// "open" is put first so the state just after opening prints first; with no taps,
		// "open,".split gives just ["open"], because trailing empty strings are dropped.
		for(String id : ("open," + System.getProperty("taps", "")).split(",")){
			if(!id.equals("open"))
				tap(a, id);
			System.out.println(id + ": toast " + ShadowToast.getTextOfLatestToast() + ", scale " + a.currentScale);
		}
	}
	static void offline(){
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}
	static ViewImages open(int position, String... urls){
		ArrayList<ImageInfo> list = new ArrayList<>();
		for(String url : urls){
			ImageInfo info = new ImageInfo();
			info.url = url;
			// The file name is whatever follows the last slash. A URL with no slash is used whole,
			// since lastIndexOf gives -1 and the substring starts at 0.
			info.fileName = url.substring(url.lastIndexOf('/') + 1);
			list.add(info);
		}
		Intent intent = new Intent().putExtra("viewType", "viewSearch").putExtra("imgList", list).putExtra("position", position);
		ViewImages a = Robolectric.buildActivity(ViewImages.class, intent).setup().get();
		settle(a);
		return a;
	}
	/**
	 * Polls up to 500 times, 20 ms apart, so about 10 seconds, running queued main-looper work
	 * each round so AsyncTask results arrive. A timeout does not fail here; the caller's asserts
	 * must catch it.
	 */
	static void await(BooleanSupplier done){
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++){
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(20000000);
		}
	}
	static void settle(ViewImages a){
		// A dialog counts as done when it was never created or is no longer showing.
		await(() -> (a.loadingDialog == null || !a.loadingDialog.isShowing()) && (a.progressDialog == null || !a.progressDialog.isShowing()));
	}
	// A crop asked for is answered as done
	static void tap(ViewImages a, String id){
		// id is a resource entry name such as "zoomin_btn", looked up in the app's own package.
		a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName())).performClick();
		// Only the newest activity started for a result is answered, as RESULT_OK with no data
		// intent.
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		if(crop != null)
			shadowOf(a).receiveResult(crop.intent, ViewImages.RESULT_OK, null);
		settle(a);
	}
}
