/*
 * A surface that keeps drawing the latest received camera frame stretched over its whole area.
 * setBitmap turns a Picture's NV21 bytes into an ARGB bitmap. surfaceCreated starts a render
 * thread that redraws about every 50 ms, filling the surface with gray until a first frame
 * arrives. The bmp and src fields are written by the caller of setBitmap and read by that thread.
 * surfaceDestroyed clears the thread field to stop the loop.
 */
package galvatix.tansug.bluetoothustream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class OverlayContent extends SurfaceView implements Runnable, SurfaceHolder.Callback{

	Bitmap bmp;
	int screen_width, screen_height;
	private Rect src;
	SurfaceHolder surfaceHolder = getHolder();
	Thread thread;

	public OverlayContent(Context context) {
		super(context);
		surfaceHolder.addCallback(this);
	}

	public void setBitmap(Picture picture){
		Log.v("OverlayContent", "setBitmap");
		int width = picture.width;
		int height = picture.height;
		int[] rgb = new int[width * height];
		// Built aside, so that the drawing thread never gets a frame without its pixels.
		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decodeYUV420SP(rgb, picture.b, width, height);
		frame.setPixels(rgb, 0, width, 0, 0, width, height);
		// Covers the whole frame, so drawBitmap scales the full picture into the surface
		// rectangle.
		src = new Rect(0, 0, frame.getWidth(), frame.getHeight());
		bmp = frame;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		screen_width = width;
		screen_height = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread = null;
	}

	@Override
	public void run() {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);

		Rect dst = new Rect(0, 0, screen_width, screen_height);

	while(thread != null){
		// Reset on each pass because surfaceChanged can change the size while the loop runs.
		dst.set(0, 0, screen_width, screen_height);
		try{
			Canvas canvas = surfaceHolder.lockCanvas();
			if(bmp != null){
				canvas.drawBitmap(bmp, src , dst, paint);
			}else{
				canvas.drawRect(new Rect(0, 0, screen_width, screen_height), paint);
			}
			surfaceHolder.unlockCanvasAndPost(canvas);
			// Pauses about 50 ms, so the surface is redrawn about 20 times a second even when no
			// new frame has arrived.
			Thread.sleep(50);
		}catch(Exception e){
		}
	}
	}


	// Converts a YUV420SP (NV21) frame into opaque ARGB pixels.
	public static final void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
	// The luma plane is width*height bytes, followed by interleaved V,U bytes.
	final int frameSize = width * height;

			int y1192;
			int r, g, b;
			int y = 0, u = 0, v = 0;
			for (int j = 0, yp = 0; j < height; j++) {
				// Two luma rows share one chroma row; for width 4 and j = 3, uvp starts at 16 +
				// 1*4 = 20.
				int uvp = frameSize + (j >> 1) * width;
				for (int i = 0; i < width; i++, yp++) {
					y = (0xff & yuv420sp[yp]) - 16;
					if (y < 0) y = 0;
					// One V,U pair serves two adjacent pixels, so it is read only on even columns.
					if ((i & 1) == 0) {
						v = (0xff & yuv420sp[uvp++]) - 128;
						u = (0xff & yuv420sp[uvp++]) - 128;
					}
					// The coefficients are fixed point, scaled by 1024, and 262143 is 2^18 - 1, an
					// 8-bit value with 10 fraction bits. For Y = 235 and U = V = 128, y is 219 and
					// r is 261048, and 261048 >> 10 gives 254.
					y1192 = 1192 * y;
					r = (y1192 + 1634 * v);
					g = (y1192  - 833 * v - 400 * u);
					b = (y1192 + 2066 * u);

					if (r < 0) r = 0;
					else if (r > 262143) r = 262143;
					if (g < 0) g = 0;
					else if (g > 262143) g = 262143;
					if (b < 0) b = 0;
					else if (b > 262143) b = 262143;

					// The shifts move bits 10 to 17 of each channel into its byte; for example, r
					// << 6 moves them to bits 16 to 23.
					rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
				}
			}
		}

}
