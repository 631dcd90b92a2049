/*
 * Counts bytes sent and received per remote destination, keyed by "hostAddress:port", in a map of
 * these objects. The wrapped socket streams call addRX and addTX. Each count is also passed to up
 * to two per-thread CallInterface listeners, if they are set. initialize installs the socket
 * factory so that new sockets use those wrappers. getMap and getSocketMap return the current map
 * and put an empty one in its place, so each call holds only what built up since the previous one.
 * asMap and getObject convert one entry to and from an integer-keyed map.
 */
package com.zoho.instrument;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOAnalytics {

	private static Logger logger = Logger.getLogger(IOAnalytics.class.getName());

	/**
	 * Live counters. getMap replaces this map, so entries are created again after each collection.
	 */
	static ConcurrentHashMap<String, IOAnalytics> analyticsHolder = new ConcurrentHashMap<String, IOAnalytics>();
	/**
	 * Map that getMap returned most recently.
	 */
	static ConcurrentHashMap<String, IOAnalytics> copyHolder;
	/**
	 * Destinations connected since the last getSocketMap. Their values carry only the destination,
	 * and their counters stay zero.
	 */
	static ConcurrentHashMap<String, IOAnalytics> socketsConnected = new ConcurrentHashMap<String, IOAnalytics>();
	/**
	 * Per-thread listener. Callers set it around a unit of work and clear it afterwards, otherwise
	 * later traffic on the same thread is still reported.
	 */
	static ThreadLocal<CallInterface> threadLocal = new ThreadLocal<CallInterface>();
	/**
	 * Second per-thread listener, independent of threadLocal. Both receive every count.
	 */
	static ThreadLocal<CallInterface> reqThreadLocal = new ThreadLocal<CallInterface>();

	/**
	 * Integer keys shared by asMap and getObject.
	 */
	static final int RX = 1;
	static final int TX = 2;
	static final int DESTINATION = 3;
	static final int TIME = 4;

	/**
	 * Milliseconds when the entry was created, meaning the first traffic to this destination since
	 * the last getMap.
	 */
	private Long time = System.currentTimeMillis();

	private AtomicLong rx = new AtomicLong(0l);

	private AtomicLong tx = new AtomicLong(0l);

	private String destination;

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public AtomicLong getRx() {
		return rx;
	}

	public void setRx(AtomicLong rx) {
		this.rx = rx;
	}

	public AtomicLong getTx() {
		return tx;
	}

	public void setTx(AtomicLong tx) {
		this.tx = tx;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public IOAnalytics(String destination) {
		this.destination = destination;
	}

	/**
	 * Socket.setSocketImplFactory may be set only once per JVM; a second call throws. Only sockets
	 * created after this call are counted.
	 */
	public static void initialize() throws IOException {
		Socket.setSocketImplFactory(new MISocketImplFactory());
		logger.log(Level.INFO, "IOAnalytics is enabled");
	}

	public static Map getMap() throws Exception {

		// hand back the collected stats and start a fresh map
		copyHolder = analyticsHolder;
		analyticsHolder = new ConcurrentHashMap<String, IOAnalytics>();
		return copyHolder;
	}

	public static void setThreadLocal(CallInterface call) {
		threadLocal.set(call);
	}

	public static void removeThreadLocal() {
		threadLocal.set(null);
	}

	public static void setReqThreadLocal(CallInterface request) {

		reqThreadLocal.set(request);

	}

	public static void removeReqThreadLocal() {
		reqThreadLocal.set(null);
	}

	public static void addRX(InetAddress destination, long bytesRead, int port) {

		IOAnalytics analytics = analyticsHolder.get(destination.getHostAddress() + ":" + port);
		if (analytics == null) {
			IOAnalytics analyticsObject = new IOAnalytics(destination.getHostAddress() + ":" + port);
			// putIfAbsent lets threads that race on a new key share one counter.
			analytics = analyticsHolder.putIfAbsent(destination.getHostAddress() + ":" + port, analyticsObject);
			// If another thread inserted first, its object is used, so these bytes are not added
			// to a discarded object.
			analytics = analytics == null ? analyticsObject : analytics;
		}
		analytics.rx.addAndGet(bytesRead);
		CallInterface call = threadLocal.get();
		if (call != null) {
			call.addRx(bytesRead);
		}

		CallInterface req = reqThreadLocal.get();
		if (req != null) {
			req.addRx(bytesRead);
		}

	}

	/**
	 * Mirrors addRX for bytes written.
	 */
	public static void addTX(InetAddress destination, long bytesWritten, int port) {

		IOAnalytics analytics = analyticsHolder.get(destination.getHostAddress() + ":" + port);
		if (analytics == null) {
			IOAnalytics analyticsObject = new IOAnalytics(destination.getHostAddress() + ":" + port);
			analytics = analyticsHolder.putIfAbsent(destination.getHostAddress() + ":" + port, analyticsObject);
			analytics = analytics == null ? analyticsObject : analytics;
		}
		analytics.tx.addAndGet(bytesWritten);
		CallInterface call = threadLocal.get();
		if (call != null) {
			call.addTx(bytesWritten);
		}
		CallInterface req = reqThreadLocal.get();
		if (req != null) {
			req.addTx(bytesWritten);
		}
	}

	/**
	 * putIfAbsent keeps the first entry when the same destination connects again.
	 */
	public static void addSocket(InetAddress address, int port) {
		IOAnalytics analyticsObject = new IOAnalytics(address.getHostAddress() + ":" + port);
		socketsConnected.putIfAbsent(address.getHostAddress() + ":" + port, analyticsObject);

	}

	public static Map getSocketMap() {
		// This local shadows the static copyHolder. Writes that land after the swap go into the
		// returned map.
		ConcurrentHashMap<String, IOAnalytics> copyHolder = socketsConnected;
		socketsConnected = new ConcurrentHashMap<String, IOAnalytics>();
		return copyHolder;
	}

	/**
	 * Snapshot with values taken from the atomics at this moment. Later updates do not appear in
	 * it.
	 */
	public static Map<Integer, Object> asMap(IOAnalytics analytics) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(RX, analytics.rx.longValue());
		map.put(TIME, analytics.time);
		map.put(TX, analytics.tx.longValue());
		map.put(DESTINATION, analytics.destination);
		return map;
	}

	/**
	 * Missing keys become "" or 0. RX and TX are parsed from toString, so both numbers and numeric
	 * strings are accepted. TIME must be a Long, or the cast fails.
	 */
	public static IOAnalytics getObject(Map<Integer, Object> map) {
		String destination = map.get(DESTINATION) == null ? "" : (String) map.get(DESTINATION);
		IOAnalytics analytics = new IOAnalytics(destination);
		analytics.rx = map.get(RX) == null ? new AtomicLong(0l) : new AtomicLong(Long.valueOf(map.get(RX).toString()));
		analytics.tx = map.get(TX) == null ? new AtomicLong(0l) : new AtomicLong(Long.valueOf(map.get(TX).toString()));
		analytics.time = map.get(TIME) == null ? 0L : (Long) map.get(TIME);
		return analytics;

	}

}
