/*
 * Checks IOAnalytics against real loopback sockets that talk to one echo server, which the class
 * setup starts once for all tests. Counters are looked up by the echo server's address:port key.
 * Each call to getMap or getSocketMap returns only what happened since the previous call, so tests
 * that read counters call one of them first to drop whatever earlier tests left. The added log
 * handler keeps every message from the IOAnalytics logger so that the enabling message can be
 * checked later.
 */
package com.zoho.instrument.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.CallInterface;
import com.zoho.instrument.IOAnalytics;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final List<String> logged = new CopyOnWriteArrayList<String>();
	static ServerSocket echo;
	static String echoKey;

	@BeforeClass
	public static void switchOn() throws Exception {
		Logger.getLogger(IOAnalytics.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		IOAnalytics.initialize();
		echo = new ServerSocket(0, 50, LOOPBACK);
		// Built the same way as the keys of getMap and getSocketMap.
		echoKey = LOOPBACK.getHostAddress() + ":" + echo.getLocalPort();
		Thread acceptor = new Thread(() -> {
			// Serves one connection at a time and echoes until the peer closes. The daemon thread
			// stops on any failure, such as accept failing, and does not keep the JVM alive.
			while (true) {
				try (Socket peer = echo.accept()) {
					peer.getInputStream().transferTo(peer.getOutputStream());
				} catch (Exception e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Sends each message to the echo server on a new socket and reads it back. */
	static void exchange(String... messages) throws Exception {
		try (Socket socket = new Socket(LOOPBACK, echo.getLocalPort())) {
			for (String message : messages) {
				socket.getOutputStream().write(message.getBytes("UTF-8"));
				assertEquals(message, new String(socket.getInputStream().readNBytes(message.length()), "UTF-8"));
			}
		}
	}

	/**
	 * Returns null when no traffic to the echo server was counted since the last getMap.
	 */
	static IOAnalytics counted(Map map) {
		return (IOAnalytics) map.get(echoKey);
	}

	@Test
	public void switchOnLogsCountsNewSocketsAndRefusesSecondInitialize() throws Exception {
		assertTrue(logged.contains("IOAnalytics is enabled"));
		IOAnalytics.getMap();
		exchange("ping");
		assertEquals(4, counted(IOAnalytics.getMap()).getTx().get());
		// IOAnalytics was already initialized in setup, so a second call must fail with
		// SocketException.
		assertThrows(SocketException.class, IOAnalytics::initialize);
	}

	@Test
	public void getMapGivesBytesPerDestinationSinceLastCall() throws Exception {
		IOAnalytics.getMap();
		// 3 + 5 = 8 bytes go out and the same 8 come back, all summed under the single echo
		// destination.
		exchange("abc", "defgh");
		IOAnalytics stats = counted(IOAnalytics.getMap());
		assertEquals(echoKey, stats.getDestination());
		assertEquals(8, stats.getTx().get());
		assertEquals(8, stats.getRx().get());
		// The previous getMap took the counts, so with no new traffic the key is gone.
		assertFalse(IOAnalytics.getMap().containsKey(echoKey));
	}

	@Test
	public void getSocketMapListsConnectedDestinationsSinceLastCall() throws Exception {
		int refused;
		// Binding a port and closing it at once gives a port known to have no listener, so
		// connecting to it is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, LOOPBACK)) {
			refused = closed.getLocalPort();
		}
		IOAnalytics.getSocketMap();
		try (ServerSocket other = new ServerSocket(0, 1, LOOPBACK);
				Socket first = new Socket(LOOPBACK, echo.getLocalPort());
				Socket second = new Socket(LOOPBACK, other.getLocalPort())) {
			assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, refused));
			Map connected = IOAnalytics.getSocketMap();
			assertTrue(connected.containsKey(echoKey));
			assertTrue(connected.containsKey(LOOPBACK.getHostAddress() + ":" + other.getLocalPort()));
			assertFalse(connected.containsKey(LOOPBACK.getHostAddress() + ":" + refused));
		}
		// The sockets are closed and the earlier call already returned them, so the echo server no
		// longer shows.
		assertFalse(IOAnalytics.getSocketMap().containsKey(echoKey));
	}

	static class Totals implements CallInterface {
		final AtomicLong tx = new AtomicLong();
		final AtomicLong rx = new AtomicLong();

		public void addTx(long bytesWritten) {
			tx.addAndGet(bytesWritten);
		}

		public void addRx(long bytesRead) {
			rx.addAndGet(bytesRead);
		}

		/**
		 * Formats the counters as tx/rx, for example 3/3 after one 3-byte echo.
		 */
		String seen() {
			return tx + "/" + rx;
		}
	}

	@Test
	public void threadCallbacksGetTheirThreadsCountsUntilRemoved() throws Exception {
		Totals call = new Totals();
		Totals request = new Totals();
		IOAnalytics.setThreadLocal(call);
		IOAnalytics.setReqThreadLocal(request);
		try {
			exchange("abc");
			assertEquals("3/3", call.seen());
			assertEquals("3/3", request.seen());

			// Traffic on another thread must not reach callbacks set on this thread.
			Thread other = new Thread(() -> {
				try {
					exchange("elsewhere");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			other.start();
			other.join();
			assertEquals("3/3", call.seen());
			assertEquals("3/3", request.seen());

			IOAnalytics.removeThreadLocal();
			exchange("de");
			assertEquals("3/3", call.seen());
			// Only the request callback is still set, so it alone gains the 2 bytes each way: 3 +
			// 2 = 5.
			assertEquals("5/5", request.seen());

			IOAnalytics.removeReqThreadLocal();
			exchange("f");
			assertEquals("5/5", request.seen());
		} finally {
			// Removing both in finally keeps a failed assertion from leaving callbacks on the test
			// thread for later tests.
			IOAnalytics.removeThreadLocal();
			IOAnalytics.removeReqThreadLocal();
		}
	}

	@Test
	public void transportFormCarriesOneDestinationsCounters() throws Exception {
		IOAnalytics.getMap();
		exchange("hello", "!");
		IOAnalytics stats = counted(IOAnalytics.getMap());
		Map<Integer, Object> form = IOAnalytics.asMap(stats);
		// hello plus ! is 5 + 1 = 6 bytes each way. Keys 1 and 2 hold the two counters as Long,
		// key 3 the destination and key 4 the time.
		assertEquals(6L, form.get(1));
		assertEquals(6L, form.get(2));
		assertEquals(echoKey, form.get(3));
		assertEquals(stats.getTime(), form.get(4));

		IOAnalytics back = IOAnalytics.getObject(form);
		assertEquals(echoKey, back.getDestination());
		assertEquals(6, back.getRx().get());
		assertEquals(6, back.getTx().get());
		assertEquals(stats.getTime(), back.getTime());

		// An empty map yields defaults: an empty destination, zero counters and time 0.
		IOAnalytics empty = IOAnalytics.getObject(new HashMap<Integer, Object>());
		assertEquals("", empty.getDestination());
		assertEquals(0, empty.getRx().get());
		assertEquals(0, empty.getTx().get());
		assertEquals(Long.valueOf(0), empty.getTime());
	}
}
