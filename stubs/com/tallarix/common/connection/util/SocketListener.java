/*
 * Stand-in for the maker's connection library, which can't be had: the listening thread that
 * GenericUDPInput and GenericServer share.
 */
package com.tallarix.common.connection.util;

import java.io.Closeable;
import java.io.IOException;

abstract class SocketListener<S extends Closeable> implements Runnable {

	protected IDataProcessor processor;
	private int port;
	private volatile S socket;
	private volatile boolean started = false;

	SocketListener(int port) {
		this.port = port;
	}

	protected abstract S bind(int port) throws IOException;

	/**
	 * Receives on the socket until it is closed.
	 */
	protected abstract void serve(S socket) throws IOException;

	public void setProcessor(IDataProcessor processor) {
		this.processor = processor;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Binds the port and listens on a background thread, which tries again each second while the
	 * port can't be bound.
	 */
	public void startWithRetry() {
		started = true;
		try {
			setPort(port);
		} catch (IOException e) {
			// the thread tries again
		}
		Thread thread = new Thread(this, getClass().getSimpleName() + " " + port);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Moves to the port; when it can't be bound, the old socket stays.
	 */
	public synchronized void setPort(int port) throws IOException {
		if (port != this.port || socket == null) {
			S old = socket;
			socket = bind(port);
			this.port = port;
			close(old);
		}
	}

	public synchronized void stop() {
		started = false;
		close(socket);
		socket = null;
	}

	@Override
	public void run() {
		while (started) {
			S current = socket;
			try {
				if (current != null) {
					serve(current);
				} else {
					synchronized (this) {
						if (started && socket == null) {
							socket = bind(port);
						}
					}
				}
			} catch (IOException e) {
				// A socket closed by setPort or stop ends serve; a port that can't be bound waits.
				if (current == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}
	}

	static void close(Closeable socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) { }
	}
}
