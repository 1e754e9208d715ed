/*
 * Keeps the device camera open and previewing on this view's surface for as long as the surface
 * exists, releasing it when the surface goes, and passes every preview frame with the preview size
 * to the CameraSendActivity that must be the view's context.
 */
package galvatix.tansug.bluetoothustream;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and hands each NV21 preview frame to CameraSendActivity.setBitmap.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private CameraSendActivity activity;
	private Camera mCamera;
	private int width;
	private int height;

	public Preview(Context context) {
		super(context);
		activity = (CameraSendActivity) context;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		// Read once per surface and sent unchanged with every frame.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			android.util.Log.v("Preview", "setPreviewDisplay: " + e);
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the callback first keeps frames from reaching the activity once the camera is
		// stopped and released.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		activity.setBitmap(data, width, height);
	}
}
