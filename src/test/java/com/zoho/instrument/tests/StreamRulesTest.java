/*
 * Checks the counting stream wrappers directly on in-memory streams with no socket, attributing
 * their bytes to the loopback address and port 1. Each test first calls getMap to clear earlier
 * counts for that destination. It then checks which calls add to the counters and that available,
 * flush and close reach the wrapped stream.
 */
package com.zoho.instrument.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zoho.instrument.IOAnalytics;
import com.zoho.instrument.MIInputStream;
import com.zoho.instrument.MIOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.junit.Test;

public class StreamRulesTest {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final int PORT = 1;

	static IOAnalytics counted() throws Exception {
		return (IOAnalytics) IOAnalytics.getMap().get(LOOPBACK.getHostAddress() + ":" + PORT);
	}

	@Test
	public void inputCountsBytesReadOnceAndNothingAtEndOfStreamAndPassesOnAvailableAndClose() throws Exception {
		IOAnalytics.getMap();
		MIInputStream in = new MIInputStream(LOOPBACK, PORT, new BufferedInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 })));
		assertEquals(4, in.available());
		assertEquals(3, in.read(new byte[3]));
		assertEquals(4, in.read());
		// Reads at end of stream return -1 and add nothing, so rx stays at 3 + 1 = 4.
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(new byte[3]));
		assertEquals(4, counted().getRx().get());
		in.close();
		// BufferedInputStream throws once it is closed, which shows that close reached it.
		assertThrows(IOException.class, in::read);
	}

	@Test
	public void outputCountsSingleByteAsOneAndFailedSocketWriteAsZeroAndPassesOnFlushAndClose() throws Exception {
		IOAnalytics.getMap();
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		MIOutputStream out = new MIOutputStream(LOOPBACK, PORT, new BufferedOutputStream(sink));
		out.write(9);
		out.flush();
		assertArrayEquals(new byte[] { 9 }, sink.toByteArray());
		out.write(8);
		out.close();
		assertArrayEquals(new byte[] { 9, 8 }, sink.toByteArray());
		MIOutputStream broken = new MIOutputStream(LOOPBACK, PORT, new OutputStream() {
			public void write(int b) throws SocketException {
				throw new SocketException("broken pipe");
			}
		});
		// The wrapped stream throws on any byte, and the failed 5-byte write adds nothing, so tx
		// stays at the two single bytes written before.
		assertThrows(SocketException.class, () -> broken.write(new byte[5]));
		assertEquals(2, counted().getTx().get());
	}
}
