/*
 * Starts the app's launcher activity on the Robolectric host, walks its visible views to print
 * each text and count the edit fields and the sign-in button, then draws the screen into a 480 by
 * 800 bitmap and saves it as a PNG. The counts are asserted before the drawing, so a screen with
 * the wrong fields fails without writing a screenshot.
 */
package za.co.jalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import za.co.jalravia.stub.TrackerService;

/**
 * The app's start on its host (Robolectric): starts the application and the manifest's launcher
 * activity, prints the texts the screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherShowsSignIn() throws Exception {
		// Only start is called, without the reset that AppTestCase adds, since this class does not
		// extend it.
		TrackerService.start();
		Context app = RuntimeEnvironment.getApplication();
		// The class comes from the package manager's launch intent, so the test follows whichever
		// activity the manifest marks as launcher; its name is loaded by reflection to build it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// A single pass over the main looper, not the ten passes of AppTestCase.idle.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		// kinds[0] counts edit fields and kinds[1] counts buttons with the login_button id.
		int[] kinds = new int[3];
		collect(root, texts, kinds);
		System.out.println("Screen " + launcher.getSimpleName() + ":\n" + texts);
		// Exactly two, so any EditText added to or removed from the launcher screen fails here.
		assertEquals("username and password fields", 2, kinds[0]);
		assertTrue("login button", kinds[1] > 0);

		// The decor view has no size until it is measured and laid out; exact specs make it fill
		// the 480 by 800 bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks depth first in child order; a view that is not VISIBLE is skipped along with all its
	 * children, so hidden fields are neither printed nor counted.
	 */
	private static void collect(View view, StringBuilder texts, int[] kinds) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty view prints its hint in brackets, and prints "[null]" when it has no hint
			// either.
			texts.append("  ").append(view.getClass().getSimpleName()).append(": ")
					.append(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
			if (view instanceof EditText) {
				kinds[0]++;
			} else if (view instanceof Button && text.getId() == R.id.login_button) {
				kinds[1]++;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, kinds);
			}
		}
	}
}
