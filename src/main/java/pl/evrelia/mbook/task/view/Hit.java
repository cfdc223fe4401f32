/*
 * Shows a tappable area whose selection toggles on click unless its node is locked. A selected
 * area shows a ring bitmap drawn once in the constructor, and an unselected one has a transparent
 * background. Selection state lives in the node, and updateBackground makes the view match it.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import pl.evrelia.mbook.task.node.HitNode;

public class Hit extends BaseView<HitNode> implements View.OnClickListener {

	Bitmap selectedBitmap;

	public Hit(final Context c, HitNode hitNode) {
		super(c, hitNode);
		setOnClickListener(this);
		// The bitmap is padded by size on every side and the oval is inset by size, so the stroke,
		// centred on the path, stays inside. For example, w 100, h 60 and node size 5 give size 6,
		// a 112×72 bitmap and an oval from (6,6) to (106,66).
		float size = (float) hitNode.getSize() * 1.2f;
		selectedBitmap = Bitmap.createBitmap(
				(int) (hitNode.getW() + 2 * size),
				(int) (hitNode.getH() + 2 * size), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(selectedBitmap);
		Paint p = new Paint();
		p.setColor(hitNode.getColor());
		p.setStrokeWidth(size);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawArc(new RectF(size, size, selectedBitmap.getWidth() - size,
				selectedBitmap.getHeight() - size), 0, 360, false, p);
	}

	public void clean() {
		if (null != selectedBitmap) {
			selectedBitmap = null;
		}
		setBackgroundDrawable(null);
		setOnClickListener(null);
		removeNode();
		removeAllViews();
	}

	public String getGroupId() {
		return getNode().getGroupId();
	}

	public void resetBackground() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Always shows the same bitmap from the constructor; it is not redrawn when the view is
	 * scaled.
	 */
	public void setHitBackground() {
		setBackground(selectedBitmap);
	}

	public void setBackground(Bitmap b) {
		this.setBackgroundDrawable(new BitmapDrawable(b));
	}

	@Override
	public void onClick(View v) {
		// toggle selection unless locked
		HitNode hn = getNode();
		if (!hn.isLocked()) {
			hn.setSelected(!hn.isSelected());
			updateBackground();
		}
	}

	/**
	 * Can be called after the node's selection changes elsewhere, to bring the background back in
	 * line with it.
	 */
	public void updateBackground() {

		HitNode hn = getNode();
		if (hn.isSelected()) {
			setHitBackground();
		} else {
			resetBackground();
		}
	}
}
