/*
 * Manages one Bluetooth RFCOMM serial link to a device: connect() opens a socket and wraps its
 * streams, write(), read() and readAll() exchange bytes over them, and close() tears everything
 * down. The socket and stream fields are shared state, so connect() must succeed before any I/O;
 * until then write() returns false and the reads return an empty array or null. Each connect,
 * write and read chunk starts its own watchdog Runnable on a new thread that polls every 100 ms
 * and, if the operation has not reported success or failure before its timeout, closes the socket
 * so the blocked call throws. Read and write watchdogs close through close(), which also clears
 * isConnected().
 */
package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceManager {

	private final String TAG = this.getClass().getSimpleName();	// Log tag

	DeviceConnection deviceConnection;
	private BluetoothAdapter _btAdapter;
	private BluetoothSocket _socket;
	private InputStream _in;
	private OutputStream _out;

	/**
	 * Set true only after both streams are obtained in connect(); cleared by close(), including
	 * when a read or write watchdog fires.
	 */
	private boolean _connected = false;

	/**
	 * Both connect strategies read this flag; while it is false every attempt asks for an insecure
	 * RFCOMM socket.
	 */
	private static final boolean SECURE_CONNECT = false;
	/**
	 * Attempts per strategy: with 3 tries each, two strategies and a 500 ms pause after every
	 * failed try, a device that never answers costs up to 6 × 10 s + 6 × 0.5 s = 63 s before
	 * connect() returns false.
	 */
	private static final int RETRY_COUNT = 3;
	/** ソケット接続のタイムアウト値[msec] (10秒) */
	private static final int CONNECT_TIMEOUT = 10*1000;

	// Well known SPP UUID (will *probably* map to RFCOMM channel 1
	// (default) if not in use).
	private static final UUID SPP_UUID = UUID
		.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * コンストラクタ.
	 * @param dc
	 */
	public DeviceManager(DeviceConnection dc) {
		deviceConnection = dc;
		_btAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * BTデバイスに対しソケット接続を行う.
	 *
	 * @param device BTデバイス
	 * @return true, 処理成功
	 */
	public synchronized boolean connect(BluetoothDevice device) {

		boolean result = false;

		LWPrintLogger.d(TAG, "connect to: " + device);

		boolean connected = false;

		// First strategy uses the public socket API; the break keeps the first socket that
		// connects, leaving it in _socket for the stream setup below.
		for (int i = 0; i < RETRY_COUNT; i++) {
			if(SECURE_CONNECT) {
				LWPrintLogger.d(TAG, "BluetoothSocket: Secure connect[" + (i + 1) + "]...");
			} else {
				LWPrintLogger.d(TAG, "BluetoothSocket: Insecure connect[" + (i + 1) + "]...");
			}

			if (connectWithNoReflection(device, SECURE_CONNECT)) {
				connected = true;
				break;
			}

			try { Thread.sleep(500); } catch(Exception e) { /*ignore*/ }
		}

		// 接続できない場合はリフレクション経由で再試行する
		if (!connected) {
			for (int i = 0; i < RETRY_COUNT; i++) {
				if(SECURE_CONNECT) {
					LWPrintLogger.d(TAG, "BluetoothSocket(reflect): Secure connect[" + (i + 1) + "]...");
				} else {
					LWPrintLogger.d(TAG, "BluetoothSocket(reflect): Insecure connect[" + (i + 1) + "]...");
				}

				if (connectWithReflection(device, SECURE_CONNECT)) {
					connected = true;
					break;
				}

				try { Thread.sleep(500); } catch(Exception e) { /*ignore*/ }
			}
		}

		if (!connected) {
			// 接続失敗の場合、ソケットをクローズ
			if(_socket != null) {
				try {
					_socket.close();
				} catch (Exception ex) {
					//ignore
				}
			}
		} else {
			// 接続成功した場合、入出力ストリームを取得。
			try {
				// Streams are buffered, so write() has to flush for bytes to leave; if this step
				// throws, _connected stays false and false is returned.
				_in = new BufferedInputStream(_socket.getInputStream());
				_out = new BufferedOutputStream(_socket.getOutputStream());
			} catch (Exception e) {
				LWPrintLogger.w(TAG, "sockets not created", e);
				// ソケットは閉じておく
				if(_socket != null) {
					try {
						_socket.close();
					} catch (Exception ex) {
						//ignore
					}
				}
				// The socket is closed but the field is not cleared here; close() is what nulls
				// it.
				return result;
			}
			_connected = true;
			result = true;
		}

		return result;
	}

	/**
	 * Android OSのAPIを直接使ってソケット接続する。
	 * @param device
	 * @param secure
	 * @return true: 接続成功, false: 接続失敗
	 */
	private boolean connectWithNoReflection(BluetoothDevice device, boolean secure) {
		try {
			if (secure) {
				// Finds the serial-port service on the device by SPP_UUID through an SDP lookup.
				_socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} else {
				_socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			}
		} catch (Exception e) {
			LWPrintLogger.w(TAG, "BluetoothSocket create failed", e);
			return false;
		}
		return 	doConnect();
	}


	/**
	 * Android OSの内部APIを直接使ってソケット接続する。
	 * @param device
	 * @param secure
	 * @return true: 接続成功, false: 接続失敗
	 */
	private boolean connectWithReflection(BluetoothDevice device, boolean secure) {
		try {
			Method m = null;
			if (secure) {
				// These hidden methods take an RFCOMM channel number instead of a UUID, so passing
				// 1 opens channel 1 directly with no service lookup; any failure to find or invoke
				// them is caught and counts as a failed attempt.
				m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				_socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
			} else {
				m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
				_socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
			}
		} catch (Exception e) {
			LWPrintLogger.w(TAG, "BluetoothSocket(reflection) create failed", e);
			return false;
		}
		return 	doConnect();
	}




	/**
	 * Call _socket.connect() method.
	 * @return true: 接続成功, false: 接続失敗
	 */
	private boolean doConnect() {
		boolean result;
		// A running discovery scan is stopped first, since it competes with the connection attempt
		// for the radio.
		if (_btAdapter.isDiscovering()) {
			_btAdapter.cancelDiscovery();
		}

		// Started before the blocking connect() below; whichever of setSocketConnected() or
		// setSocketFailed() is called ends its polling within about 100 ms.
		ConnectMonitoringThread runner = new ConnectMonitoringThread(_socket, CONNECT_TIMEOUT); // 10sec
		Thread countThread = new Thread(runner);
		countThread.start();

		try {
			_socket.connect();
			LWPrintLogger.d(TAG, "BluetoothSocket connected.");
			runner.setSocketConnected();
			result = true;
		} catch (Exception e) {
			// Flagging failure first makes the watchdog only log, because the socket is closed
			// right here.
			runner.setSocketFailed();
			if (_socket!=null) {
				try {
					_socket.close();
				} catch(Exception ee) {
					//ignore
				}
			}
			result = false;
		}

		return result;
	}


	/**
	 * Android OSのAPIを使ってペアリング処理を行う.
	 * @param device
	 * @return true:成功 false:失敗
	 */
	private boolean pairDevice(BluetoothDevice device) {
		LWPrintLogger.d(TAG, "Start Pairing...");
		try {
			Method createBond = device.getClass().getMethod("createBond");
			Boolean result = (Boolean) createBond.invoke(device);

			if(!result.booleanValue()) {
				LWPrintLogger.d(TAG, "Pairing createBond failed.");
				return false;
			}
		} catch (Exception e) {
			LWPrintLogger.w(TAG, "Pairing failed.", e);
			return false;
		}

		LWPrintLogger.d(TAG, "Pairing finished.");
		return true;
	}



  /**
   * BTデバイスに対しデータ送信を行う.
   * @param buf 送信データ
   * @param timeout タイムアウト値[msec]
   * @return true, 処理成功
   */
	public boolean write(byte[] buf, int timeout) {
		boolean result = false;
		// Without streams from a successful connect() nothing is sent and false is returned.
		if (_out == null) return result;

        // The timeout covers write and flush together; if they block past it, the watchdog calls
        // close(), the blocked call throws, and this method returns false.
        WriteMonitoringThread runner = new WriteMonitoringThread(_socket, timeout);
        Thread countThread = new Thread(runner);
        countThread.start();

        try {
		    // Logs the payload both as text in the platform charset and as hex.
		    LWPrintLogger.d(TAG, "write:" + new String(buf) + "[ " + LWPrintUtil.toHexString(buf) + " ]" );
			_out.write(buf);
			// Flush pushes the buffered bytes to the socket, so success is flagged only once they
			// have been handed over.
			_out.flush();
			runner.setSocketWrite();
			result = true;
		} catch (Exception e) {
			LWPrintLogger.w(TAG, "Exception during write", e);
            // Flagging the error makes the watchdog call close(), so a failed write also drops the
            // connection and isConnected() turns false.
            runner.setSocketWriteError();
		}
		return result;
	}

  /**
   * BTデバイスにからデータ受信を行う.
   * @param length 受信希望長[bytes]
   * @param timeout タイムアウト値[msec]
   * @return byte[] 受信失敗(コネクション切れ)の場合、byte[]のサイズは0となる
   */
	public byte[] read(int length, int timeout) {
		byte msg[] = null;
		// A missing stream yields the same empty array as a failed read, unlike readAll(), which
		// returns null.
		if (_in == null) {
			msg = new byte[0];
			return msg;
		}

		int totalBytesRcvd = 0; // Total bytes received so far
		// With length 0 the loop never runs and an empty array is returned.
		msg = new byte[length];
		while (totalBytesRcvd < length) {
            // Each chunk gets a fresh watchdog, so timeout bounds every single read() call rather
            // than the whole method: 8 bytes arriving as 5 then 3 starts two watchdogs, each with
            // the full timeout.
            ReadMonitoringThread runner = new ReadMonitoringThread(_socket, timeout);
            Thread countThread = new Thread(runner);
            countThread.start();
			int bytesRcvd;

			try {
				LWPrintLogger.d(TAG, "Now data reading...");
				bytesRcvd = _in.read(msg, totalBytesRcvd, length - totalBytesRcvd);
				// -1 means end of stream; bytes already gathered in msg are dropped and the
				// watchdog closes the connection.
				if (bytesRcvd == -1) {

					LWPrintLogger.w(TAG, "Error during read");
	                runner.setSocketReadError();

					// 0byte長で返します
					msg = new byte[0];
					return msg;
				}
                runner.setSocketRead();
			} catch (Exception e) {
				LWPrintLogger.w(TAG, "Exception during read", e);
                runner.setSocketReadError();

				// 0byte長で返します
				msg = new byte[0];
				return msg;
			}

			totalBytesRcvd += bytesRcvd;
			LWPrintLogger.d(TAG, "data received(" + totalBytesRcvd + " / " + length + ")");


		}
		return msg;
	}

	/**
	 * BTデバイスにからデータ受信を行う.
	 * データが無ければ0byte長を返し、あれば全部読み取る
	 * @param timeout タイムアウト値[msec]
	 * @return byte[] 受信失敗(コネクション切れ)の場合null
	 */
	public byte[] readAll(int timeout) {

		byte msg[] = null;
		if (_in == null) {
			return msg;
		}

		int length;
		try {
			// available() counts bytes readable without blocking, so the array is sized to what is
			// already pending; data arriving later is left for the next call.
			length = _in.available();
		} catch (IOException e) {
			return msg;
		}

		// Nothing pending gives an empty array, while null is kept for a missing stream or a
		// failure, so callers can tell idle from broken.
		if (length == 0) {
			msg = new byte[0];
			return msg;
		}

		int totalBytesRcvd = 0; // Total bytes received so far
		msg = new byte[length];

		while (totalBytesRcvd < length) {

            // As in read(), each read() call is bounded by its own watchdog.
            ReadMonitoringThread runner = new ReadMonitoringThread(_socket, timeout);
            Thread countThread = new Thread(runner);
            countThread.start();
			int bytesRcvd;
			try {
				LWPrintLogger.d(TAG, "Now data reading[" + length+ "]...");
				bytesRcvd = _in.read(msg, totalBytesRcvd, length
						- totalBytesRcvd);
				if (bytesRcvd == -1) {
					LWPrintLogger.w(TAG, "Error during read");
	                runner.setSocketReadError();
					// Failure here returns null rather than an empty array, and the watchdog still
					// closes the connection.
					return null;
				}
                runner.setSocketRead();
			} catch (Exception e) {
				LWPrintLogger.w(TAG, "Exception during read", e);
	            runner.setSocketReadError();
				return null;
			}

			totalBytesRcvd += bytesRcvd;
			LWPrintLogger.d(TAG, "data received(" + totalBytesRcvd + " / "
					+ length + ")");

		}
		return msg;

	}


	/**
	 * 入出力ストリームとソケットをクローズする.
	 * @return true:正常終了
	 */
	public synchronized boolean close() {
		// Closes output, input, then socket, nulling each so a repeated call only logs;
		// synchronized, so a watchdog's close() waits while connect() is running.
		if(_out != null) {
			try {
				_out.close();
			} catch (Exception e) {
				// ignoreする
			}
			_out = null;
		}
		if(_in != null) {
			try {
				_in.close();
			} catch (Exception e) {
				// ignoreする
			}
			_in = null;
		}

		if (_socket != null) {
			try {
				_socket.close();
			} catch (Exception e) {
				// ignoreする
			}
			_socket = null;
		}

		LWPrintLogger.d(TAG, "BluetoothSocket closed.");
		_connected = false;
		return true;
	}

	/**
	 * Reports the flag only; a link dropped by the device shows up here only after a read or write
	 * has failed and its watchdog has called close().
	 */
	public boolean isConnected() {
		return _connected;
	}


	/**
	 * Socketのreadタイムアウトを検知するためのスレッド.
	 */
    private class ReadMonitoringThread implements Runnable {

        private BluetoothSocket socket;
        private int timeout;

        /**
         * volatile because the I/O thread sets these flags while the watchdog thread polls them.
         */
        private volatile boolean didSocketRead = false;
        private volatile boolean socketReadError = false;

        public ReadMonitoringThread(BluetoothSocket socket, int timeout){
            this.socket = socket;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();

            // タイムアウト or Socket読み取り成功したらFinish
            while(this.timeout > System.currentTimeMillis() - start && !didSocketRead && !socketReadError){
                try {
                    Thread.sleep(100);
                } catch(Exception e) {
                    //nothing to do.
                }
            }

            // With no flag set the read is still blocked, or timeout was zero or less and the read
            // had not reported yet; either way the connection is closed.
            if(!didSocketRead && !socketReadError) {
                // タイムアウトとなったので、Socketをクローズ。
	            LWPrintLogger.d(TAG, "Reached read timeout.");
                // This is the enclosing DeviceManager.close(), which closes the streams and socket
                // so the blocked read() throws.
                close();
            } else if(!didSocketRead && socketReadError) {
                // ソケットがリード失敗したので、ソケットをクローズ
                LWPrintLogger.d(TAG, "socket read error");
                close();
            } else {
	            LWPrintLogger.d(TAG, "Read Before Timeout Thread Hit");
            }
        }

        /**
         * 外部からソケット読み取りができたかをセットする。
         */
        public void setSocketRead(){
            this.didSocketRead = true;
        }

        /**
         * 外部からソケット読み取りでエラーを検知したことをセットする。
         */
        public void setSocketReadError(){
            this.socketReadError = true;
        }
    }


	/**
	 * Socketのwriteタイムアウトを検知するためのスレッド.
	 */
    private class WriteMonitoringThread implements Runnable {

        private volatile boolean didSocketWrite = false;
        private volatile boolean socketWriteError = false;

        private BluetoothSocket socket;
        private int timeout;

        public WriteMonitoringThread(BluetoothSocket socket, int timeout){
            this.socket = socket;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();

            // Same 100 ms polling as the read watchdog, bounded by the timeout passed to write().
            while(this.timeout > System.currentTimeMillis() - start && !didSocketWrite && !socketWriteError){
                try {
                    Thread.sleep(100);
                } catch(Exception e) {
                    //nothing to do
                }
            }

            // As with reads, both a timeout and a reported error end in the enclosing close(), so
            // isConnected() becomes false.
            if(!didSocketWrite && !socketWriteError) {
                LWPrintLogger.d(TAG, "Reached write timeout.");
                close();
            } else if(!didSocketWrite && socketWriteError) {
                LWPrintLogger.d(TAG, "socket write error");
                close();
            } else {
                LWPrintLogger.d(TAG, "Write Before Timeout Thread Hit");
            }
        }

        /**
         * 外部からソケット書き込みができたかをセットする。
         */
        public void setSocketWrite(){
            didSocketWrite = true;
        }

        /**
         * 外部からソケット書き込みでエラーを検知したことをセットする。
         */
        public void setSocketWriteError(){
            socketWriteError = true;
        }
    }


	/**
	 * Socketのconnectタイムアウトを検知するためのスレッド.
	 *
	 */
    private class ConnectMonitoringThread implements Runnable {

        /**
         * volatile for the same cross-thread polling as the read and write flags.
         */
        private volatile boolean didSocketConnect = false;
        private volatile boolean socketConnectFailed = false;

        private BluetoothSocket socket;
        private int timeout;

        public ConnectMonitoringThread(BluetoothSocket socket, int timeout){
            this.socket = socket;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();

            // Polls every 100 ms up to CONNECT_TIMEOUT of 10 000 ms, about 100 checks per attempt.
            while(timeout > System.currentTimeMillis() - start && !didSocketConnect && !socketConnectFailed){
                try {
                    Thread.sleep(100);
                } catch(Exception e) {
                    //nothing to do
                }
            }

            // Neither flag was set within the timeout, so connect() is still blocked. Closing here
            // makes it throw, and doConnect() reports the attempt as failed. Only this attempt's
            // socket is closed: close() would wait for the lock that connect() holds, and then
            // shut whatever connection is current by that time.
            if(!didSocketConnect && !socketConnectFailed) {
            	// 接続失敗となったので、Socketをクローズ。
	            LWPrintLogger.d(TAG, "Reached Timeout and socket not open.");
                try {
                    socket.close();
                } catch (Exception e) {
                    //ignore
                }
            } else if(!didSocketConnect && socketConnectFailed) {
            	// 接続失敗時のソケットはdoConnect()側でクローズ済み
            	LWPrintLogger.d(TAG, "socket connect failed");
            } else {
	            LWPrintLogger.d(TAG, "Connected Before Timeout Thread Hit");
            }
        }

        /**
         * 外部からソケットの接続状態を接続状態にセットする。
         */
        public void setSocketConnected() {
            didSocketConnect = true;
        }

        /**
         * 外部からソケットの接続状態を接続失敗状態にセットする。
         */
        public void setSocketFailed() {
        	socketConnectFailed = true;
        }
    }


}
