/*
 * A thread that owns a Bluetooth socket's streams. The static write sends one Picture per call,
 * with a fresh ObjectOutputStream each time. run reads each object with a fresh filtered
 * ObjectInputStream, matching that one stream header per object, and passes each Picture to
 * CameraActivity.setPicture. The loop ends when halt is called or on any IOException.
 */
package galvatix.tansug.bluetoothustream;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

public class ReadWriteModel extends Thread {

	/**
	 * Static so that write works without an instance; each new instance replaces them.
	 */
	public static InputStream in;
	public static OutputStream out;
	private ObjectInputStream inputStream;
	private static ObjectOutputStream outputStream;
	private CameraActivity activity;
	private Context mContext;
	/**
	 * Volatile so that run sees a halt called from another thread at the next loop check.
	 */
	private volatile boolean halt_;

	public ReadWriteModel(Context context ,BluetoothSocket socket, boolean halt_) {
		super();
		mContext = context;
		if (mContext instanceof CameraActivity) {
			activity = (CameraActivity) mContext;
		}
		this.halt_ = halt_;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public static void write(byte[] buf, int width, int height) {

		try {
			Picture pick = new Picture(buf, width, height);
			// Each call writes a new stream header, which run expects before every object.
			outputStream = new ObjectOutputStream(out);
			outputStream.writeObject(pick);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (halt_ != true) {
		try{
			inputStream = openPictureStream(in);
			Object object = inputStream.readObject();
			if(object != null){
				if(object instanceof Picture) {
				activity.setPicture((Picture) object);
				}
			}
		Log.d("ReadWriteModel", "inputStream:"+inputStream);
		}catch(IOException e){e.printStackTrace(); break;
		}catch(Exception e){e.printStackTrace();}
	}
	}

	public void halt(){
		halt_ = true;
		interrupt();
	}

	private static ObjectInputStream openPictureStream(InputStream source) throws IOException {
		return new ObjectInputStream(source) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Only Picture and a byte array ("[B") are resolved, because Picture's int fields
				// need no class lookup; any other class is rejected.
				if (!Picture.class.getName().equals(name) && !"[B".equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in picture stream");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Proxy classes are not expected in picture stream");
			}
		};
	}
}
