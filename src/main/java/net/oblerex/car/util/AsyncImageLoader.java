/*
 * Returns an image at once from memory or the file cache, or else starts a background download and
 * returns null, handing the result to the callback later. A download is written to a ".part" file
 * and renamed into place, so the cache never holds a half-written file under its real name. Every
 * successful decode also fills the in-memory map.
 */
package net.oblerex.car.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

// 异步加载图片: memory, then the file cache, else downloaded
public class AsyncImageLoader {
	public interface ImageCallback {
		// null when the download failed
		void imageLoaded(Drawable drawable);
	}
	private Context context;
	/**
	 * Keyed by URL, not by file name, and nothing here ever removes an entry.
	 */
	private HashMap<String, Drawable> imageCache = new HashMap<>();

	public AsyncImageLoader(Context context){
		this.context = context;
	}
	/**
	 * A file that is not a decodable image gives null and is not cached.
	 */
	private Drawable decode(String url, File file){
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if(bitmap == null)
			return null;
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		imageCache.put(url, drawable);
		return drawable;
	}
	public Drawable load(final String url, String fileName, final ImageCallback callback){
		final File file = new File(AppConstants.SDCARD_PATH + "/ObleRex/Car/cache/" + fileName);
		Drawable drawable = imageCache.get(url);
		if(drawable == null && file.exists())
			drawable = decode(url, file);
		if(drawable != null)
			return drawable;
		new AsyncTask<Void, Void, Boolean>(){
			protected Boolean doInBackground(Void... params){
				File part = new File(file.getPath() + ".part");
				// Creates the cache folder on first use; the result is ignored because an existing
				// folder also gives false.
				part.getParentFile().mkdirs();
				try(InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)){
					byte[] buffer = new byte[8192];
					for(int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
				}catch(Exception e){
					part.delete();
				}
				// After a failed download the part file was deleted, so the rename finds nothing
				// and false is returned.
				return part.renameTo(file);
			}
			protected void onPostExecute(Boolean downloaded){
				// Even after a download, decode can still give null if the bytes are not an image.
				callback.imageLoaded(downloaded ? decode(url, file) : null);
			}
		}.execute();
		return null;
	}
}
