/*
 * Base activity giving subclasses one lazily created loading dialog and a connectivity check. The
 * dialog is created only in showLoading, so hideLoading must not run before the first showLoading.
 */
package net.oblerex.car.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public abstract class AbstractCarActivity extends Activity{
	protected Toast toast;
	ProgressDialog loadingDialog;

	public final void showLoading(){
		if(loadingDialog == null)
			loadingDialog = new ProgressDialog(this);
		loadingDialog.show();
	}
	public final void hideLoading(){
		loadingDialog.dismiss();
	}
	/**
	 * Returns 1 only when an active network exists and is connected. With no active network at
	 * all, the result is 0.
	 */
	public final int isNetworkAvailable(){
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() ? 1 : 0;
	}
}
