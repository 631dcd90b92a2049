/*
 * Supplies the counting socket implementation for every socket created after initialize.
 */
package com.zoho.instrument;

import java.net.MISocketImpl;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class MISocketImplFactory implements SocketImplFactory {
	

	@Override
	public SocketImpl createSocketImpl() {
		return new MISocketImpl();
	}

}
