/*
 * Waits on its own thread for a single RFCOMM connection under a fixed service name and UUID,
 * which BluetoothClientThread dials, then runs a ReadWriteModel on the accepted socket and calls
 * completeConnect on whichever camera screen is the context. The listener closes after the first
 * accept, so each thread serves one peer; rwStop sets halt_ and closes both sockets to end a
 * blocked accept or a running transfer.
 */
package galvatix.tansug.bluetoothustream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Listens as an RFCOMM server, accepts one connection and starts a ReadWriteModel on it.
 */
public class BluetoothServerThread extends Thread {

	// Shared with BluetoothClientThread.
	public static final String NAME = "BluetoothUStream";
	public static final UUID MY_UUID = UUID.fromString("59016bb7-534a-45cd-920a-7cda08b702a8");

	private Context mContext;
	private BluetoothAdapter mBtAdapter;
	private volatile BluetoothServerSocket serverSocket;
	private volatile BluetoothSocket socket;
	private volatile ReadWriteModel rw;
	private volatile boolean halt_ = false;

	public BluetoothServerThread(Context context, BluetoothAdapter adapter) {
		mContext = context;
		mBtAdapter = adapter;
	}

	@Override
	public void run() {
		try {
			serverSocket = mBtAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			// A stop that ran before serverSocket was set could not close it, so without this
			// check accept could block.
			if (halt_) return;
			socket = serverSocket.accept();
			serverSocket.close();
		} catch (IOException e) {
			Log("accept: " + e);
			return;
		}
		if (halt_) return;
		rw = new ReadWriteModel(mContext, socket, false);
		rw.start();
		if (mContext instanceof CameraActivity) {
			((CameraActivity) mContext).completeConnect();
		} else if (mContext instanceof CameraSendActivity) {
			((CameraSendActivity) mContext).completeConnect();
		}
	}

	public void rwStop() {
		halt_ = true;
		if (rw != null) rw.halt();
		try {
			if (serverSocket != null) serverSocket.close();
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log("close: " + e);
		}
		interrupt();
	}

	private void Log(String string) {
		android.util.Log.v("BluetoothServerThread", string);
	}
}
