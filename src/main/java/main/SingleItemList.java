/*
 * An ArrayList of MediaItem that starts holding the constructor's one item and can still grow
 * afterward.
 */
package main;

import java.util.ArrayList;

import app.gallery.MediaItem;

public class SingleItemList extends ArrayList<MediaItem> {
	public SingleItemList(MediaItem packageItem) {
		add(packageItem);
	}
}
