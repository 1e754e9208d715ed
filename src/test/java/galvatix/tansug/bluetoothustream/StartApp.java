/*
 * Used as a runner rather than a check: it passes unless building or drawing the screen throws,
 * and its output is the printed view tree and the image file.
 */
package galvatix.tansug.bluetoothustream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens FirstActivity as the launcher does, prints the texts on its screen and writes
 * target/first-screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		print(root);
		// After setup the decor view is laid out, so the bitmap takes the screen's size; NATIVE
		// graphics mode is what lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/first-screen.png");
	}

	private void print(View v) {
		// Walks depth-first: any TextView, buttons included, prints its text, other leaves print
		// their class name, and groups print nothing but visit their children in order.
		if (v instanceof TextView) System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		else if (!(v instanceof ViewGroup)) System.out.println(v.getClass().getSimpleName());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
