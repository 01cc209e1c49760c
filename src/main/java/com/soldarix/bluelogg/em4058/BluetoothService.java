/*
 * Manages one Bluetooth RFCOMM link on two worker threads and reports progress to the UI through a
 * Handler. connect() starts a ConnectThread that opens the socket. On success that thread hands
 * the socket to connected(), which starts a ConnectedThread that reads until the stream fails. The
 * thread fields and the state code are guarded by the service's monitor, and each state change is
 * posted as message 1 with the new state in arg1. A failure reported by a thread that has since
 * been replaced is ignored, so it cannot overwrite a newer state.
 */
package com.soldarix.bluelogg.em4058;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {
	/**
	 * The standard Serial Port Profile UUID, used for both the secure and the insecure socket.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private final Handler handler;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	// 0 stopped, 1 connecting, 2 connected, 3 connection failed or lost
	private int state;

	public BluetoothService(Handler handler) {
		state = 0;
		this.handler = handler;
	}

	// handler messages: 1 state change, 2 data read, 3 data written
	private synchronized void setState(int state) {
		this.state = state;
		// arg1 carries the new state and arg2 is unused. Posting while the lock is held keeps the
		// messages in the order the states were set.
		handler.obtainMessage(1, state, -1).sendToTarget();
	}

	private void connectionFailed() {
		synchronized (this) {
			// Only the current connect thread may report a failure, as in connectionLost.
			if (Thread.currentThread() != connectThread) {
				return;
			}
			setState(3);
		}
	}

	private void connectionLost() {
		synchronized (this) {
			// Only the current read thread may report a lost link; a cancelled one must not
			// overwrite the state set by stop() or connect().
			if (Thread.currentThread() != connectedThread) {
				return;
			}
			setState(3);
		}
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
		return state;
	}

	/**
	 * A pending connect thread is cancelled only while the state is still 1; otherwise the field
	 * is simply replaced. Because this method holds the lock, a quick failure from the new thread
	 * cannot post state 3 until state 1 has been posted.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		if (state == 1 && connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		connectThread = new ConnectThread(device, secure);
		connectThread.start();
		setState(1);
	}

	/**
	 * Called from ConnectThread.run once the socket is open. It cancels any threads still held,
	 * starts the reader and posts state 2.
	 */
	public synchronized void connected(BluetoothSocket socket) {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		setState(2);
	}

	/**
	 * The reader reference is taken under the lock but written to outside it, so a slow write does
	 * not block state changes. Bytes are dropped unless the state is 2.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (state != 2) {
				return;
			}
			r = connectedThread;
		}
		r.write(out);
	}

	/**
	 * The reader ended by this cancel is no longer current, so its connectionLost call does not
	 * turn state 0 into 3.
	 */
	public synchronized void stop() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		setState(0);
	}

	/**
	 * Opens the socket on its own thread, because connect() blocks until the link is made or
	 * fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private boolean secure;
		private BluetoothSocket socket;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			socket = null;
			this.device = device;
			this.secure = secure;
		}

		/**
		 * Closing the socket from another thread makes a blocking connect() in run() throw, which
		 * sends that thread into its failure path.
		 */
		public void cancel() {
			try {
				if (socket != null) {
					socket.close();
				}
				socket = null;
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				if (secure) {
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				} else {
					socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				}
			} catch (Exception e) {
				connectionFailed();
				return;
			}

			try {
				socket.connect();
			} catch (Exception e) {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e2) {
				}
				connectionFailed();
				return;
			}
			// The field is cleared first so connected() does not cancel this thread, which would
			// close the socket being handed over.
			synchronized (BluetoothService.this) {
				connectThread = null;
			}
			connected(socket);
		}
	}

	private class ConnectedThread extends Thread {
		private BluetoothSocket socket;
		private InputStream inputStream;
		private OutputStream outputStream;

		/**
		 * If the streams cannot be obtained, the fields stay null, and run() reports the link lost
		 * on its first pass.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			this.socket = null;
			inputStream = null;
			outputStream = null;
			this.socket = socket;

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException ignored) {
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
		}

		/**
		 * Closing the streams and socket makes a blocking read in run() fail. connectionLost then
		 * ignores it, since the caller clears connectedThread while holding the lock.
		 */
		public void cancel() {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}

				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}

				socket.close();
			} catch (Exception ignored) {
			}
		}

		@Override
		public void run() {
			// Each read fills up to 1024 bytes. Each chunk is posted as message 2, with the count
			// in arg1 and the text in obj, decoded with the platform default charset.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					InputStream in = inputStream;
					if (in == null) {
						throw new IOException("stream closed");
					}
					int read = in.read(buffer);
					// End of stream means the meter closed the link.
					if (read < 0) {
						throw new IOException("end of stream");
					}
					String message = new String(buffer, 0, read);
					handler.obtainMessage(2, read, -1, message).sendToTarget();
				} catch (IOException e) {
					connectionLost();
					break;
				}
			}
		}

		public void write(byte[] bytes) {
			try {
				OutputStream out = outputStream;
				if (out == null) {
					return;
				}
				out.write(bytes);
				// Message 3 is posted only after write returns normally, and it carries the
				// caller's own array.
				handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
			} catch (IOException ignored) {
			}
		}
	}
}
