package stub.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/**
 * Host stand-in: plays Android's part for one start of the app under Robolectric. It resolves the
 * launcher activity from the manifest, starts it as Android would, prints the texts the screen
 * shows and saves a picture of it as target/screen.png. The book server stand-in runs beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		stub.bookserver.BookServer server = stub.bookserver.BookServer.start(new File("stubs/bookserver/catalogue"));
		System.setProperty("mbook.bookserver", server.baseUrl());
		System.setProperty("mbook.updates", server.updatesUrl());
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
			launch.setClassName(context, info.activityInfo.name);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("Screen of " + launcher.getName() + ":");
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				root = dialog.getWindow().getDecorView();
				printTexts(root);
			}
			save(root.getRootView(), new File("target/screen.png"));
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof WebView)
			System.out.println("  [page " + ((WebView) v).getUrl() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	private static void save(View v, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the screen: " + file.getPath());
	}
}
