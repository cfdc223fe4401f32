/*
 * Starts the app's launcher activity under Robolectric, with a BookServer serving
 * stubs/bookserver/catalogue, and reports what the screen shows. Texts of the screen and of any
 * showing dialog are printed, and a box picture of both goes to target/screen.png, with the dialog
 * centred. The server is stopped in finally even when a step throws.
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Host stand-in: plays Android's part for one start of the app under Robolectric. It resolves the
 * launcher activity from the manifest, starts it as Android would, prints the texts the screen
 * shows and saves a plain picture of it as target/screen.png: each view's box, its colour and its
 * text, drawn from the view tree (Robolectric draws no pixels on every machine). The book server
 * stand-in runs beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		stub.bookserver.BookServer server = stub.bookserver.BookServer.start(new File("stubs/bookserver/catalogue"));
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
			BufferedImage picture = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = picture.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
			draw(g, root, 0, 0);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				View dialogView = dialog.getWindow().getDecorView();
				printTexts(dialogView);
				draw(g, dialogView, (picture.getWidth() - dialogView.getWidth()) / 2,
						(picture.getHeight() - dialogView.getHeight()) / 2);
			}
			File file = new File("target/screen.png");
			file.getParentFile().mkdirs();
			ImageIO.write(picture, "png", file);
			System.out.println("Picture of the screen: " + file.getPath());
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

	private static void draw(Graphics2D g, View v, int left, int top) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		int x = left + v.getLeft(), y = top + v.getTop();
		// Any background other than a ColorDrawable becomes a grey box here, where Android draws
		// the drawable itself. Text sits at half height plus 5 and does not follow Android's text
		// layout.
		Drawable background = v.getBackground() == null ? null : v.getBackground().getCurrent();
		if (background instanceof ColorDrawable) {
			g.setColor(new Color(((ColorDrawable) background).getColor(), true));
			g.fillRect(x, y, v.getWidth(), v.getHeight());
		} else if (background != null) {
			g.setColor(Color.GRAY);
			g.fillRect(x, y, v.getWidth(), v.getHeight());
		} else if (v instanceof WebView) {
			g.setColor(Color.LIGHT_GRAY);
			g.drawRect(x, y, v.getWidth() - 1, v.getHeight() - 1);
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			g.setColor(new Color(t.getCurrentTextColor(), true));
			g.drawString(t.getText().toString(), x + t.getPaddingLeft(), y + v.getHeight() / 2 + 5);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				draw(g, ((ViewGroup) v).getChildAt(i), x - v.getScrollX(), y - v.getScrollY());
	}
}
