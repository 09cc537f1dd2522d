/*
 * Keeps one TCP connection: run() connects, then reads the stream and cuts it into length-prefixed
 * packets for onSocketClientMessageRecv, while send() queues outgoing packets that a short-lived
 * thread writes in order. One listener hears connects, disconnects and connect failures. send()
 * accepts data only after run() has connected and set isOnLine. socketClose(), Close() and
 * netWorkStop() end the connection from other threads.
 */
package com.branolor.woxiao.net;

import com.branolor.woxiao.protocol.PacketHead;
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

public class SocketClient implements Runnable {

	/**
	 * Static lock shared by all instances; netWorkStop() takes it so that its close-and-notify
	 * steps do not interleave.
	 */
	public static final byte[] SOCKETLOOK = new byte[0];

	private final String TAG = "SocketClient";

	public Socket socket;
	private OutputStream writer;// 发送
	private InputStream reader;// 接收

	private String remoteIP;
	private int remotePort;
	public boolean isOnLine = false;
	/**
	 * While false, send() moves packets with command ID 1 or 3 to the front of the queue.
	 */
	public boolean isAuth = false;// 是否已认证
	/**
	 * When true, run() waits 3 seconds before connecting and reports a failure as a disconnect,
	 * not an exception; a successful connect clears it.
	 */
	public boolean isReConn = false;

	private SocketClientListener socketClientListener;

	// 发送队列
	public LinkedList<byte[]> bufferList = new LinkedList<byte[]>();

	public SocketClient(String ipAddress, int port, SocketClientListener listener) {
		remoteIP = ipAddress;
		remotePort = port;
		socketClientListener = listener;
	}

	/**
	 * 关闭Socket
	 */
	public void socketClose() {
		// When online, closing the socket makes run()'s blocking read throw, and that handler
		// calls netWorkStop() to report the disconnect. When offline, the disconnect is reported
		// here directly.
		if (isOnLine) {
			try {
				isAuth = false;
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			socketClientListener.onSocketClientDisconnect();
		}
	}

	public void Close() {
		isOnLine = false;
		isAuth = false;
		// An exception from any step, including one from a null stream, skips the later closes but
		// is swallowed, so the callback below still runs.
		try {
			writer.close();
			writer = null;
			reader.close();
			reader = null;
			socket.close();
			socket = null;
		} catch (Exception e) {
		}
		socketClientListener.onSocketClientDisconnect();
		LogUtil.e("ScocketClient", "onSocketClientDisconnect:" + Sequence.getOne());
	}

	/**
	 * 网络错误，设备下线处理
	 */
	public void netWorkStop() {
		synchronized (SOCKETLOOK) {
			if (socket != null) {
				try {
					isOnLine = false;
					isAuth = false;
					socket.close();

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// This is in finally so the listener hears the disconnect even if close()
					// throws.
					socketClientListener.onSocketClientDisconnect();
				}
				LogUtil.e("ScocketClient", "onSocketClientDisconnect netWorkStop:" + Sequence.getOne());
			}
		}
	}

	@Override
	public void run() {

		if (socket == null) {
			socket = new Socket();
		}
		isOnLine = false;
		isAuth = false;
		SocketAddress socketAddress = new InetSocketAddress(remoteIP, remotePort);
		socket = new Socket();
		try {
			if (isReConn) {
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e1) {
				}
			}
			// The connect times out after 10 seconds, and any failure ends this thread before the
			// read loop.
			socket.connect(socketAddress, 10 * 1000);
			// 尝试连接到服务器端
			writer = socket.getOutputStream();
			reader = socket.getInputStream();
			isOnLine = true;
			socketClientListener.onSocketClientConnected();
			LogUtil.e("ScocketClient", "onSocketClientConnected:" + Sequence.getOne());

		} catch (Exception e) {
			isOnLine = false;
			if (isReConn) {
				socketClientListener.onSocketClientDisconnect();
				LogUtil.e("ScocketClient", "onSocketClientDisconnect:" + Sequence.getOne());
				return;
			} else {
				LogUtil.e("ScocketClient", "onSocketClientException:" + Sequence.getOne());
				socketClientListener.onSocketClientException(e.getMessage());
				return;
			}
		}

		isReConn = false;
		// One read may hold part of a packet or several packets, so bytes pile up in a list until
		// a whole packet is present.
		byte[] recvBuffer = new byte[65536];
		int recvLength = 0;
		ArrayList<Byte> bufferList = new ArrayList<Byte>();
		while (isOnLine) {
			try {
				recvLength = reader.read(recvBuffer);// 获取缓存
				if (recvLength >= 0) {
					// 判断包头
					byte[] tempByte = new byte[recvLength];
					System.arraycopy(recvBuffer, 0, tempByte, 0, recvLength);

					for (int j = 0; j < tempByte.length; j++) {
						bufferList.add(tempByte[j]);
					}
					// The first 4 bytes give the full packet length, header included; with fewer
					// bytes, wait for more data.
					if (bufferList.size() < 4) {
						continue;
					}
					byte[] packLengthByte = new byte[4];
					for (int i = 0; i < packLengthByte.length; i++) {
						packLengthByte[i] = bufferList.get(i);
					}
					int packLength = BitConverter.bytes2Int(packLengthByte, 0);
					// A length under 4 cannot cover its own header, and the catch below treats it
					// as a lost connection.
					if (packLength < packLengthByte.length) {
						throw new IOException("invalid packet length: " + packLength);
					}
					if (packLength <= bufferList.size()) {
						// Example: 10 buffered bytes with header 6 deliver the first 6 bytes and
						// leave 4. That header is then read, and if it says 8 the loop stops until
						// 4 more bytes arrive.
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
					// A result of -1 means the peer closed the stream.
					netWorkStop();
					LogUtil.e("ScocketClient", "onSocketClientDisconnect recvLength<0 :" + Sequence.getOne());
					break;
				}
			} catch (Exception e) {
				LogUtil.e("SocketClient", "ScoketClient recv err:" + e.getMessage());
				netWorkStop();
				break;
			}
		}
		LogUtil.e("SocketClient", "ScoketClient Exit");
	}

	/**
	 * Returns false only when offline; true means the buffer was queued, not that it was written.
	 */
	public boolean send(byte[] buffer) {
		boolean re = false;
		if (!isOnLine) {
			return re;
		}
		synchronized (bufferList) {
			PacketHead packetHead = new PacketHead(buffer);
			if (!isAuth) {
				if (packetHead.getCommandID() == 1 || packetHead.getCommandID() == 3) {
					bufferList.offerFirst(buffer);
				} else {
					bufferList.offer(buffer);
				}
			} else {
				bufferList.offer(buffer);
			}
			re = true;
			// Only the send that fills an empty queue starts a writer thread. Other send() calls
			// wait on the lock while toSend() drains it, so one drain runs at a time.
			if (bufferList.size() == 1) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						toSend();
					}
				}).start();
			}
		}
		return re;
	}

	/**
	 * 发送
	 * 
	 */
	private void toSend() {
		synchronized (bufferList) {
			while (bufferList.size() > 0) {
				// An entry is removed only after a successful write; a null writer or a write
				// error discards the whole queue.
				byte[] _tmpBytes = bufferList.peek();
				try {
					if (writer != null && _tmpBytes != null) {
						writer.write(_tmpBytes);
						bufferList.poll();
					} else {
						bufferList.clear();
					}
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.e("SocketClient", "toSend err " + e.getMessage());
					bufferList.clear();
				}
			}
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
