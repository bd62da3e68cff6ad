/*
 * Shows a list of car images one at a time, and lets the user page through them, zoom, pan, save
 * an image, and set one as the wallpaper. Images come from AsyncImageLoader through showImage.
 * fitImage centers each image at the largest scale that fits the view, and zoomImage, the zoom
 * buttons and the touch and gesture listeners all edit the shared imageMatrix and scale fields
 * starting from that fitted state. Setting a wallpaper runs in this order: save the bitmap to a
 * temp file, launch a crop activity on it, decode the crop output in onActivityResult, then apply
 * it in WallpaperTask, whose result shows as a toast.
 */
package net.oblerex.car.activity;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.oblerex.car.R;
import net.oblerex.car.model.ImageInfo;
import net.oblerex.car.util.AppConstants;
import net.oblerex.car.util.AsyncImageLoader;

public class ViewImages extends AbstractCarActivity{
	ImageView imageView;
	ArrayList<ImageInfo> imageList;
	Bitmap bitmap;
	int position;
	private AsyncImageLoader imageLoader = new AsyncImageLoader(this);
	ProgressDialog progressDialog = null;
	/**
	 * This is where the crop output is written; cropImage overwrites it, and onActivityResult
	 * request 13 reads the cropped image back from it.
	 */
	Uri cropUri = Uri.fromFile(new File(AppConstants.SDCARD_PATH, "ObleRex/Car/temp.jpg"));

	// State used to move and zoom the image
	int touchMode = 0;
	float translateX = 0f;
	float translateY = 0f;
	Matrix imageMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF lastPoint = new PointF();
	PointF midPoint = new PointF();
	float baseScale = 1f;
	float currentScale = 1f;
	float maxScale = 20f;
	float scaledWidth = 0f;
	float scaledHeight = 0f;
	/**
	 * True while the image is off its fitted layout (after zoomImage), and false right after
	 * fitImage; double tap and dragging both branch on it.
	 */
	boolean needsFit = true;
	float doubleTapScale = 2.0f;

	Handler handler = new ImageHandler(this);

	/**
	 * Resets all zoom state and scales the drawable by the smaller of the two view-to-image ratios
	 * so the whole image is visible, then centers it. Example: a 1080x1920 view and a 540x480
	 * image give ratios 2.0 and 4.0, so fitScale and baseScale both become 2.0.
	 */
	private void fitImage(ImageView imageView){
		if(imageView.getDrawable() == null)
			return;
		// Width or height is zero until the view has been laid out. The message makes ImageHandler
		// call this method again, so it keeps reposting until the view has a size.
		if(imageView.getWidth() == 0 || imageView.getHeight() == 0){
			// View not laid out yet, retry through the handler
			Message msg = new Message();
			msg.what = 1;
			msg.obj = imageView;
			handler.sendMessage(msg);
			return;
		}
		currentScale = 1f;
		baseScale = 1f;
		touchMode = 0;
		translateX = 0f;
		imageMatrix = new Matrix();
		savedMatrix = new Matrix();
		lastPoint = new PointF();
		midPoint = new PointF();
		scaledWidth = 0f;
		scaledHeight = 0f;
		//计算图像宽高
		float originWidth = imageView.getDrawable().getIntrinsicWidth();
		float originHeight =  imageView.getDrawable().getIntrinsicHeight();

		float fitScale = Math.min(imageView.getWidth() / originWidth, imageView.getHeight() / originHeight);

		currentScale *= fitScale; 
		baseScale = fitScale;
		imageMatrix.postScale(fitScale, fitScale, imageView.getWidth() / 2, imageView.getHeight() / 2);
		imageView.setImageMatrix(imageMatrix);

		// Scaling about the view center moves the image's top-left corner. Reading the translation
		// entries lets the next step shift the scaled image so it is exactly centered.
		float matrixValues[] = new float[9];
		imageView.getImageMatrix().getValues(matrixValues);
		float offsetY = matrixValues[5];
		float offsetX = matrixValues[2];

		// Center the scaled image inside the view
		imageMatrix.postTranslate((imageView.getWidth() - originWidth * fitScale) / 2.0f - offsetX, (imageView.getHeight() - originHeight * fitScale) / 2.0f - offsetY);
		imageView.setImageMatrix(imageMatrix); 

		needsFit = false;

	}

	/**
	 * Scale is relative. The new total is currentScale * scale, and it is kept between the fitted
	 * baseScale and maxScale. Going below baseScale snaps back to the fitted layout.
	 */
	private void zoomImage(float scale){
		ImageView view = findViewById(R.id.imageView);
		if(view.getDrawable() == null)
			return;
		// Example: with baseScale 2, currentScale 9 and maxScale 10, a 1.25 step would give 11.25,
		// so scale becomes 10/9 and currentScale lands on 10.
		float newScale = currentScale * scale;
		if(newScale >= baseScale){
			if(newScale <= maxScale){
				currentScale *= scale;
			}else{
				// Clamp to the maximum scale
				scale = maxScale / currentScale;
				currentScale = maxScale;
			}
			needsFit = true;
			imageMatrix.postScale(scale, scale, view.getWidth() / 2, view.getHeight() / 2);
			view.setImageMatrix(imageMatrix);
			scaledWidth = currentScale * view.getDrawable().getIntrinsicWidth();
			scaledHeight = currentScale * view.getDrawable().getIntrinsicHeight();
			// Once the zoomed image fits inside the view on both axes there is nothing left to
			// pan, so it is refitted and centered.
			if((int)scaledWidth <= view.getWidth() && (int)scaledHeight <= view.getHeight()){
				fitImage(view);
			}
		}else if(newScale < baseScale){
			fitImage(view);
		}
	}

	public final void showImage(int position){
		this.showLoading();
		// A drawable returned here is displayed right away; ImageLoadCallback handles a drawable
		// delivered through the callback.
		Drawable drawable = imageLoader.load(imageList.get(position).url,imageList.get(position).fileName, new ImageLoadCallback(this));
		if(drawable != null){
			imageView.setImageDrawable(drawable);
			bitmap =((BitmapDrawable)drawable).getBitmap();
			this.hideLoading();
			fitImage(imageView);
		}
		// Uses the position field, not the parameter, so callers set the field before calling. The
		// next image is requested with a callback that ignores the result.
		int nextPosition = this.position + 1;
		if(nextPosition < imageList.size()){
			imageLoader.load(imageList.get(nextPosition).url,imageList.get(nextPosition).fileName, new PreloadCallback(this));
		}
	}
	public final void cropImage(Uri uri){
		cropUri = uri;
		// Crop aspect and output size follow the wallpaper's desired minimum dimensions. With
		// return-data false, the crop is written to the EXTRA_OUTPUT uri, and request code 13
		// routes the result to the wallpaper step.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop","true");
		int screenWidth = this.getWallpaperDesiredMinimumWidth();
		int screenHeight = this.getWallpaperDesiredMinimumHeight();
		cropIntent.putExtra("aspectX", screenWidth);
		cropIntent.putExtra("aspectY", screenHeight);
		cropIntent.putExtra("outputX", screenWidth);
		cropIntent.putExtra("outputY", screenHeight);
		cropIntent.putExtra("noFaceDetection", true);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("return-data", false); 
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
		startActivityForResult(cropIntent, 13);
	}
	protected final void showResult(Boolean result){
		// Dismisses the dialog WallpaperTask opened, if there is one, before showing the success
		// or fail toast.
		if(progressDialog != null)
			progressDialog.dismiss();
		if(result)
			toast = Toast.makeText(this.getApplicationContext(), R.string.success, Toast.LENGTH_SHORT);
		else
			toast = Toast.makeText(this.getApplicationContext(), R.string.fail, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 11 crops the camera temp file, 12 crops the picked image, and 13
		// sets the cropped file as wallpaper.
		if (resultCode != RESULT_CANCELED) {
			// Cancelled results skip everything, including super. Request 12 without data has no
			// picked image to crop.
			if (data == null && requestCode == 12)
				return;
			if (requestCode == 11) {
				cropImage(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/head_temp.jpg")));
			} else if (requestCode == 12) {
				cropImage(data.getData());
			} else if(requestCode == 13){
				// A failed open or decode leaves bitmap null, which WallpaperTask reports as a
				// failure.
				Bitmap bitmap = null;
				try(InputStream in = getContentResolver().openInputStream(cropUri)){
					bitmap = BitmapFactory.decodeStream(in);
				}catch(IOException e){}
				new WallpaperTask(this).execute(bitmap);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//自定义标题栏，如果这个代码写在setContentView后面会报错
		setContentView(R.layout.view_image);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_view);//必须放在setContentView后面
		ImageView saveBtn = findViewById(R.id.save_btn);
		ImageView setWallpaperBtn = findViewById(R.id.set_wallpaper_btn);
		ImageView zoomInBtn = findViewById(R.id.zoomin_btn);
		ImageView zoomOutBtn = findViewById(R.id.zoomout_btn);
		ImageView backBtn = findViewById(R.id.back_btn);
		imageView = findViewById(R.id.imageView);
		// With no network only the toast is shown: no button listeners, gesture detector or touch
		// listener are set up.
		if(this.isNetworkAvailable() == 0){
			toast = Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			DisplayMetrics metrics = new DisplayMetrics();	
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenHeight = metrics.heightPixels;//获得屏幕高度
			// Example: a screen 1280 pixels high allows 15x zoom, while screens under 480 pixels
			// keep the field default of 20.
			if(screenHeight >= 1920)
				maxScale = 20f;
			else if(screenHeight >= 1280)
				maxScale = 15f;
			else if(screenHeight >= 800)
				maxScale = 10f;
			else if(screenHeight >= 480)
				maxScale = 5f;
			saveBtn.setOnClickListener(new SaveClickListener(this));
			setWallpaperBtn.setOnClickListener(new WallpaperClickListener(this));
			zoomInBtn.setOnClickListener(new ZoomInClickListener(this));
			zoomOutBtn.setOnClickListener(new ZoomOutClickListener(this));
			backBtn.setOnClickListener(new BackClickListener(this));
			this.showLoading();
			// Only the "viewSearch" view type fills imageList and shows the image at the passed
			// position.
			if("viewSearch".equals(this.getIntent().getStringExtra("viewType")))
			{
				imageList = (ArrayList<ImageInfo>)this.getIntent().getSerializableExtra("imgList");
				position = this.getIntent().getIntExtra("position", 0);				
				showImage(position);
			}
			// Get gesture detector
			gestureDetector = new GestureDetector(new GestureListener(this));
			// Setup touch listener on the image
			imageView.setOnTouchListener(new ImageTouchListener(this));
		}
	}
	GestureDetector gestureDetector;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the activity and runs fitImage for messages with what 1, which closes the retry loop
	 * fitImage starts before layout.
	 */
	static class ImageHandler extends Handler{
		ViewImages a;
		ImageHandler(ViewImages a){ this.a = a; }
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 1)
				a.fitImage((ImageView) msg.obj);
		}
	}
	static class ImageLoadCallback implements AsyncImageLoader.ImageCallback{
		ViewImages a;
		ImageLoadCallback(ViewImages a){ this.a = a; }
		public void imageLoaded(Drawable drawable){
			a.hideLoading();
			// A null drawable means loading failed, so the fail toast is shown instead.
			if(drawable == null){
				a.showResult(false);
				return;
			}
			a.imageView.setImageDrawable(drawable);
			a.bitmap = ((BitmapDrawable) drawable).getBitmap();
			a.fitImage(a.imageView);
		}
	}
	static class PreloadCallback implements AsyncImageLoader.ImageCallback{
		PreloadCallback(ViewImages a){}
		public void imageLoaded(Drawable drawable){}
	}
	static class SaveClickListener implements View.OnClickListener{
		ViewImages a;
		SaveClickListener(ViewImages a){ this.a = a; }
		public void onClick(View v){
			a.showResult(a.bitmap != null && write(a.bitmap, a.imageList.get(a.position).fileName));
		}
		/**
		 * Writes under SDCARD_PATH/ObleRex/Car as JPEG at quality 100, creating any missing
		 * directories first. Returns the result of compress, or false on IOException.
		 */
		static boolean write(Bitmap bitmap, String fileName){
			File file = new File(AppConstants.SDCARD_PATH + "/ObleRex/Car/" + fileName);
			file.getParentFile().mkdirs();
			try(FileOutputStream out = new FileOutputStream(file)){
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}catch(IOException e){
				return false;
			}
		}
	}
	static class WallpaperClickListener implements View.OnClickListener{
		ViewImages a;
		WallpaperClickListener(ViewImages a){ this.a = a; }
		public void onClick(View v){
			// Writes the bitmap to temp.jpg and crops that same file. If there is no bitmap or the
			// write fails, only the fail toast appears.
			if(a.bitmap != null && SaveClickListener.write(a.bitmap, "temp.jpg"))
				a.cropImage(Uri.fromFile(new File(AppConstants.SDCARD_PATH + "/ObleRex/Car/temp.jpg")));
			else
				a.showResult(false);
		}
	}
	static class ZoomInClickListener implements View.OnClickListener{
		ViewImages a;
		/**
		 * 1.25 and the 0.8 used by ZoomOutClickListener multiply to 1, so one zoom in followed by
		 * one zoom out returns to the same scale unless a clamp or refit intervened.
		 */
		float scale = 1.25f;
		ZoomInClickListener(ViewImages a){ this.a = a; }
		public void onClick(View v){
			a.zoomImage(scale);
		}
	}
	static class ZoomOutClickListener extends ZoomInClickListener{
		ZoomOutClickListener(ViewImages a){ super(a); scale = 0.8f; }
	}
	static class BackClickListener implements View.OnClickListener{
		ViewImages a;
		BackClickListener(ViewImages a){ this.a = a; }
		public void onClick(View v){
			a.finish();
		}
	}
	static class GestureListener extends GestureDetector.SimpleOnGestureListener{
		ViewImages a;
		GestureListener(ViewImages a){ this.a = a; }
		@Override
		public boolean onDoubleTap(MotionEvent e){
			// A zoomed image snaps back to its fitted layout, while a fitted one zooms in by
			// doubleTapScale.
			if(a.needsFit)
				a.fitImage(a.imageView);
			else
				a.zoomImage(a.doubleTapScale);
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			// A leftward fling (negative velocityX) moves to the next image and a rightward one to
			// the previous. Flings that are mostly vertical, and moves past either end of the
			// list, are ignored.
			int next = a.position + (velocityX < 0 ? 1 : -1);
			if(Math.abs(velocityX) <= Math.abs(velocityY) || next < 0 || next >= a.imageList.size())
				return false;
			a.position = next;
			a.showImage(next);
			return true;
		}
	}
	static class ImageTouchListener implements View.OnTouchListener{
		ViewImages a;
		float distance;
		ImageTouchListener(ViewImages a){ this.a = a; }
		static float spacing(MotionEvent event){
			return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		}
		public boolean onTouch(View v, MotionEvent event){
			a.gestureDetector.onTouchEvent(event);
			// touchMode is 0 when idle, 1 while dragging with one finger and 2 while pinching.
			// Every event is first passed to the gesture detector so it can catch double taps and
			// flings.
			switch(event.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				a.savedMatrix.set(a.imageMatrix);
				a.lastPoint.set(event.getX(), event.getY());
				a.touchMode = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Pinching starts only when the two pointers are more than 10 pixels apart, which
				// also keeps the later division by distance away from tiny values.
				distance = spacing(event);
				if(distance > 10f)
					a.touchMode = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				if(a.touchMode == 1 && a.needsFit){
					// Offsets are measured from the down point and applied to savedMatrix, so each
					// move replaces the previous drag rather than adding to it. Dragging works
					// only while the image is zoomed.
					a.translateX = event.getX() - a.lastPoint.x;
					a.translateY = event.getY() - a.lastPoint.y;
					a.imageMatrix.set(a.savedMatrix);
					a.imageMatrix.postTranslate(a.translateX, a.translateY);
					a.imageView.setImageMatrix(a.imageMatrix);
				}else if(a.touchMode == 2){
					// zoomImage takes a relative factor, so each move passes the ratio to the
					// previous spacing and then stores the new one. Fingers going from 200 to 220
					// pixels apart zoom by 1.1.
					float newDistance = spacing(event);
					a.zoomImage(newDistance / distance);
					distance = newDistance;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				a.touchMode = 0;
			}
			return true;
		}
	}
	static class WallpaperTask extends AsyncTask<Bitmap, Void, Boolean>{
		ViewImages a;
		WallpaperTask(ViewImages a){ this.a = a; }
		@Override
		protected void onPreExecute(){
			// The dialog is kept in the activity so that showResult can dismiss it after the task
			// ends.
			a.progressDialog = ProgressDialog.show(a, null, null);
		}
		@Override
		protected Boolean doInBackground(Bitmap... bitmaps){
			// A bitmap that could not be decoded, or a wallpaper call that throws IOException,
			// yields false and the fail toast.
			if(bitmaps[0] == null)
				return false;
			try{
				WallpaperManager.getInstance(a).setBitmap(bitmaps[0]);
				return true;
			}catch(IOException e){
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result){
			a.showResult(result);
		}
	}
}
