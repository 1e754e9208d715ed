/*
 * Shows a Preview view with an overlay above it, lists bonded and scanned Bluetooth devices, and
 * listens as a Bluetooth server while resumed. foundDeviceList keeps bonded devices first and
 * scanned ones after them, in the same order as the rows of the two list adapters, and onItemClick
 * maps a tap to a device with that order. serverFlag keeps its starting value, so stopping always
 * restarts the server thread, and setBitmap passes frames to ReadWriteModel whenever its output is
 * set. Pressing the stop button ends the transfer and removes the button, and the activity stays
 * open.
 */
package galvatix.tansug.bluetoothustream;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Set;

public class CameraSendActivity extends Activity implements
		AdapterView.OnItemClickListener {

	public static final int SAMPLING_RATE = 44100;
	private OverlayContent oc;
	private BitmapFactory.Options opts;
	private ArrayAdapter pairedDeviceAdapter;
	private ArrayAdapter nonPairedDeviceAdapter;
	/**
	 * Indices 0 to pairedDeviceAdapter.getCount()-1 hold bonded devices. Later indices match
	 * nonPairedDeviceAdapter rows in order.
	 */
	private ArrayList<BluetoothDevice> foundDeviceList = new ArrayList<BluetoothDevice>();

	private boolean startFlag = false;
	/**
	 * Only assigned here, so stopMovie always takes its first branch and setBitmap writes whenever
	 * ReadWriteModel.out is set.
	 */
	private boolean serverFlag = true;

	private BluetoothServerThread btServerThread;
	private BluetoothClientThread btClientThread;

	private static final int REQUEST_ENABLE_BLUETOOTH = 1000;

	private RelativeLayout myRelativeLayout;
	private RelativeLayout myRelativeLayoutButton;
	private RelativeLayout myRelativeLayoutCamera;

	private Button stopButton;

	private BluetoothAdapter mBtAdapter;
	private Preview mPreview;
	private int width;
	private int height;

	private int cameraCurrentlyLocked;

	private int numberOfCameras;
	private int defaultCameraId;

	private static final int MENU_SELECT_A = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ViewGroup.LayoutParams relativeLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		oc = new OverlayContent(this);
		Preview camView = new Preview(this);
		setContentView(R.layout.activity_main_send);
		myRelativeLayoutCamera = findViewById(R.id.myRelativeLayoutCamera);
		// The Preview fills the camera layout, and the overlay is then added into myRelativeLayout
		// with its own width and full height.
		myRelativeLayoutCamera.addView(camView, relativeLayoutParams);
		ViewGroup.LayoutParams OverlayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		myRelativeLayout = findViewById(R.id.myRelativeLayout);

		myRelativeLayout.addView(oc, OverlayoutParams);

		// Bluetooth メイン
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		pairedDeviceAdapter = new ArrayAdapter(this, R.layout.rowdata);
		// ペアリング済みのデバイスを取得
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded devices the paired list gets no adapter or listener, and scanned devices
		// start at index 0 of foundDeviceList.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				pairedDeviceAdapter.add("\n" + device.getName() + "\n");
				// The row and the device are added together, so position equals index.
				foundDeviceList.add(device);
			}
			ListView pairedList = findViewById(R.id.pairedDeviceList);
			pairedList.setAdapter(pairedDeviceAdapter);
			pairedList.setOnItemClickListener(this);
		}

		// 停止ボタンを作成
		stopButton = new Button(this);
		stopButton.setText("?I??");
		stopButton.setOnClickListener(new StopButtonListener());
		// The button is attached only by completeConnect and detached by StopButtonListener.
		myRelativeLayoutButton = findViewById(R.id.myRelativeLayoutButton);
	}

	private void Log(String string) {
		android.util.Log.v("CameraActivity", string);
	}

	// 通信停止
	public void stopMovie() {
		// Both branches leave a new server thread started. btServerThread must already be set by
		// onResume.
		startFlag = false;
		if (serverFlag) {
			btServerThread.rwStop();
			btServerThread = new BluetoothServerThread(CameraSendActivity.this,
					mBtAdapter);
			btServerThread.start();
		} else {
			btClientThread.rwStop();
			btServerThread = new BluetoothServerThread(CameraSendActivity.this,
					mBtAdapter);
			btServerThread.start();
		}
	}

	public void onTalkStart(String name, String address) {

	}

	@Override
	public void onResume() {
		// Each resume starts a new server thread, which pairs with onPause stopping the current
		// one.
		super.onResume();

		// サーバーとして受付スレッドスタート
		btServerThread = new BluetoothServerThread(CameraSendActivity.this,
				mBtAdapter);
		btServerThread.start();
	}

	// Listening stops while paused; onResume starts it again.
	@Override
	public void onPause() {
		super.onPause();
		btServerThread.rwStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SELECT_A, Menu.NONE, getString(R.string.strGetNewDevice));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The discoverable request is sent for every menu item before the switch. 300 seconds is
		// five minutes.
		Intent discoverableOn = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableOn.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		startActivity(discoverableOn);
		switch (item.getItemId()) {
		case MENU_SELECT_A:
			// Bluetooth スキャンなう
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			// スキャン開始
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			// スキャン終了
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			// Broadcasts come on the main thread after this method returns, so the adapter
			// assigned below is ready for them.
			this.registerReceiver(DeviceFoundReceiver, filter);
			// Example: with 2 bonded devices and 3 from the last scan, the trim below keeps
			// indices 0 and 1 and drops 2 to 4.
			nonPairedDeviceAdapter = new ArrayAdapter(this, R.layout.rowdata);
			// The new list starts empty, so the last scan's devices go too.
			foundDeviceList.subList(pairedDeviceAdapter.getCount(), foundDeviceList.size()).clear();
			// Cancelling first makes a scan already in progress start over.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
			mBtAdapter.startDiscovery();

			break;
		default:
			// 他のメニューアイテム。
		}
		// Returns false for every item, including the one it handled.
		return false;
	}

	/**
	 * Repeats the menu item's steps for a View click, so the two copies must change together.
	 */
	public void onSearchButton(View v) {
		Intent discoverableOn = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableOn.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		startActivity(discoverableOn);
		// Bluetooth スキャンなう
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		// スキャン開始
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		// スキャン終了
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(DeviceFoundReceiver, filter);
		nonPairedDeviceAdapter = new ArrayAdapter(this, R.layout.rowdata);
		// The new list starts empty, so the last scan's devices go too.
		foundDeviceList.subList(pairedDeviceAdapter.getCount(), foundDeviceList.size()).clear();
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();

	}

	/**
	 * Handles scan broadcasts. Each accepted unbonded device goes into nonPairedDeviceAdapter and
	 * foundDeviceList together, keeping positions and indices matched.
	 */
	private final BroadcastReceiver DeviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String dName = null;

			// Looked up on each broadcast, because the receiver keeps no reference to the list.
			ListView nonpairedList = findViewById(R.id.nonPairedDeviceList);

			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log("?X?L?????J?n");

			}

			// デバイス発見
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 見つかったデバイスの情報を取得
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				dName = device.getName();
				// Devices without a name are skipped, and so are bonded ones, which already sit in
				// the paired part of the list.
				if (dName != null
						&& device.getBondState() != BluetoothDevice.BOND_BONDED) {
					nonPairedDeviceAdapter.add("\n" + dName + "\n");
					foundDeviceList.add(device);
					Log.d("ACTION_FOUND", dName);
				}

				// Reattached after every ACTION_FOUND, so the list always shows the adapter from
				// the most recent scan.
				nonpairedList.setAdapter(nonPairedDeviceAdapter);
				nonpairedList.setOnItemClickListener(CameraSendActivity.this);
			}

			// デバイス名変更
			if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				dName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
				if (dName != null) {
					// 見つかったデバイスの情報を取得
					Log.d("ACTION_NAME_CHANGED", dName);
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A device already added through ACTION_FOUND gets a second row and a second
					// entry here, so the indices still line up.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						nonPairedDeviceAdapter.add("\n" + dName + "\n");
						foundDeviceList.add(device);
					}

					nonpairedList.setAdapter(nonPairedDeviceAdapter);
					nonpairedList.setOnItemClickListener(CameraSendActivity.this);
				}

			}
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log("?X?L?????I??");

			}
		}

	};

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int listIndex = 0;
		// Taps in the scanned list are offset by the number of bonded devices.
		if (!pairedDeviceAdapter.equals(parent.getAdapter())) {
			listIndex = pairedDeviceAdapter.getCount();
		}
		// Example: with 3 bonded devices, row 1 of the scanned list gives get(4), while row 1 of
		// the paired list gives get(1).
		BluetoothDevice device = foundDeviceList.get(listIndex + position);
	}

	public void completeConnect() {
		// Called from a connection thread; adding the view is run on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// A view can have only one parent. StopButtonListener removes the button, so a
				// later completeConnect can add it again.
				ViewGroup.LayoutParams OverlayoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				myRelativeLayoutButton.addView(stopButton, OverlayoutParams);
			}
		});
	}

	public void setPicture(Picture picture) {
		// The Picture is handed to the overlay view as is.
		oc.setBitmap(picture);

	}

	public void setBitmap(byte[] buffer, int w, int h) {

		// A frame is skipped when buffer is null or ReadWriteModel.out is unset. serverFlag is
		// always true here, so it does not block writing.
		if (buffer != null && ReadWriteModel.out != null && serverFlag) {
			ReadWriteModel.write(buffer, w, h);
		}

	}

	// 停止ボタン押下時の処理
	private class StopButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			stopMovie();
			// Unlike closeMovie, this keeps the activity open. Removing the button lets the next
			// completeConnect attach it again.
			myRelativeLayoutButton.removeView(stopButton);
		}
	}

	public void closeMovie() {
		// Stops and restarts listening before finish closes the activity.
		stopMovie();
		finish();
	}

}
