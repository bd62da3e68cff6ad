/*
 * Application subclass that keeps app-wide screen, status bar and action bar sizes, written
 * through its final setters, plus public push user id and channel fields.
 */
package net.oblerex.car.util;

import android.app.Application;

/**
 * Application是应用级别变量
 */
public class AppContex extends Application {
	private int screenWidth;
	private int screenHeight;
	private int statusBarHeight;
	private int actionBarHeight;
	/**
	 * Both push fields start with fixed defaults and are public, so any code can reassign them.
	 */
	public String pushUserId = "";
	public String pushChannel = "baidu";
	public final void setScreenWidth(int screenWidth){
		this.screenWidth = screenWidth;
	}
	public final void setScreenHeight(int screenHeight){
		this.screenHeight = screenHeight;
	}
	public final void setStatusBarHeight(int statusBarHeight){
		this.statusBarHeight = statusBarHeight;
	}
	public final void setActionBarHeight(int actionBarHeight){
		this.actionBarHeight = actionBarHeight;
	}
}
