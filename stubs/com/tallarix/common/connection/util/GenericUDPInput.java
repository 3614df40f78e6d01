/*
 * Stand-in for the maker's connection library, which can't be had: hands each datagram that
 * arrives on a UDP port to its processor.
 */
package com.tallarix.common.connection.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class GenericUDPInput extends SocketListener<DatagramSocket> {

	private final int bufferSize;

	public GenericUDPInput(int port, int bufferSize) {
		super(port);
		this.bufferSize = bufferSize;
	}

	@Override
	protected DatagramSocket bind(int port) throws IOException {
		return new DatagramSocket(port);
	}

	@Override
	protected void serve(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
		while (true) {
			packet.setLength(bufferSize);
			socket.receive(packet);
			processor.process(packet.getData(), packet.getLength());
		}
	}
}
