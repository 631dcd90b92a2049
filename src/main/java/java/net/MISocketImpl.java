/*
 * Socket implementation built on the JDK's SOCKS-capable socket. It records each connected
 * destination and wraps the socket's streams in counting streams. It sits in java.net so it can
 * reach the package-private SocksSocketImpl and SocketImpl.createPlatformSocketImpl.
 */
package java.net;

import com.zoho.instrument.IOAnalytics;
import com.zoho.instrument.MIInputStream;
import com.zoho.instrument.MIOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MISocketImpl extends SocksSocketImpl {

	/**
	 * Created once and reused, so repeated getInputStream calls return the same wrapper.
	 */
	private MIInputStream inputStream = null;

	public MISocketImpl() {
		// false asks for a client, not a server, platform implementation.
		super(SocketImpl.createPlatformSocketImpl(false));
	}
	
	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		super.connect(address, timeout);
		// Recorded only after super.connect returns, so failed connects are not listed.
		IOAnalytics.addSocket(getInetAddress(), getPort());
	}

	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		super.connect(address, port);
		IOAnalytics.addSocket(address, port);
	}

	@Override
	protected void connect(String host, int port) throws IOException {
		super.connect(host, port);
		// getInetAddress gives the resolved address, while the port comes from the argument.
		IOAnalytics.addSocket(getInetAddress(), port);
	}
	
	@Override
	protected OutputStream getOutputStream() throws IOException {
		// A new wrapper on each call. All of them count into the same address:port entry.
		return new MIOutputStream(getInetAddress(), getPort(), super.getOutputStream());
	}
	
	@Override
	protected InputStream getInputStream() throws IOException {
		if(inputStream == null) {
			inputStream = new MIInputStream(getInetAddress(), getPort(), super.getInputStream());
		}
		return inputStream;
	}

}
