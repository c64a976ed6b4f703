/*
 * Opens Login under Robolectric, lets posted work run, and then walks the window's views, printing
 * each shown text depth first. It draws the decor view into a bitmap sized to its laid-out width
 * and height and saves that bitmap as a PNG.
 */
package in.syterio.TFI;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import in.syterio.TFI.beforeHome.Login;

/**
 * Starts the app as a device would (its launcher activity, under Robolectric), prints the texts
 * of the first screen and writes a picture of it to target/first-screen.png. See README.md.
 */
@GraphicsMode(NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// idle lets work posted during setup finish, so the texts and the picture show the settled
		// screen.
		idle();
		View root = login.getWindow().getDecorView();
		System.out.println("First screen: " + login.getClass().getSimpleName());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/first-screen.png");
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets instead, which gives "[null]" when there
			// is no hint.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		// The recursion covers every descendant, but only shown TextViews, including buttons and
		// edit fields, are printed.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
