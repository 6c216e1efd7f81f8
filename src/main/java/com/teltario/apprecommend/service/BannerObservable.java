package com.teltario.apprecommend.service;

import java.util.Observable;

/** Tells the banner observers which image has been downloaded. */
class BannerObservable extends Observable {

	void notifyDownloaded( Object image ) {
		setChanged();
		notifyObservers(image);
	}
}
