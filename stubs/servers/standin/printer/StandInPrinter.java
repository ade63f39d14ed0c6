// Stand-in for an Epson LabelWorks LW-600P label printer on the Wi-Fi network (180 dpi, 24 mm tape):
// announced by DNS service discovery, status and access over UDP 9100, print jobs over TCP 9100.
package standin.printer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Listens on 127.0.0.1 only and announces itself there (multicast DNS on the loopback interface),
 * as "_pdl-datastream._tcp.local." with TXT product and usb_MDL = LW-600P. Its protocol is the one
 * the driver stand-in stubs/native/LWPrint.c speaks:
 * <ul>
 * <li>UDP: 32-byte requests ("LW", version, flags, command at [4..5] big-endian); each reply repeats
 * the 32 bytes and adds its data: status (1) 8 bytes [length, ST, ER, TW, TR, EI, 0, 0]; engage (2),
 * disengage (3), check engage (4) [command, 0 = granted, 0]; info (5) model and printer name, 32 bytes
 * each; port status (256) [0x10 = ready]; reset (257) nothing.</li>
 * <li>TCP: ESC { len cmd params sum } commands (job 'J', page 'P' with rows and dots, print end '@'),
 * raster rows ESC . 00 00 00 01 nL nH + ceil(n/8) bytes (bit 1 = dot printed), form feed 0C ends a
 * label.</li>
 * </ul>
 * After a print end the next status reply says printing (ST 2), later ones idle (ST 0).
 * {@link #setDeviceError} makes every status reply carry that error (ER), e.g. 0x42 tape end;
 * {@link #setDeviceErrorAtPage} does so from the first page command of a job on, as tape that runs
 * out while a label is printed.
 * Start with {@link #start()}, read what was printed with {@link #labels()}, end with {@link #stop()}.
 */
public class StandInPrinter {

	public static final String MODEL = "LW-600P";
	public static final String SERVICE_TYPE = "_pdl-datastream._tcp.local.";
	public static final int PORT = 9100;
	/** TW code of the tape loaded: its width in mm. */
	private static final int TAPE_WIDTH_MM = 24;
	private static final int STATUS_LENGTH = 8;

	/** One printed label: raster rows along the tape, each of dots across the tape. */
	public static final class Label {
		private final int mDots;
		private final List<byte[]> mRows;

		Label(int dots, List<byte[]> rows) {
			mDots = dots;
			mRows = rows;
		}

		/** Length of the label in dots (the number of raster rows). */
		public int getWidth() {
			return mRows.size();
		}

		/** Dots across the tape. */
		public int getHeight() {
			return mDots;
		}

		/**
		 * Whether the dot at x along the label and y down from its top edge was printed, the label
		 * seen as it reads (the first dot of a row lies at the bottom edge).
		 */
		public boolean isBlack(int x, int y) {
			int dot = mDots - 1 - y;
			return (mRows.get(x)[dot / 8] & (0x80 >> (dot % 8))) != 0;
		}

		/** The label as grey bytes, one per dot, row after row (0 printed, 255 blank). */
		public byte[] toLuminance() {
			byte[] luminance = new byte[getWidth() * getHeight()];
			for (int y = 0; y < getHeight(); y++) {
				for (int x = 0; x < getWidth(); x++) {
					luminance[y * getWidth() + x] = (byte) (isBlack(x, y) ? 0 : 255);
				}
			}
			return luminance;
		}
	}

	private static final List<Label> mLabels = new ArrayList<>();
	private static volatile int mDeviceError;
	private static volatile int mDeviceErrorAtPage;
	private static volatile int mPages;
	private static volatile int mPrintingReplies;
	private static volatile boolean mEngaged;
	private static DatagramSocket mUdp;
	private static ServerSocket mTcp;
	private static JmDNS mJmDNS;

	public static synchronized void start() throws IOException {
		if (mUdp != null) {
			return;
		}
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		mDeviceError = 0;
		mDeviceErrorAtPage = 0;
		mPrintingReplies = 0;
		mEngaged = false;
		mUdp = new DatagramSocket(new InetSocketAddress(loopback, PORT));
		mTcp = new ServerSocket();
		mTcp.setReuseAddress(true);
		mTcp.bind(new InetSocketAddress(loopback, PORT));
		final DatagramSocket udp = mUdp;
		final ServerSocket tcp = mTcp;
		daemon(new Runnable() {
			public void run() {
				serveUdp(udp);
			}
		});
		daemon(new Runnable() {
			public void run() {
				acceptTcp(tcp);
			}
		});
		Map<String, String> txt = new HashMap<>();
		txt.put("product", MODEL);
		txt.put("usb_MDL", MODEL);
		mJmDNS = JmDNS.create(loopback, "standin-printer");
		mJmDNS.registerService(ServiceInfo.create(SERVICE_TYPE, MODEL, PORT, 0, 0, txt));
	}

	/** Says goodbye on multicast DNS and closes the ports; labels stay readable. */
	public static synchronized void stop() {
		if (mUdp == null) {
			return;
		}
		mJmDNS.unregisterAllServices();
		try {
			mJmDNS.close();
			mTcp.close();
		} catch (IOException e) {
			// closing anyway
		}
		mUdp.close();
		mUdp = null;
		mTcp = null;
		mJmDNS = null;
	}

	/** The ER code every status reply carries from now on; 0 for none. */
	public static void setDeviceError(int error) {
		mDeviceError = error;
	}

	/** The ER code status replies carry once a page command arrives; 0 for none. */
	public static void setDeviceErrorAtPage(int error) {
		mDeviceErrorAtPage = error;
	}

	/** Page commands received since start or clear, whether or not their label was finished. */
	public static int pages() {
		return mPages;
	}

	/** Whether a client holds the printer (engaged and not yet disengaged): true while a job runs. */
	public static boolean isEngaged() {
		return mEngaged;
	}

	/** Every label printed since start or clear, in order; its size is the page count. */
	public static List<Label> labels() {
		synchronized (mLabels) {
			return new ArrayList<>(mLabels);
		}
	}

	public static void clear() {
		synchronized (mLabels) {
			mLabels.clear();
		}
		mPages = 0;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin-printer");
		t.setDaemon(true);
		t.start();
	}

	private static void serveUdp(DatagramSocket udp) {
		byte[] buffer = new byte[512];
		while (!udp.isClosed()) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(request);
				if (request.getLength() < 32 || buffer[0] != 'L' || buffer[1] != 'W') {
					continue;
				}
				byte[] data = reply(((buffer[4] & 0xff) << 8) | (buffer[5] & 0xff));
				byte[] answer = Arrays.copyOf(buffer, 32 + data.length);
				answer[3] |= (byte) 0x80;
				System.arraycopy(data, 0, answer, 32, data.length);
				udp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop(), or one bad datagram
			}
		}
	}

	private static byte[] reply(int command) {
		switch (command) {
		case 1:
			int st = 0;
			if (mPrintingReplies > 0) {
				mPrintingReplies--;
				st = 2;
			}
			return new byte[] { STATUS_LENGTH, (byte) st, (byte) mDeviceError, TAPE_WIDTH_MM, 0, 0, 0, 0 };
		case 2:
		case 3:
			mEngaged = (command == 2);
			return new byte[] { (byte) command, 0, 0 };
		case 4:
			return new byte[] { (byte) command, 0, 0 };
		case 5:
			byte[] info = new byte[64];
			Arrays.fill(info, (byte) ' ');
			byte[] model = MODEL.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(model, 0, info, 0, model.length);
			System.arraycopy(model, 0, info, 32, model.length);
			return info;
		case 256:
			return new byte[] { 0x10 };
		default:
			return new byte[0];
		}
	}

	private static void acceptTcp(ServerSocket tcp) {
		while (!tcp.isClosed()) {
			try {
				final Socket socket = tcp.accept();
				daemon(new Runnable() {
					public void run() {
						readJob(socket);
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Reads one connection's print stream until it closes; each form feed keeps a label. */
	private static void readJob(Socket socket) {
		List<byte[]> rows = new ArrayList<>();
		int dots = 0;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int b = in.read();
				if (b < 0) {
					return;
				} else if (b == 0x0C) {
					synchronized (mLabels) {
						mLabels.add(new Label(dots, rows));
					}
					rows = new ArrayList<>();
				} else if (b == 0x1B) {
					int kind = in.readUnsignedByte();
					if (kind == 0x7B) {
						byte[] command = new byte[in.readUnsignedByte()];
						in.readFully(command);
						if (command[0] == 'P') {
							dots = (command[5] & 0xff) | ((command[6] & 0xff) << 8);
							mPages++;
							if (mDeviceErrorAtPage != 0) {
								mDeviceError = mDeviceErrorAtPage;
							}
						} else if (command[0] == '@') {
							mPrintingReplies = 1;
						}
					} else if (kind == 0x2E) {
						byte[] header = new byte[6];
						in.readFully(header);
						byte[] row = new byte[(((header[4] & 0xff) | ((header[5] & 0xff) << 8)) + 7) / 8];
						in.readFully(row);
						rows.add(row);
					}
				}
			}
		} catch (EOFException e) {
			// the job ended mid-command
		} catch (IOException e) {
			// connection dropped
		}
	}
}
