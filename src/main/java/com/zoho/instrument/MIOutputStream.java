/*
 * Wraps a socket output stream and reports bytes written to IOAnalytics.addTX, counting the
 * requested length.
 */
package com.zoho.instrument;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public class MIOutputStream extends OutputStream {
	private OutputStream out;
	/**
	 * Buffer that write(int) reuses. It belongs to this instance, so concurrent single-byte writes
	 * on one stream share it.
	 */
	private byte[] singleByte = new byte[1];

	private InetAddress address;
	private int port;

	public MIOutputStream(InetAddress address, int port, OutputStream out) throws IOException {
		super();
		this.address = address;
		this.out = out;
		this.port = port;
	}

	@Override
	public void write(byte b[], int off, int length) throws IOException {
	        // The full length is assumed written once the call returns. A SocketException records
	        // 0 and is rethrown. Any other exception still records the length, since finally runs.
	        int bytesWritten= length;
	        try{
		out.write(b, off, length);
		}catch (SocketException se){
		      bytesWritten=0;
		      throw se;
		}
		finally{
		IOAnalytics.addTX(address, bytesWritten > 0 ? bytesWritten : 0, port);
		}

	}

	@Override
	public void write(byte b[]) throws IOException {
		// Goes through the three-argument write, which does the counting.
		write(b, 0, b.length);
	}

	@Override
	public void write(int b) throws IOException {
		singleByte[0] = (byte) b;
		// Goes through the counting write, so each call records 1 byte.
		write(singleByte, 0, 1);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

}
