/*
 * Single shared TCP client for the server in Constants. connect() opens the socket on the calling
 * thread and starts a RecvThread that cuts incoming bytes into length-prefixed packets for the
 * listener, while send() queues outgoing bytes for a background writer. isOnLine ties them
 * together: connect() sets it, send() refuses data without it, and the receiver clears it and
 * reports a disconnect when the stream ends or fails.
 */
package com.branolor.woxiao.net;

import android.content.Context;

import com.branolor.woxiao.Constants;
import com.branolor.woxiao.protocol.Sequence;
import com.branolor.woxiao.util.BitConverter;
import com.branolor.woxiao.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;

public class SocketClient2 {

	private Socket socket;
	private OutputStream writer;// 发送

	private String remoteIP;
	private int remotePort;
	public boolean isOnLine = false;
	/**
	 * When true, connect() sleeps 3 seconds first and reports a failure as a disconnect, not an
	 * exception; a successful connect clears it.
	 */
	public boolean isReConn = false;

	// 接收线程
	private RecvThread recvThread = null;

	private Context mContext;

	private SocketClientListener socketClientListener;

	public static SocketClient2 instance;

	// 发送队列
	public LinkedList<byte[]> bufferList = new LinkedList<byte[]>();

	private final String TAG = "SocketClient";

	/**
	 * Only the first call's context and listener are used; arguments to later calls are ignored.
	 */
	public static SocketClient2 getInstance(final Context context, final SocketClientListener listerner) {
		if (instance == null) {
			synchronized (SocketClient2.class) {
				if (instance == null) {
					instance = new SocketClient2(context, listerner);
				}
			}
		}
		return instance;
	}

	public SocketClient2(Context context, SocketClientListener listener) {
		mContext = context;
		remoteIP = Constants.SERVER_IP;
		remotePort = Constants.SERVER_PORT;
		socketClientListener = listener;

	}

	/**
	 * 连接服务器并创建接收线程
	 * 
	 */
	public void connect() {
		if (socket == null) {
			socket = new Socket();
		}
		isOnLine = false;
		SocketAddress socketAddress = new InetSocketAddress(remoteIP, remotePort);
		socket = new Socket();

		try {
			if (isReConn) {
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e1) {
				}
			}
			// Blocks the calling thread for up to 10 seconds, after any reconnect delay.
			socket.connect(socketAddress, 10 * 1000);
			// 尝试连接到服务器端
			writer = socket.getOutputStream();
			isOnLine = true;

			// Starts a receiver only when none is registered; RecvThread clears the field when it
			// stops.
			if (recvThread == null) {
				recvThread = new RecvThread(socket);
				recvThread.start();
			}
			socketClientListener.onSocketClientConnected();
			LogUtil.e("ScocketClient2", "onSocketClientConnected:" + Sequence.getOne());

		} catch (IOException e) {
			isOnLine = false;
			if (isReConn) {
				socketClientListener.onSocketClientDisconnect();
				LogUtil.e("ScocketClient2", "onSocketClientDisconnect:" + Sequence.getOne());
				return;
			} else {
				LogUtil.e("ScocketClient2", "onSocketClientException:" + Sequence.getOne());
				socketClientListener.onSocketClientException(e.getMessage());
				return;
			}
		}

		isReConn = false;

	}

	/**
	 * Returns false only when offline; true means queued, not written.
	 */
	public boolean send(byte[] buffer) {
		boolean re = false;
		if (!isOnLine) {
			return re;
		}
		synchronized (bufferList) {
			bufferList.offer(buffer);
			re = true;
			// Only the send that fills an empty queue starts a writer. Other calls wait on the
			// lock while it drains, which keeps queue order.
			if (bufferList.size() == 1) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							toSend();
						} catch (IOException e) {
							e.printStackTrace();
							LogUtil.e("SocketClient", "toSend发送失败");
							synchronized (bufferList) {
								bufferList.clear();
							}
						}
					}
				}).start();
			}
		}
		return re;
	}

	/**
	 * 发送
	 * 
	 * @throws IOException
	 */
	private void toSend() throws IOException {
		synchronized (bufferList) {
			// An entry is polled only after its write returns, so a failure leaves it in place for
			// the caller's clear().
			while (bufferList.size() > 0) {
				byte[] _tmpBytes = bufferList.peek();
				writer.write(_tmpBytes);
				bufferList.poll();
			}
		}
	}

	// 接收线程
	class RecvThread extends Thread {

		private InputStream reader;

		public RecvThread(Socket socket) throws IOException {
			reader = socket.getInputStream();
		}

		@Override
		public void run() {
			byte[] recvBuffer = new byte[65536];
			int recvLength = 0;
			// Byte accumulator for this thread, separate from the outgoing bufferList field.
			ArrayList<Byte> bufferList = new ArrayList<Byte>();
			while (isOnLine) {
				try {
					recvLength = reader.read(recvBuffer);// 获取缓存
					if (recvLength >= 0) {
						byte[] tempByte = new byte[recvLength];
						System.arraycopy(recvBuffer, 0, tempByte, 0, recvLength);
						for (int j = 0; j < tempByte.length; j++) {
							bufferList.add(tempByte[j]);
						}
						// The first 4 bytes hold the whole packet length, including themselves;
						// fewer bytes means wait for the next read.
						if (bufferList.size() < 4) {
							continue;
						}
						byte[] packLengthByte = new byte[4];
						for (int i = 0; i < packLengthByte.length; i++) {
							packLengthByte[i] = bufferList.get(i);
						}
						int packLength = BitConverter.bytes2Int(packLengthByte, 0);
						// Lengths under 4 are rejected, and the catch treats them like a lost
						// connection.
						if (packLength < packLengthByte.length) {
							throw new IOException("invalid packet length: " + packLength);
						}
						if (packLength <= bufferList.size()) {
							// Example: 12 buffered bytes with header 5 yield one 5-byte packet and
							// leave 7. If their header says 9, the loop stops until at least 2
							// more bytes arrive.
							while (bufferList.size() >= packLength) {
								byte[] packByte = new byte[packLength];
								for (int i = 0; i < packByte.length; i++) {
									packByte[i] = bufferList.get(0);
									bufferList.remove(0);
								}
								socketClientListener.onSocketClientMessageRecv(packByte);
								if (bufferList.size() < 4) {
									break;
								}
								for (int i = 0; i < packLengthByte.length; i++) {
									packLengthByte[i] = bufferList.get(i);
								}
								packLength = BitConverter.bytes2Int(packLengthByte, 0);
								if (packLength < packLengthByte.length) {
									throw new IOException("invalid packet length: " + packLength);
								}
							}
						}

					} else {
						// At end of stream, mark offline so send() stops queueing, free the
						// recvThread slot for the next connect(), then notify.
						isOnLine = false;
						recvThread = null;
						socketClientListener.onSocketClientDisconnect();
						LogUtil.e("ScocketClient", "onSocketClientDisconnect recvLength<0 :" + Sequence.getOne());
						break;
					}
				} catch (Exception e) {
					LogUtil.e("SocketClient", "ScoketClient recv err:" + e.getMessage());
					isOnLine = false;
					recvThread = null;
					socketClientListener.onSocketClientDisconnect();
					LogUtil.e("ScocketClient", "onSocketClientDisconnect while catch:" + Sequence.getOne());
					break;
				}
			}
			try {
				// Reached on every exit from the loop; closing a Socket's input stream also closes
				// the socket.
				reader.close();
			} catch (IOException e) {
			}
			LogUtil.e("SocketClient", "ScoketClient Exit");
		}
	}

	// SocketClient连接监听
	public interface SocketClientListener {
		void onSocketClientConnected();

		void onSocketClientDisconnect();

		void onSocketClientException(String error);

		void onSocketClientMessageRecv(byte[] messages);
	}

}
