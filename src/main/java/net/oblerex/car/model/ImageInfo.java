/*
 * A serializable image address and cache file name, passed between activities in intents.
 */
package net.oblerex.car.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	public String url;
	public String fileName;
}
