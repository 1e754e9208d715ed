/*
 * Connects on its own thread to a chosen device over RFCOMM, using the server's UUID, then runs a
 * ReadWriteModel on the socket and calls completeConnect on the context, which must be a
 * CameraActivity. rwStop may come from another thread at any time, and the volatile fields let it
 * see and close whatever run has opened so far.
 */
package galvatix.tansug.bluetoothustream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;

/**
 * Connects to a chosen device's BluetoothServerThread and starts a ReadWriteModel on the socket.
 */
public class BluetoothClientThread extends Thread {

	private Context mContext;
	private BluetoothDevice mDevice;
	private BluetoothAdapter mBtAdapter;
	private volatile BluetoothSocket socket;
	private volatile ReadWriteModel rw;
	private volatile boolean halt_ = false;

	public BluetoothClientThread(Context context, BluetoothDevice device, BluetoothAdapter adapter) {
		mContext = context;
		mDevice = device;
		mBtAdapter = adapter;
	}

	@Override
	public void run() {
		// A running scan slows the connection down.
		mBtAdapter.cancelDiscovery();
		try {
			socket = mDevice.createRfcommSocketToServiceRecord(BluetoothServerThread.MY_UUID);
			socket.connect();
		} catch (IOException e) {
			Log("connect: " + e);
			return;
		}
		// A stop that arrived while connect was blocking sets halt_, so no reader is started.
		if (halt_) return;
		rw = new ReadWriteModel(mContext, socket, false);
		rw.start();
		((CameraActivity) mContext).completeConnect();
	}

	public void rwStop() {
		halt_ = true;
		if (rw != null) rw.halt();
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log("close: " + e);
		}
		interrupt();
	}

	private void Log(String string) {
		android.util.Log.v("BluetoothClientThread", string);
	}
}
