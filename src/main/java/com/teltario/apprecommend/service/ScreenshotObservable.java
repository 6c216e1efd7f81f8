package com.teltario.apprecommend.service;

import java.util.Observable;

/** Tells the screenshot observers which image has been downloaded. */
class ScreenshotObservable extends Observable {

	void notifyDownloaded( Object image ) {
		setChanged();
		notifyObservers(image);
	}
}
