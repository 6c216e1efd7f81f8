/*
 * Runnable that FacebookRequestHandler.getAlbums2 starts on a fresh thread, holding the handler
 * that created it.
 */
package com.teltario.lite.facebook;

class AlbumsFetchTask implements Runnable {

	final FacebookRequestHandler owner;

	AlbumsFetchTask(FacebookRequestHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	}

}
