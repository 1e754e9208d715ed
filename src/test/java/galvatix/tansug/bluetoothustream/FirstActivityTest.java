/*
 * Drives FirstActivity under Robolectric as a user would: each test gets a fresh activity, sets
 * the shadow Bluetooth adapter on or off, clicks a button found by its visible text and then
 * checks the intent started, the stored preference, a toast or whether the activity finished.
 * Receive leads to CameraActivity and Send to CameraSendActivity, at once when Bluetooth is on and
 * after an enable request when it is off.
 */
package galvatix.tansug.bluetoothustream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

	/**
	 * Built in the field initializer, so the new instance JUnit makes for each test gives every
	 * test its own activity, already created, started and resumed.
	 */
	private FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

	private void click(String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may carry the text, so a renamed or duplicated label fails here instead
		// of clicking the wrong view.
		assertEquals(text, 1, found.size());
		assertTrue(found.get(0).performClick());
	}

	private void bluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	@Test
	public void mainScreenHasBannerButtonsAndSettings() {
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void receiveWithBluetoothOnOpensCameraActivity() {
		bluetooth(true);
		click("Receive");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
		// The screen opens as the app starts it.
		Robolectric.buildActivity(CameraActivity.class, next).setup();
	}

	@Test
	public void sendWithBluetoothOnOpensCameraSendActivity() {
		bluetooth(true);
		click("Send");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraSendActivity.class.getName(), next.getComponent().getClassName());
		// Building the started screen with its intent shows that it opens without throwing.
		Robolectric.buildActivity(CameraSendActivity.class, next).setup();
	}

	private void enableThenExpect(String button, boolean flag, Class<?> screen) {
		bluetooth(false);
		click(button);
		ShadowActivity shadow = shadowOf(activity);
		IntentForResult asked = shadow.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		// The default is the opposite of the expected value, so a missing key fails too; Receive
		// must have stored true and Send false.
		assertEquals(flag, activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("flag", !flag));
		shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals(screen.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void receiveWithBluetoothOffAsksToEnableThenOpensCameraActivity() {
		enableThenExpect("Receive", true, CameraActivity.class);
	}

	@Test
	public void sendWithBluetoothOffAsksToEnableThenOpensCameraSendActivity() {
		enableThenExpect("Send", false, CameraSendActivity.class);
	}

	@Test
	public void refusingBluetoothFinishes() {
		bluetooth(false);
		click("Receive");
		ShadowActivity shadow = shadowOf(activity);
		// Cancelling the enable request, as a user refusing Bluetooth does, finishes the activity.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noBluetoothAdapterFinishes() {
		// getDefaultAdapter then gives null, and the click alone must finish the activity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		click("Send");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void returningFromCameraScreenShowsInterstitial() {
		bluetooth(true);
		click("Receive");
		ShadowActivity shadow = shadowOf(activity);
		IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertFalse(ShadowToast.shownToastCount() > 0);
		// The ad classes used in these tests show the interstitial as one toast, so the toast
		// count after the camera screen returns shows the ad went up.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
