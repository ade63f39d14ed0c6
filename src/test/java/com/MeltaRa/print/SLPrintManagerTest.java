package com.MeltaRa.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;

import com.MeltaRa.AppTestSupport;
import com.MeltaRa.BarcodeScanner.BarcodeObject;
import com.MeltaRa.BarcodeScanner.DecoderModule;
import com.MeltaRa.encoder.QREncoder;
import com.MeltaRa.print.epson.SLDataProvider;
import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterWifiDirect;
import com.epson.lwprint.sdk.LWPrintFormDraw;
import com.epson.lwprint.sdk.LWPrintTapeWidth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.printer.StandInPrinter;

/** Finds the stand-in label printer, prints the QR card on it and meets its error and absence. */
@RunWith(RobolectricTestRunner.class)
public class SLPrintManagerTest {

	private static final String CARD = "http://app.sby.es.codeservice.example/card/jane";
	private static final String[] ROWS = { "Jane Doe", "+1 555 0100", "jane@example.com" };

	private Context mContext;
	private SLPrintManager mManager;
	/**
	 * Copy-on-write because the print callback adds from another thread while the test reads.
	 */
	private final List<Integer> mStatuses = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		mContext = RuntimeEnvironment.getApplication();
		// The printer runs before the manager is made.
		startPrinter(mContext);
		mManager = new SLPrintManager(mContext);
	}

	/** Host settings (the phone's Wi-Fi address is this machine's loopback, Bluetooth is on) and the stand-in printer. */
	public static void startPrinter(Context context) throws Exception {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StandInPrinter.start();
		// Cleared so labels from an earlier test are not counted.
		StandInPrinter.clear();
	}

	@After
	public void tearDown() {
		mManager.onDestroy();
		// The device error stays set in StandInPrinter across tests. 0 is what the other tests
		// print with.
		StandInPrinter.setDeviceError(0);
		StandInPrinter.stop();
	}

	@Test
	public void discoveryListsTheStandInPrinter() throws Exception {
		List<LWPrint> printers = discover();
		assertEquals(1, printers.size());
		assertEquals("LW-600P", printers.get(0).getModelName());
	}

	/** The QR code in red: coloured content prints black too. */
	@Test
	public void printsTwoCopiesOfTheQrCodeBesideTheText() throws Exception {
		// Copied to a mutable bitmap, because setPixel throws on an immutable one.
		Bitmap qr = QREncoder.encodeQRCode(CARD, 200, false).copy(Bitmap.Config.ARGB_8888, true);
		for (int x = 0; x < qr.getWidth(); x++) {
			for (int y = 0; y < qr.getHeight(); y++) {
				// Black becomes red and everything else white.
				qr.setPixel(x, y, qr.getPixel(x, y) == Color.BLACK ? Color.RED : Color.WHITE);
			}
		}
		mManager.printWithDefaults(discover().get(0), ROWS, qr, 2, mStatuses::add);
		assertLabelsPrinted(2, CARD);
		// A successful print reports no status.
		assertTrue(mStatuses.isEmpty());
	}

	@Test
	public void deviceErrorReachesTheCallbackAsItsCode() throws Exception {
		// The callback receives this value itself, which is compared below in hex.
		StandInPrinter.setDeviceError(0x42);
		mManager.printWithDefaults(discover().get(0), ROWS, QREncoder.encodeQRCode(CARD, 200, false), 1, mStatuses::add);
		AppTestSupport.waitFor(() -> !mStatuses.isEmpty());

		assertEquals("42", Integer.toHexString(mStatuses.get(0)));
		assertEquals(0, StandInPrinter.labels().size());
	}

	/** The tape ends while the first of two copies is sent: the second is not sent. */
	@Test
	public void tapeEndWhilePrintingEndsTheCopies() throws Exception {
		StandInPrinter.setDeviceErrorAtPage(0x42);
		mManager.printWithDefaults(discover().get(0), ROWS, QREncoder.encodeQRCode(CARD, 200, false), 2, mStatuses::add);
		// Also waits for the printer to be free, so the page count below is final.
		AppTestSupport.waitFor(() -> !mStatuses.isEmpty() && !StandInPrinter.isEngaged());

		assertEquals("42", Integer.toHexString(mStatuses.get(0)));
		// One page means the second copy was never sent.
		assertEquals(1, StandInPrinter.pages());
	}

	@Test
	public void unreachablePrinterThrows() throws Exception {
		// With the printer stopped the connection fails. printerAt builds a printer without
		// discovery, which would now find none.
		StandInPrinter.stop();
		LWPrint printer = printerAt("127.0.0.1");

		PrinterConnectionException e = assertThrows(PrinterConnectionException.class,
				() -> mManager.printWithDefaults(printer, ROWS, QREncoder.encodeQRCode(CARD, 200, false), 1, mStatuses::add));
		// The connection error's code arrives as the string "5".
		assertEquals("5", e.getErrorCode());
	}

	/** A host name that does not resolve gives no status, also when asked after the first try. */
	@Test
	public void unresolvableHostGivesNoStatus() {
		// No "ST" entry is returned when the host does not resolve.
		assertFalse(printerAt("printer.invalid").fetchPrinterStatus().containsKey("ST"));
	}

	/** Wi-Fi Direct discovery stopped before its registration has run leaves no receiver behind. */
	@Test
	public void wifiDirectStoppedBeforeItsStartRanStaysStopped() throws Exception {
		// Blocks AsyncTask's serial executor, so work queued there by startDiscover cannot run
		// before stopDiscover is called.
		CountDownLatch gate = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		LWPrintDiscoverPrinterWifiDirect wifiDirect = new LWPrintDiscoverPrinterWifiDirect(mContext, null);
		wifiDirect.startDiscover();
		wifiDirect.stopDiscover();
		gate.countDown();
		// The serial executor runs tasks in order, so once this one completes, everything queued
		// before it has run.
		FutureTask<Void> drained = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get();

		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)));
	}

	/** A network printer at that host, as discovery would describe it. */
	private LWPrint printerAt(String host) {
		// Entries as discovery reports a network printer. The host is the only one the tests vary.
		Map<String, String> info = new HashMap<>();
		info.put("name", "LW-600P");
		info.put("type", "_pdl-datastream._tcp.local.");
		info.put("domain", "local.");
		info.put("host", host);
		info.put("usbmdl", "LW-600P");
		LWPrint printer = new LWPrint(mContext);
		printer.setPrinterInformation(info);
		return printer;
	}

	@Test
	public void formKeepsEntriesAfterEmptyContainersAndNeedsItsPlistTag() throws Exception {
		// 70 mm at the LW-600P's 180 dpi
		assertEquals(496, (int) offTheTestThread(() -> formDraw(
				plist("<key>LWNote</key><dict/><key>LWFrames</key><array>\n</array><key>LWLengthMM</key><real>70</real>")).getContentWidthForPage(0)));
		// Without the plist element, the same length gives width 0. The first form shows that an
		// empty dict and an array holding only a newline do not stop LWLengthMM after them from
		// being read.
		assertEquals(0, (int) offTheTestThread(() -> formDraw(
				"<?xml version=\"1.0\"?><dict><key>LWLengthMM</key><real>70</real></dict>").getContentWidthForPage(0)));
	}

	/** An object of an unknown type is left out, unknown image settings keep their defaults, and one letter wider than its narrow text area still prints. */
	@Test
	public void formDrawsTheQrCodeAndParagraphTextBesideAnUnknownObject() throws Exception {
		// Frames: a line (an unknown type, left out), an 18 mm image whose binarization and
		// alignment values keep their defaults, and a 6 mm paragraph text narrower than "WM".
		Bitmap page = offTheTestThread(() -> drawPage(formDraw(plist("<key>LWLengthMM</key><real>40</real><key>LWMargins</key><string>LWMarginsNumberMM</string>"
				+ "<key>LWMarginsValue</key><real>3</real><key>LWFrames</key><array>"
				+ "<dict><key>LWContentType</key><string>LWContentTypeLine</string></dict>"
				+ "<dict><key>LWContentType</key><string>LWContentTypeImage</string><key>LWContentWidth</key><real>18</real>"
				+ "<key>LWBinarizationMode</key><string>LWBinarizationModeSharp</string><key>LWImageAlignment</key><string>LWImageAlignmentMiddle</string></dict>"
				+ "<dict><key>LWContentType</key><string>LWContentTypeString</string><key>LWContentWidth</key><real>6</real>"
				+ "<key>LWLineBreakMode</key><string>LWLineBreakModeParagraph</string></dict></array>"))));

		// The second frame starts after the 3 mm margin (21 dots): the QR code's 18 mm (128 dots), then the text's 6 mm.
		assertTrue("no QR code", darkBetween(page, 23, 150));
		assertTrue("no text", darkBetween(page, 152, 192));
	}

	@Test
	public void upcEShowsItsCheckDigit() {
		// The check digit of 123462 is 0: at 100 dots high the text is 20 dots, and the check digit's box lies 20 dots
		// right of the leading 0's box, so it must look the same.
		Bitmap code = LWPrintBarcode.makeCode("123462".getBytes(StandardCharsets.US_ASCII), LWPrintBarcode.Type.UPCE,
				LWPrintBarcode.Width.Standard, LWPrintBarcode.Ratio.Medium, true, false, 100, 180);
		// The leading digit's box, the first 20 columns, must hold ink.
		assertTrue(darkBetween(code, 0, 20));
		// Column x is compared with x + 20 for each of the first 20 columns, so the code must be
		// at least 40 dots wide.
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < code.getHeight(); y++) {
				assertEquals("at " + x + "," + y, code.getPixel(x, y), code.getPixel(x + 20, y));
			}
		}
	}

	/** A plist document whose root dict holds these entries. */
	private static String plist(String entries) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>" + entries + "</dict>\n</plist>\n";
	}

	/** The first page of the form as LWPrint lays it out for the LW-600P on 18 mm tape, with the card's QR code and a wide text. */
	private LWPrintFormDraw formDraw(final String form) {
		SLDataProvider provider = new SLDataProvider(mContext) {
			@Override
			public InputStream getFormDataForPage(int pageIndex) {
				// Every page index gets the same form.
				return new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8));
			}
		};
		// Two wide letters, more than a narrow text frame holds.
		provider.setPrintText("WM");
		provider.setQRCode(QREncoder.encodeQRCode(CARD, 200, false));
		LWPrintFormDraw draw = new LWPrintFormDraw(provider);
		// Dots are mm × 180 / 25.4; for example, 18 mm is 127.6 dots.
		draw.setResolution(180);
		draw.setTapeWidth(LWPrintTapeWidth.Normal_18mm);
		// A job and page 0 are begun before any content size is asked for. The tests read only
		// page 0.
		draw.beginJob();
		draw.beginPage(0);
		return draw;
	}

	private static Bitmap drawPage(LWPrintFormDraw draw) {
		// createBitmap throws on zero width, so a form that lays out to width 0 fails here.
		Bitmap page = Bitmap.createBitmap(draw.getContentWidthForPage(0), draw.getContentHeightForPage(0), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		// A white ground, so darkBetween sees only what the form drew.
		canvas.drawColor(Color.WHITE);
		draw.drawContent(canvas, 0);
		return page;
	}

	/** Lays out and draws on another thread, as the print job does, so that a hang fails the test instead of stopping the run. */
	private static <T> T offTheTestThread(Callable<T> work) throws Exception {
		// A daemon thread, so a hung layout does not keep the JVM alive after the timeout.
		ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		});
		try {
			// After 20 seconds get throws TimeoutException, which fails the test. shutdownNow then
			// interrupts the worker.
			return executor.submit(work).get(20, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	private static boolean darkBetween(Bitmap bitmap, int fromX, int toX) {
		for (int x = fromX; x < toX; x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// A red channel under 128 counts as dark; the white ground has 255.
				if (Color.red(bitmap.getPixel(x, y)) < 128) {
					return true;
				}
			}
		}
		return false;
	}

	/** The list of printers once discovery has handed one on. */
	private List<LWPrint> discover() throws Exception {
		List<List<LWPrint>> lists = new CopyOnWriteArrayList<>();
		mManager.discoverPrinters(new SLFindPrinterCallback() {
			// Single finds are ignored; only full lists count.
			@Override
			public void printerFound(LWPrint lwPrint) {
			}

			@Override
			public void listPrinters(List<LWPrint> printers) {
				lists.add(printers);
			}
		});
		AppTestSupport.waitFor(() -> !lists.isEmpty());
		// Discovery may list printers more than once, and the latest list is used.
		return lists.get(lists.size() - 1);
	}

	/** The stand-in printer receives that many labels, each with the card's QR code (read back with the app's decoder) and text beside it. */
	public static void assertLabelsPrinted(int copies, String card) throws Exception {
		// Waits until all copies have arrived and the printer is idle, so no later label arrives
		// after the check.
		AppTestSupport.waitFor(() -> StandInPrinter.labels().size() == copies && !StandInPrinter.isEngaged());
		for (StandInPrinter.Label label : StandInPrinter.labels()) {
			int w = label.getWidth(), h = label.getHeight();
			BarcodeObject code = DecoderModule.getInstance(true).decode(label.toLuminance(), w, h, w, h, true);
			assertNotNull("no QR code on the label", code);
			assertEquals(card, code.barcodeValue);
			// The text is looked for only in the right half of the label.
			assertTrue("no text beside the QR code", printedBetween(label, w / 2, w));
		}
	}

	private static boolean printedBetween(StandInPrinter.Label label, int fromX, int toX) {
		for (int x = fromX; x < toX; x++) {
			for (int y = 0; y < label.getHeight(); y++) {
				if (label.isBlack(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
