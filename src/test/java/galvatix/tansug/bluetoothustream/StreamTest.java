/*
 * Runs both camera screens end to end on Robolectric's shadow Bluetooth and camera: device lists
 * and scanning, accepting and stopping connections, and one preview frame carried from the
 * sender's camera as a serialized Picture to the receiver's decoded bitmap and drawing surface.
 * The connection threads run for real, so tests read private fields by reflection and poll with
 * await, which also drains the main looper so work posted to it runs. ReadWriteModel's static in
 * and out outlive a test and are cleared in setUp.
 */
package galvatix.tansug.bluetoothustream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice paired;

	@Before
	public void setUp() {
		// A fresh process: no connection yet.
		ReadWriteModel.in = null;
		ReadWriteModel.out = null;
		shadowOf(adapter).setEnabled(true);
		paired = device("00:11:22:33:44:01", "Paired");
		// Both the device's bond state and the adapter's bonded set are filled, so the device
		// counts as bonded whichever one the screens read.
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
	}

	@After
	public void tearDown() {
		// Leaves no frame of this test's screens for the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** Opens a camera screen from FirstActivity's button, as the user does. */
	private Activity open(String button) {
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		click(first, button);
		Intent next = shadowOf(first).getNextStartedActivity();
		// Any button other than Send is taken to open CameraActivity; the intent FirstActivity
		// started is passed on so the screen is built as the app would start it.
		Class<? extends Activity> screen = button.equals("Send") ? CameraSendActivity.class : CameraActivity.class;
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private View find(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	private void click(Activity activity, String text) {
		assertTrue(text, find(activity, text).performClick());
	}

	/** The stop button that completeConnect adds; the sender's has no readable word. */
	private View stopButton(Activity activity) {
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.myRelativeLayoutButton);
		// Null until completeConnect has put a button into this layout, which is how the tests
		// know a link is up.
		return buttons.getChildCount() == 0 ? null : buttons.getChildAt(0);
	}

	private void await(Callable<Boolean> done) throws Exception {
		// Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
		// round so UI work posted by the Bluetooth threads runs; the last call turns a condition
		// that never held into a timeout failure.
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.call());
	}

	private BluetoothServerSocket listening(Activity activity) throws Exception {
		final Object thread = ReflectionHelpers.getField(activity, "btServerThread");
		// The server thread creates its listening socket after it starts, so the field is polled
		// before a connection can be pushed into the socket's shadow.
		await(() -> ReflectionHelpers.getField(thread, "serverSocket") != null);
		return ReflectionHelpers.getField(thread, "serverSocket");
	}

	/** The screen's server threads still running. */
	private int servers(Activity activity) {
		int n = 0;
		// Scans every live thread in the JVM and counts only server threads whose context is this
		// screen, so leftovers of other screens are ignored.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof BluetoothServerThread && ReflectionHelpers.getField(t, "mContext") == activity) n++;
		}
		return n;
	}

	private ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void bothScreensListBondedDevices() {
		for (String button : new String[] {"Receive", "Send"}) {
			ListView pairedList = list(open(button), R.id.pairedDeviceList);
			assertEquals(1, pairedList.getAdapter().getCount());
			assertEquals("\nPaired\n", pairedList.getAdapter().getItem(0));
		}
	}

	@Test
	public void scanListsNamedUnbondedDevicesAndTapPicksTheRightOne() throws Exception {
		BluetoothDevice found = device("00:11:22:33:44:02", "Found");
		BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:03");
		// Taps here only pick a device: no peer answers them.
		paired.createRfcommSocketToServiceRecord(BluetoothServerThread.MY_UUID).close();
		for (String button : new String[] {"Send", "Receive"}) {
			Activity activity = open(button);
			if (button.equals("Send")) {
				// Item id 0 starts the scan on the sender, and onOptionsItemSelected still returns
				// false for it.
				assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(0)));
			} else {
				click(activity, "Search devices");
			}
			Intent discoverable = shadowOf(activity).getNextStartedActivity();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
			// A scan also asks for 300 seconds of discoverability and starts discovery on the
			// adapter.
			assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
			assertTrue(adapter.isDiscovering());
			// The bonded device must be skipped and the nameless one held back, so only Found is
			// listed from these three, at position 0.
			for (BluetoothDevice d : new BluetoothDevice[] {unnamed, paired, found}) {
				activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
			}
			// The unnamed device is listed once its name comes.
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed)
					.putExtra(BluetoothDevice.EXTRA_NAME, "Named"));
			shadowOf(Looper.getMainLooper()).idle();
			ListView scanned = list(activity, R.id.nonPairedDeviceList);
			assertEquals(2, scanned.getAdapter().getCount());
			assertEquals("\nFound\n", scanned.getAdapter().getItem(0));
			assertEquals("\nNamed\n", scanned.getAdapter().getItem(1));
			if (activity instanceof CameraActivity) {
				// Scanned positions come after the bonded devices.
				scanned.performItemClick(null, 0, 0);
				assertSame(found, ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "btClientThread"), "mDevice"));
				// A new scan starts a new list.
				BluetoothDevice later = device("00:11:22:33:44:06", "Later");
				click(activity, "Search devices");
				activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, later));
				shadowOf(Looper.getMainLooper()).idle();
				scanned = list(activity, R.id.nonPairedDeviceList);
				scanned.performItemClick(null, 0, 0);
				assertSame(later, ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "btClientThread"), "mDevice"));
			}
		}
	}

	@Test
	public void bothScreensAcceptAConnectionAndStopListensAgain() throws Exception {
		for (String button : new String[] {"Send", "Receive"}) {
			final Activity activity = open(button);
			// The discoverable dialog pauses the screen: it listens once after, not twice.
			ReflectionHelpers.callInstanceMethod(activity, "onPause");
			ReflectionHelpers.callInstanceMethod(activity, "onResume");
			// servers counts live threads, so exactly one shows the pause ended the first listener
			// before resume started the next.
			await(() -> servers(activity) == 1);
			Object server = ReflectionHelpers.getField(activity, "btServerThread");
			// Pushing a peer into the shadow listening socket makes the blocked accept return a
			// socket to it.
			shadowOf(listening(activity)).deviceConnected(device("00:11:22:33:44:04", "Peer"));
			await(() -> stopButton(activity) != null);
			assertTrue(((Thread) ReflectionHelpers.getField(server, "rw")).isAlive());
			assertTrue(stopButton(activity).performClick());
			Thread restarted = ReflectionHelpers.getField(activity, "btServerThread");
			assertNotSame(server, restarted);
			assertTrue(restarted.isAlive());
			// The receiver closes, the sender stays and only drops its stop button.
			assertEquals(activity instanceof CameraActivity, activity.isFinishing());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(activity instanceof CameraActivity, stopButton(activity) != null);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void frameGoesFromSenderCameraToReceiverScreen() throws Exception {
		// The sender's camera previews 4x2 frames.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(4, 2);
		camera.setParameters(parameters);
		// The camera is released so Preview can open it again; the test relies on the 4x2 preview
		// size still holding when it does.
		camera.release();

		final Activity sender = open("Send");
		Preview preview = (Preview) ((ViewGroup) sender.findViewById(R.id.myRelativeLayoutCamera)).getChildAt(0);
		// Called directly with the shadow's holder: this is what opens the camera and registers
		// the frame callback.
		preview.surfaceCreated(shadowOf(preview).getFakeSurfaceHolder());
		Camera senderCamera = ReflectionHelpers.getField(preview, "mCamera");
		// Neutral chroma: grey pixels.
		byte[] frame = new byte[4 * 2 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// Only the first pixel's luma is raised to white, so the receiver's checks can tell pixel
		// (0,0) from the grey rest.
		frame[0] = (byte) 235;
		// Before a peer connects frames are dropped.
		shadowOf(senderCamera).invokePreviewCallback(frame);

		BluetoothSocket senderSocket = shadowOf(listening(sender)).deviceConnected(device("00:11:22:33:44:05", "Receiver"));
		await(() -> stopButton(sender) != null);
		shadowOf(senderCamera).invokePreviewCallback(frame);
		InputStream sent = shadowOf(senderSocket).getOutputStreamSink();
		byte[] bytes = new byte[sent.available()];
		sent.read(bytes);
		// The frame goes out as one serialized Picture with the raw NV21 bytes and the preview
		// size, not as a decoded image.
		Picture picture = (Picture) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		assertArrayEquals(frame, picture.b);
		assertEquals(4, picture.width);
		assertEquals(2, picture.height);
		assertTrue(stopButton(sender).performClick());

		final CameraActivity receiver = (CameraActivity) open("Receive");
		// Tapping the only bonded device starts the client thread, and under the shadow adapter
		// its connect succeeds.
		list(receiver, R.id.pairedDeviceList).performItemClick(null, 0, 0);
		await(() -> stopButton(receiver) != null);
		BluetoothSocket receiverSocket = ReflectionHelpers.getField(ReflectionHelpers.getField(receiver, "btClientThread"), "socket");
		assertTrue(receiverSocket.isConnected());
		// Bytes written to the feeder arrive on the receiver socket's input stream, so the
		// sender's exact bytes are replayed into the reader.
		OutputStream wire = shadowOf(receiverSocket).getInputStreamFeeder();
		wire.write(bytes);
		wire.flush();
		// bmp stays null until the reader has decoded a picture for this drawing view.
		final OverlayContent oc = (OverlayContent) ((ViewGroup) receiver.findViewById(R.id.myRelativeLayout)).getChildAt(0);
		await(() -> oc.bmp != null);
		assertEquals(4, oc.bmp.getWidth());
		assertEquals(2, oc.bmp.getHeight());
		// With neutral chroma, luma 235 gives 254 (0xfe) per channel and luma 128 gives 130
		// (0x82).
		assertEquals(0xfffefefe, oc.bmp.getPixel(0, 0));
		assertEquals(0xff828282, oc.bmp.getPixel(1, 0));
		// The drawing thread starts before the surface has its size, and scales to the size that comes.
		final Bitmap screen = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		final AtomicInteger draws = new AtomicInteger();
		// The replaced holder counts lockCanvas calls and hands out a canvas on an 8x4 bitmap, so
		// draws can be counted and read back.
		oc.surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				draws.incrementAndGet();
				return new Canvas(screen);
			}
		};
		oc.surfaceCreated(oc.surfaceHolder);
		await(() -> draws.get() > 0);
		oc.surfaceChanged(oc.surfaceHolder, 0, 8, 4);
		final int changed = draws.get();
		// Two more draws after the size change ensure that at least one whole draw used the 8x4
		// size, since one may have been under way at the change.
		await(() -> draws.get() > changed + 1);
		oc.surfaceDestroyed(oc.surfaceHolder);
		// At 2x, screen pixel (3,1) is drawn from grey source pixels only, away from the white one
		// at (0,0).
		assertEquals(0xff828282, screen.getPixel(3, 1));
		// The sender goes away: the reader ends.
		final Thread rw = ReflectionHelpers.getField(ReflectionHelpers.getField(receiver, "btClientThread"), "rw");
		wire.close();
		await(() -> !rw.isAlive());

		click(receiver, "Stop");
		assertTrue(receiver.isFinishing());
		assertTrue(((Thread) ReflectionHelpers.getField(receiver, "btServerThread")).isAlive());
		// Closed, the screen leaves no server thread behind.
		ReflectionHelpers.callInstanceMethod(receiver, "onPause");
		await(() -> servers(receiver) == 0);
	}

	/** A Picture look-alike of another class, which the stream must refuse. */
	static class OtherPicture extends Picture {
		/**
		 * The 6 bytes fit a 2x2 NV21 frame, 4 luma and 2 chroma; as a subclass it still serializes
		 * under its own class name, which the stream must reject.
		 */
		OtherPicture() {
			super(new byte[6], 2, 2);
		}
	}

	private Object readPicture(Picture sent) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(sent);
		out.flush();
		// Wraps the serialized bytes with ReadWriteModel's openPictureStream, so readObject
		// applies that stream's class checks.
		ObjectInputStream in = ReflectionHelpers.callStaticMethod(ReadWriteModel.class, "openPictureStream",
				ClassParameter.from(InputStream.class, new ByteArrayInputStream(bytes.toByteArray())));
		return in.readObject();
	}

	@Test
	public void streamRefusesClassesOtherThanPicture() throws Exception {
		assertEquals(4, ((Picture) readPicture(new Picture(new byte[6], 4, 1))).width);
		try {
			readPicture(new OtherPicture());
			fail("OtherPicture was read");
		} catch (InvalidClassException expected) {
		}
	}

	@Test
	public void decodesNv21AndClamps() {
		// A 2x2 NV21 frame has 4 luma bytes and one V,U pair shared by all four pixels.
		int[] rgb = new int[4];
		// Y: below black, black, white, above white; neutral chroma.
		OverlayContent.decodeYUV420SP(rgb, new byte[] {0, 16, (byte) 235, (byte) 255, (byte) 128, (byte) 128}, 2, 2);
		// Luma 0 clamps and 16 maps to black, 235 gives 254 and 255 clamps to 255 per channel.
		assertArrayEquals(new int[] {0xff000000, 0xff000000, 0xfffefefe, 0xffffffff}, rgb);
		// Strong chroma (V = 255, U = 0) saturates red and cuts blue.
		OverlayContent.decodeYUV420SP(rgb, new byte[] {(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 255, 0}, 2, 2);
		// The mask drops green, leaving red at 0xff and blue at 0.
		assertEquals(0xffff0000, rgb[0] & 0xffff00ff);
	}
}
