/*
 * Runs one loopback echo round trip with IOAnalytics switched on, so its byte counters can be
 * printed afterwards. A callback set on the main thread adds up that thread's writes and reads
 * while the client sends two messages and reads each echo back. The echo thread is then joined,
 * the server closed and the callback removed before the per-destination counters, the connected
 * destinations and the callback totals are printed.
 */
import com.zoho.instrument.CallInterface;
import com.zoho.instrument.IOAnalytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class TrafficExample {

	public static void main(String[] args) throws Exception {
		IOAnalytics.initialize();
		AtomicLong callbackTx = new AtomicLong();
		AtomicLong callbackRx = new AtomicLong();
		IOAnalytics.setThreadLocal(new CallInterface() {
			public void addTx(long bytesWritten) {
				callbackTx.addAndGet(bytesWritten);
			}

			public void addRx(long bytesRead) {
				callbackRx.addAndGet(bytesRead);
			}
		});

		// Port 0 takes any free port, and a backlog of 1 is enough because only one client
		// connects.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread echo = new Thread(() -> {
			try (Socket peer = server.accept()) {
				peer.getInputStream().transferTo(peer.getOutputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		echo.start();

		int sent = 0;
		try (Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
			OutputStream out = client.getOutputStream();
			InputStream in = client.getInputStream();
			for (String message : new String[] { "hello", "traffic counter" }) {
				out.write(message.getBytes("UTF-8"));
				// This counts characters, which matches the UTF-8 byte count only because both
				// messages are ASCII, so the total is 5 + 15 = 20.
				sent += message.length();
				byte[] reply = in.readNBytes(message.length());
				System.out.println("echoed: " + new String(reply, "UTF-8"));
			}
		}
		echo.join();
		server.close();
		IOAnalytics.removeThreadLocal();

		for (Object value : IOAnalytics.getMap().values()) {
			System.out.println("getMap: " + IOAnalytics.asMap((IOAnalytics) value));
		}
		System.out.println("getSocketMap: " + IOAnalytics.getSocketMap().keySet());
		System.out.println("sent and read back: " + sent + " bytes");
		System.out.println("callback: tx " + callbackTx + ", rx " + callbackRx);
	}
}
