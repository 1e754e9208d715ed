/*
 * Runs a full-screen screen that lists bonded and newly scanned Bluetooth devices, listens as a
 * Bluetooth server while resumed, and starts a client connection when a listed device is tapped.
 * foundDeviceList keeps the devices in the same order as the rows of the two list adapters, and
 * onItemClick relies on that order to turn a tap into a device. The public methods
 * completeConnect, setPicture and setBitmap show the stop button, hand a Picture to the overlay
 * and pass frames to ReadWriteModel.write. onResume must run before stopMovie or onPause, because
 * both use the server thread it creates.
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
import android.os.Handler;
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

public class CameraActivity extends Activity implements
		AdapterView.OnItemClickListener {

	public static final int SAMPLING_RATE = 44100;
	private OverlayContent oc;

	private BitmapFactory.Options opts;
	private ArrayAdapter pairedDeviceAdapter;
	private ArrayAdapter nonPairedDeviceAdapter;
	/**
	 * Bonded devices sit at indices 0 to pairedDeviceAdapter.getCount()-1. Scanned devices follow
	 * in the same order as the nonPairedDeviceAdapter rows.
	 */
	private ArrayList<BluetoothDevice> foundDeviceList = new ArrayList<BluetoothDevice>();

	private boolean startFlag = false;
	/**
	 * False from a device tap, which starts a client connection, until the next stop. It chooses
	 * which thread stopMovie stops and whether setBitmap writes.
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
	/**
	 * Created in onCreate on the main thread, so Runnables posted to it run there.
	 */
	private Handler handler;

	private int cameraCurrentlyLocked;

	private int numberOfCameras;
	private int defaultCameraId;

	private static final int MENU_SELECT_A = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		oc = new OverlayContent(this);

		setContentView(R.layout.activity_main);

		ViewGroup.LayoutParams OverlayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		myRelativeLayout = findViewById(R.id.myRelativeLayout);

		// The overlay gets its own width and the full height of myRelativeLayout.
		myRelativeLayout.addView(oc, OverlayoutParams);

		// Bluetooth メイン
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		pairedDeviceAdapter = new ArrayAdapter(this, R.layout.rowdata);

		// ペアリング済みのデバイスを取得
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded devices the paired list gets no adapter or listener, pairedDeviceAdapter
		// stays empty, and scanned devices start at index 0 of foundDeviceList.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// Each row is added together with its device, so row position equals list index.
				pairedDeviceAdapter.add("\n" + device.getName() + "\n");
				foundDeviceList.add(device);
			}
			ListView pairedList = findViewById(R.id.pairedDeviceList);
			pairedList.setAdapter(pairedDeviceAdapter);
			pairedList.setOnItemClickListener(this);
		}

		// 「停止」ボタンを作成
		stopButton = new Button(this);
		stopButton.setText(getResources().getString(R.string.strStop));
		stopButton.setOnClickListener(new StopButtonListener());
		// The stop button is created here but only added to this layout by completeConnect.
		myRelativeLayoutButton = findViewById(R.id.myRelativeLayoutButton);

		handler = new Handler();

	}

	private void Log(String string) {
		android.util.Log.v("CameraActivity", string);
	}

	// 通信停止
	public void stopMovie() {
		// Both branches end with a new server thread started, so after any stop the device is
		// listening again.
		startFlag = false;
		if (serverFlag) {
			btServerThread.rwStop();
			btServerThread = new BluetoothServerThread(CameraActivity.this,
					mBtAdapter);
			btServerThread.start();
		} else {
			btClientThread.rwStop();
			btServerThread.rwStop();
			btServerThread = new BluetoothServerThread(CameraActivity.this,
					mBtAdapter);
			btServerThread.start();
			// The next stop takes the server branch again, and setBitmap writes again.
			serverFlag = true;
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
		btServerThread = new BluetoothServerThread(CameraActivity.this,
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
		// The discoverable request goes out for every menu item, before the switch. The duration
		// is in seconds, so 300 asks for five minutes.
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
			// Broadcasts reach this receiver on the main thread after this method returns, so
			// nonPairedDeviceAdapter is already replaced below by then.
			this.registerReceiver(DeviceFoundReceiver, filter);
			// Example: with 2 bonded devices and 3 from the last scan, the trim below keeps
			// indices 0 and 1 and drops 2 to 4.
			nonPairedDeviceAdapter = new ArrayAdapter(this, R.layout.rowdata);
			// The new list starts empty, so the last scan's devices go too.
			foundDeviceList.subList(pairedDeviceAdapter.getCount(), foundDeviceList.size()).clear();
			// Cancelling first restarts a scan that is still running instead of leaving it to
			// continue.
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
	 * Repeats the menu item's discoverable request and scan start for a View click, so the two
	 * copies must change together.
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
	 * Handles scan broadcasts. It adds each new unbonded device to nonPairedDeviceAdapter and
	 * foundDeviceList together, so row positions keep matching list indices.
	 */
	private final BroadcastReceiver DeviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String dName = null;

			// Looked up again on each broadcast, because the receiver holds no reference to the
			// list.
			ListView nonpairedList = findViewById(R.id.nonPairedDeviceList);

			// スキャン開始
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log("スキャン開始");

			}

			// デバイス発見
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 見つかったデバイスの情報を取得
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				dName = device.getName();
				// Nameless devices are skipped. Bonded ones are skipped because they already sit
				// in the paired part of foundDeviceList.
				if (dName != null
						&& device.getBondState() != BluetoothDevice.BOND_BONDED) {
					nonPairedDeviceAdapter.add("\n" + dName + "\n");
					foundDeviceList.add(device);
					Log.d("ACTION_FOUND", dName);
				}

				// Reattached after every ACTION_FOUND, even when nothing was added, so the list
				// shows the adapter made by the latest scan.
				nonpairedList.setAdapter(nonPairedDeviceAdapter);
				nonpairedList.setOnItemClickListener(CameraActivity.this);
			}

			// デバイス名変更
			if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				dName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
				if (dName != null) {
					// 見つかったデバイスの情報を取得
					Log.d("ACTION_NAME_CHANGED", dName);
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A device that also came through ACTION_FOUND gets a second row here, and a
					// second list entry, so indices stay aligned.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						nonPairedDeviceAdapter.add("\n" + dName + "\n");
						foundDeviceList.add(device);
					}

					nonpairedList.setAdapter(nonPairedDeviceAdapter);
					nonpairedList.setOnItemClickListener(CameraActivity.this);
				}

			}
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log("スキャン終了");

			}
		}

	};

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int listIndex = 0;
		// Taps from the scanned list are shifted past the bonded devices.
		if (!pairedDeviceAdapter.equals(parent.getAdapter())) {
			listIndex = pairedDeviceAdapter.getCount();
		}
		// Example: with 3 bonded devices, row 1 of the scanned list reads get(4), while row 1 of
		// the paired list reads get(1).
		BluetoothDevice device = foundDeviceList.get(listIndex + position);
		btClientThread = new BluetoothClientThread(CameraActivity.this,
				device, mBtAdapter);
		btClientThread.start();
		// Until the next stop, stopMovie stops the client thread too.
		serverFlag = false;

	}

	public void completeConnect() {
		// Posted to the main-thread handler because the view is changed here. stopButton can have
		// only one parent, so this add works once per activity; stopping finishes the activity
		// rather than removing the button.
		handler.post(new Runnable() {
			public void run() {

				ViewGroup.LayoutParams OverlayoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				myRelativeLayoutButton.addView(stopButton, OverlayoutParams);
			}
		});
	}

	public void setPicture(Picture picture) {
		// The Picture goes straight to the overlay view.
		oc.setBitmap(picture);

	}

	public void setBitmap(byte[] buffer, int w, int h) {

		// A frame is dropped when buffer is null, when ReadWriteModel.out is unset, or after a
		// device tap until the next stop, since serverFlag is false then.
		if (buffer != null && ReadWriteModel.out != null && serverFlag) {
			ReadWriteModel.write(buffer, w, h);
		}

	}

	// 停止ボタン押下時の処理
	private class StopButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// stopMovie runs here and again inside closeMovie. The second call finds serverFlag
			// true, so it stops the server thread the first call started and starts another just
			// before finish.
			stopMovie();
			closeMovie();

		}
	}

	public void closeMovie() {
		// Stops before finish, so the activity closes with a server thread started.
		stopMovie();
		finish();
	}

}
