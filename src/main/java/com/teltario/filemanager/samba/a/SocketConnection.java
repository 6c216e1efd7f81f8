/*
 * Wraps a connected socket to send HTTP-style responses. The constructor grabs the socket's
 * streams, and sendResponse sends the body from either an InputStream or a byte array. Both paths
 * stamp the Date and Content-Length, write the header, then write the body raw or with chunked
 * transfer encoding. close releases both streams and the socket, and finalize calls close.
 */
package com.teltario.filemanager.samba.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;

public class SocketConnection {

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	public SocketConnection(Socket socket) {
		setSocket(socket);
		open();
	}

	private void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Returns false on any IOException, and by then part of the response may already have been
	 * written.
	 */
	private boolean sendFromStream(ResponseMessage message,
			InputStream stream, long offset, long length,
			boolean onlyheader) {
		try {
			// Date and Content-Length are set before getHeader() so that the generated header text
			// can carry them.
			message.setDate(
					 Calendar.getInstance());
			OutputStream ostream = getOutputStream();
			message.setContentLength(length);
			ostream.write(message.getHeader().getBytes());
			// This CRLF after the header text gives the empty line HTTP needs before a body.
			ostream.write("\r\n".getBytes());
			if (onlyheader) {
				ostream.flush();
			} else {
				boolean chunked = message.isChunked();
				if (0L < offset) {
					// The first offset bytes of the source are skipped, and length counts from
					// that point.
					stream.skip(offset);
				}
				int n = TransferConfig.getChunkSize();
				byte[] buffer = new byte[n];
				long sent = 0L;
				// Each read is capped at the bytes still owed, so at most length bytes go out.
				// With a chunk size of 4096 and length 10000, reads of 4096, 4096 and 1808 bytes
				// become chunks sized 1000, 1000 and 710 in hex.
				int i = stream.read(buffer, 0, (int) (n < length ? n
						: length));
				// Stops when read reports end of stream (-1) or nothing, or once length bytes have
				// been sent.
				while ((i > 0) && (sent < length)) {
					sent += i;
					// chunked transfer encoding: hex size line, data, CRLF
					if (chunked) {
						ostream.write(Long.toHexString(i).getBytes());
						ostream.write("\r\n".getBytes());
					}
					ostream.write(buffer, 0, i);
					if (chunked)
						ostream.write("\r\n".getBytes());
					i = stream
							.read(buffer, 0, (int) (n < length - sent ? n
									: length - sent));
				}
				// A zero-size chunk and an empty line end a chunked body.
				if (chunked) {
					ostream.write("0".getBytes());
					ostream.write("\r\n".getBytes());
					ostream.write("\r\n".getBytes());
				}
				ostream.flush();
			}

		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private boolean sendFromBytes(ResponseMessage message,
			byte[] bytes, long offset, long length,
			boolean entity) {
		boolean result = true;
		message
				.setDate( Calendar.getInstance());
		OutputStream ostream = getOutputStream();
		try {
			message.setContentLength(length);
			ostream.write(message.getHeader().getBytes());
			ostream.write("\r\n".getBytes());

			if (entity) {
				ostream.flush();
			} else {
				boolean chunked = message.isChunked();
				if (chunked) {
					ostream.write(Long.toHexString(length)
							.getBytes());
					ostream.write("\r\n".getBytes());
				}
				ostream.write(bytes, (int) offset,
						(int) length);
				if (chunked) {
					ostream.write("\r\n".getBytes());
					ostream.write("0".getBytes());
					ostream.write("\r\n".getBytes());
					ostream.write("\r\n".getBytes());
				}
				ostream.flush();
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private OutputStream getOutputStream() {
		return this.outputStream;
	}

	public Socket getSocket() {
		return this.socket;
	}

	public boolean sendResponse(ResponseMessage message,
			long offset, long length, boolean onlyHeader) {
		boolean result = false;
		// Streams the content when the message has an InputStream, otherwise sends its byte array.
		// Offset, length and the header-only flag are passed through unchanged.
		if (message.hasContentInputStream()) {
			result = sendFromStream(message,
					message.getContentInputStream(), offset, length,
					onlyHeader);
		} else {
			result = sendFromBytes(message,
					message.getContent(), offset, length,
					onlyHeader);
		}
		return result;
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	/**
	 * Called by the constructor, and returns false if either stream cannot be obtained from the
	 * socket.
	 */
	public boolean open() {
		boolean result = false;
		Socket socket = getSocket();
		try {
			this.inputStream = socket.getInputStream();
			this.outputStream = socket.getOutputStream();
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Closes input, then output, then the socket. The first exception skips the remaining steps
	 * and yields false.
	 */
	public boolean close() {
		boolean result = false;
		try {
			if (this.inputStream != null)
				this.inputStream.close();
			if (this.outputStream != null)
				this.outputStream.close();
			getSocket().close();
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	@Override
	public void finalize() {
		close();
	}
}
