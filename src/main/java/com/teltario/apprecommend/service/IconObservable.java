package com.teltario.apprecommend.service;

import java.util.Observable;

/** Tells the icon observers which image has been downloaded. */
class IconObservable extends Observable {

	void notifyDownloaded( Object image ) {
		setChanged();
		notifyObservers(image);
	}
}
