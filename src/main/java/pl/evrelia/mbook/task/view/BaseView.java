/*
 * Base for Android views that display a VisualNode. The constructor registers the view with its
 * node, scale lays the view out from the node's unscaled x, y, w and h and then rescales child
 * node views, and the Offsetable methods expose layout margins as offsets so positions can be
 * summed up the parent chain. convertBetweenParents uses those sums to move a view between
 * containers without changing where it appears.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import pl.evrelia.mbook.task.node.Node;
import pl.evrelia.mbook.task.node.VisualNode;

public abstract class BaseView<T extends VisualNode> extends RelativeLayout
		implements Offsetable {

	/**
	 * Last factor passed to scale or setScaleValue; 1.0 until then.
	 */
	private double scale = 1.0;

	public double getScale() {
		return scale;
	}

	public void setScaleValue(double scale) {
		this.scale = scale;
	}

	public BaseView(Context ctx, T t) {
		super(ctx);
		t.setView(this);
		node = t;

	}

	private T node;

	public T getNode() {
		return node;
	}

	/**
	 * Afterwards getNode returns null, so scale must not be called again.
	 */
	public void removeNode() {
		node = null;
	}

	public RelativeLayout.LayoutParams getRelativeLayoutParams() {
		// The cast holds for the RelativeLayout params that scale installs.
		return (LayoutParams) getLayoutParams();
	}

	public abstract void clean();

	@Override
	public int getLeftOffset() {
		return getRelativeLayoutParams().leftMargin;
	}

	@Override
	public int getTopOffset() {
		return getRelativeLayoutParams().topMargin;
	}

	@Override
	public void addOffsetableChild(Offsetable offsetable) {
		addView((View) offsetable);
	}

	@Override
	public void removeOffsetableChild(Offsetable offsetable) {
		removeView((View) offsetable);
	}

	@Override
	public Offsetable getOffsetableParent() {
		// Returning null ends the offset recursion at the first ancestor that is not Offsetable.
		return (getParent() instanceof Offsetable ? (Offsetable) getParent()
				: null);
	}

	protected void log(String message) {
		Utils.log(message);
	}

	// moves the view from layoutA to layoutB keeping its on-screen position
	public static void convertBetweenParents(BaseView<?> view, Offsetable layoutA,
			Offsetable layoutB) {
		// Example: a left margin of 10 inside layoutA whose global left is 50 becomes 60; with
		// layoutB at global left 20 it then becomes 40, so the view stays at 60 on screen.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		int xOffset = (int) getGlobalXOffset(layoutA, 0);
		int yOffset = (int) getGlobalYOffset(layoutA, 0);
		params.leftMargin += xOffset;
		params.topMargin += yOffset;

		layoutA.removeOffsetableChild(view);
		layoutB.addOffsetableChild(view);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		xOffset = (int) getGlobalXOffset(layoutB, 0);
		yOffset = (int) getGlobalYOffset(layoutB, 0);
		params1.leftMargin -= xOffset;
		params1.topMargin -= yOffset;
	}

	/**
	 * Adds the left margin of each level, bv's own included, up to the topmost Offsetable; margins
	 * 5 and 30 with initialOffset 0 give 35.
	 */
	public static double getGlobalXOffset(Offsetable bv, double initialOffset) {
		return (bv.getOffsetableParent() != null ? getGlobalXOffset(
				bv.getOffsetableParent(), bv.getLeftOffset() + initialOffset)
				: bv.getLeftOffset() + initialOffset);
	}

	public static double getGlobalYOffset(Offsetable bv, double initialOffset) {
		return (bv.getOffsetableParent() != null ? getGlobalYOffset(
				bv.getOffsetableParent(), bv.getTopOffset() + initialOffset)
				: bv.getTopOffset() + initialOffset);
	}

	public BaseView<?> getBaseViewParent() {
		return (getParent() instanceof BaseView ? (BaseView<?>) getParent()
				: null);
	}

	/**
	 * Position and size are truncated to int, e.g. node x 33 at scale 1.5 gives a margin of 49;
	 * only children that are VisualNodes are rescaled.
	 */
	public void scale(double scale) {
		this.scale = scale;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (getNode().getW() * scale),
				(int) (getNode().getH() * scale));
		params.leftMargin = (int) (getNode().getX() * scale);
		params.topMargin = (int) (getNode().getY() * scale);
		setLayoutParams(params);
		for (Node child : node.getChildren()) {
			if (child instanceof VisualNode)
				((VisualNode) child).getView().scale(scale);
		}

	}

}
