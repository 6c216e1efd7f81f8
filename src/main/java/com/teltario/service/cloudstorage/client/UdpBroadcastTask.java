/*
 * Sends the LAN discovery packet built by LanAccessConnection up to three times, 500 ms apart,
 * from the socket connect() opened, to UDP port 8585 on the broadcast address.
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class UdpBroadcastTask extends AsyncTask<Void, Void, Void> {
	
	final LanAccessConnection owner;
	final String areaGuid;
	final DatagramSocket socket;

	UdpBroadcastTask(LanAccessConnection owner, final String areaGuid, final DatagramSocket socket) {
		super();
		this.owner = owner;
		this.areaGuid = areaGuid;
		this.socket = socket;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int times = 3;

		int i = 0;
		// Any exception, including the interruption from cancel(true) during sleep, ends the loop
		// early.
		while(i < times && !isCancelled()){
			try {
				// the setting homecloud.lan.broadcast (a system property) points the discovery at this machine
				InetAddress broadcast = InetAddress.getByName(System.getProperty("homecloud.lan.broadcast", "255.255.255.255"));
	
				final byte[] udpPacketPayloadBuffer = owner.buildBroadcastPacket(areaGuid);
	
				final DatagramPacket packet = new DatagramPacket(udpPacketPayloadBuffer, udpPacketPayloadBuffer.length, broadcast, 8585);
				 socket.send(packet);
	
				Thread.sleep(500);
			} catch (Exception ex) {
				Log.e("LanAccessConnection", ex.toString());
				break;
			}
			i++;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		// AsyncTask skips onPostExecute for a cancelled task, so only a natural finish clears the
		// owner's reference here, on the main thread.
		owner.broadcastTask = null;
		super.onPostExecute(result);
	}

}
