/*
 * Wraps a socket input stream and reports every read to IOAnalytics.addRX under this socket's
 * address and port.
 */
package com.zoho.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public class MIInputStream extends InputStream {

	private InetAddress address;
	private InputStream in;
	private int port;

	public MIInputStream(InetAddress address, int port, InputStream in) {
		super();
		this.address = address;
		this.port = port;
		this.in = in;
	}

	@Override
	public int read(byte b[], int off, int length) throws IOException {
		int bytesRead = in.read(b, off, length);
		// At end of stream read returns -1, which is recorded as 0. A read that returns 300
		// records 300.
		IOAnalytics.addRX(address, bytesRead > 0 ? bytesRead : 0, port);
		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		int bytesRead = in.read();
		// a single byte was read unless the end of the stream was reached
		IOAnalytics.addRX(address, bytesRead >= 0 ? 1 : 0, port);
		return bytesRead;
	}

	@Override
	public int read(byte b[]) throws IOException {
		// Goes through the three-argument read, so the bytes are counted there once.
		return read(b, 0, b.length);
	}

	@Override
	public int available() throws IOException {
		// Passed straight through and not counted.
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
