/*
 * Stand-in for the maker's connection library, which can't be had: a TCP server that hands what
 * each of its clients sends to its processor.
 */
package com.tallarix.common.connection.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GenericServer extends SocketListener<ServerSocket> {

	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

	public GenericServer(int port) {
		super(port);
	}

	@Override
	protected ServerSocket bind(int port) throws IOException {
		return new ServerSocket(port);
	}

	@Override
	protected void serve(ServerSocket server) throws IOException {
		while (true) {
			Socket client = server.accept();
			clients.add(client);
			Thread thread = new Thread(() -> read(client), "GenericServer client " + client.getRemoteSocketAddress());
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Hands each read to the processor, with the bytes that it left from the read before.
	 */
	private void read(Socket client) {
		byte[] buffer = new byte[4096];
		int kept = 0;
		try (InputStream in = client.getInputStream()) {
			int count;
			while ((count = in.read(buffer, kept, buffer.length - kept)) > 0) {
				int length = kept + count;
				int used = processor.process(buffer, length);
				kept = length - used;
				System.arraycopy(buffer, used, buffer, 0, kept);
			}
		} catch (IOException e) {
			// the client left, or stop closed it
		} finally {
			clients.remove(client);
		}
	}

	@Override
	public synchronized void stop() {
		super.stop();
		for (Socket client : clients) {
			close(client);
		}
	}
}
