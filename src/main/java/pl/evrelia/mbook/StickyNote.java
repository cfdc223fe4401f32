/*
 * Holds one sticky note: its text, a floating-point position moved by drag deltas, a size set at
 * construction from 50 by 50 via Tools.getDIPPixles, and one of three states that selects which
 * bitmap is drawn. Bitmaps are decoded from resources on the first use of each state and kept in a
 * static cache shared by all notes.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import pl.evrelia.mbook.macmillan.R;

public class StickyNote {
	private final static int STATE_NORMAL = 0;
	private final static int STATE_PRESSED = 1;
	private final static int STATE_FLOATING = 2;
	
	
	private final static int WIDTH = 50;
	private final static int HEIGHT = 50;
	
	
	/**
	 * Indexed by the STATE_ values, so the order must match them.
	 */
	private final static int[] BITMAP_STATES_IDS = 
		new int[] {
			R.drawable.sticky,
			R.drawable.sticky_pressed,
			R.drawable.sticky_floating
		};
	
	private static Bitmap[] bitmapStates = 
			new Bitmap[] {
				null,
				null,
				null
			};
	private Context context;
	/**
	 * Floats let small drag deltas add up, and the getters truncate toward zero.
	 */
	private float x, y;
	private String text;
	private int w, h;
	private int state = STATE_NORMAL;
	private Bitmap currentBitmap;
	
	
	public StickyNote(Context c, String text, int x, int y) {
		// The context must be set before setNormal, which decodes through it.
		context = c;
		this.x = x;
		this.y = y;
		this.w = Tools.getDIPPixles(c, WIDTH);
		this.h = Tools.getDIPPixles(c, HEIGHT);
		this.text = text;
		setNormal();
	}
	
	
	public void addPosition(float dx, float dy) {
		x += dx;
		y += dy;
	}
	
	
	public void setPressed() {
		state = STATE_PRESSED;
		refreshCurrentBitmap();
	}
	
	
	public void setFloating() {
		state = STATE_FLOATING;
		refreshCurrentBitmap();
	}
	
	
	public boolean isFloating() {
		return state == STATE_FLOATING;
	}
	
	
	public void setNormal() {
		state = STATE_NORMAL;
		refreshCurrentBitmap();
	}
	
	
	private void refreshCurrentBitmap() {
		if (bitmapStates[state] == null) {
			bitmapStates[state] = 
				BitmapFactory.decodeResource(
					context.getResources(), BITMAP_STATES_IDS[state]);
		}
		currentBitmap = bitmapStates[state];
	}
	
	
	public Bitmap getCurrentBitmap() {
		return currentBitmap;
	}
	
	
	public String getText() {
		return text;
	}
	
	
	public void setText(String text) {
		this.text = text;
	}
	
	
	public int getWidth() {
		return w;
	}
	
	
	public int getHeight() {
		return h;
	}
	
	
	public int getX() {
		return (int)x;
	}
	
	
	public int getY() {
		return (int)y;
	}
	
}
