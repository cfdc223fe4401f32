/*
 * Shows a help overlay: a framed image loaded from the node's asset path. Showing it places it at
 * its initial node position shifted into the task view's current viewport. While dragged by
 * DragView it follows the finger through position, and positionFromLayout stores the final margins
 * back into the node. Node coordinates are kept unscaled and margins are node value × scale.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.HelpNode;
import pl.evrelia.mbook.task.node.Task;

public class Help extends BaseView<HelpNode> {

	private ImageView imageView;

	/**
	 * Asset loading may throw IOException, which the constructor passes on. An alternative frame
	 * path, when set, replaces the built-in frame resource.
	 */
	public Help(Context c, HelpNode helpNode) throws IOException {
		super(c, helpNode);
		String alternativeBackgroundPath = SplashActivity.getOwlFramePath();
		if (alternativeBackgroundPath != null) {

			setBackgroundDrawable(Utils.get9PatchDrawableFromAsset(
					alternativeBackgroundPath, c,
					true));
		} else {
			setBackgroundResource(R.drawable.owl_frame);
		}
		imageView = new ImageView(c);
		RelativeLayout.LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(imageView, lp);
		imageView
				.setImageDrawable(Utils.getBitmapDrawableFromAsset(helpNode.getPath(), c, false));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public void clean() {
		setBackgroundDrawable(null);
		imageView.setImageDrawable(null);
		removeAllViews();
		removeNode();
	}

	@Override
	public void setVisibility(int visibility) {
		// The offset is the task view's margin divided by scale. For example, initial x 20, margin
		// 100 and scale 2 give node x 70 and leftMargin 140.
		if (visibility == View.VISIBLE) {
			// scroll help to current scroll viewport position
			TaskView taskView = ((TaskView) Task.getInstance().getRootNode()
					.getView());
			int left = taskView.getRelativeLayoutParams().leftMargin;
			int top = taskView.getRelativeLayoutParams().topMargin;

			RelativeLayout.LayoutParams rl = getRelativeLayoutParams();
			getNode().setX(getNode().getInitialX() + left/getScale());
			getNode().setY(getNode().getInitialY() + top/getScale());
			rl.leftMargin = (int) (getNode().getX() * getScale());
			rl.topMargin = (int) (getNode().getY() * getScale());
			setLayoutParams(rl);
			invalidate();
		}
		super.setVisibility(visibility);
	}

    /**
     * Replaces the layout params entirely, sizing the view to node w and h × scale. position
     * relies on these width and height values.
     */
    @Override
    public void scale(final double scale) {
        setScaleValue(scale);
        final RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) (getNode().getW() * getScale()), (int) (getNode().getH() * getScale()));
        rl.leftMargin = (int) (getNode().getX() * scale);
        rl.topMargin = (int) (getNode().getY() * scale);
        this.setLayoutParams(rl);
    }

	/**
	 * position help at given point, centered on it when centerAndFromScreen is set
	 */
	public void position(double x, double y, boolean centerAndFromScreen) {
		RelativeLayout.LayoutParams rl = getRelativeLayoutParams();

		// When centring, half the current pixel size is subtracted, then the task view's scroll is
		// removed. For example, x 300, width 100, scrollX 50 and scale 2 give node x 100 and
		// leftMargin 200.
		int onScreenHelpLeft = (int) (x - (centerAndFromScreen ? rl.width / 2
				: 0));
		int onScreenHelpTop = (int) (y - (centerAndFromScreen ? rl.height / 2
				: 0));
		// move to location on scrolled surface
		// find scroll offset
		TaskView taskView = ((TaskView) Task.getInstance().getRootNode()
				.getView());
		int leftScroll = taskView.getScrollX();
		int topScroll = taskView.getScrollY();
		
		getNode().setX((onScreenHelpLeft - leftScroll) / getScale());
		getNode().setY((onScreenHelpTop - topScroll) / getScale());
		rl.leftMargin = (int) (getNode().getX() * getScale());
		rl.topMargin = (int) (getNode().getY() * getScale());
        setLayoutParams(rl);
		invalidate();
	}
	
	
	/**
	 * Converts the current pixel margins back to unscaled node coordinates, e.g. margin 200 at
	 * scale 2 gives 100.
	 */
	public void positionFromLayout() {
		RelativeLayout.LayoutParams rl = getRelativeLayoutParams();
		getNode().setX(rl.leftMargin / getScale());
		getNode().setY(rl.topMargin / getScale());
	}

	@Override
	public Offsetable getOffsetableParent() {
		Offsetable offP = super.getOffsetableParent();
		// With no offsetable parent, a plain RelativeLayout parent is wrapped so that offset
		// calculations can still reach it.
		if (offP == null && getParent() instanceof RelativeLayout) {
			final RelativeLayout parent = (RelativeLayout) getParent();
			offP = createOffsetableForRelativeLayout(parent);
		}
		return offP;
	}
	
	/**
	 * The wrapper reports the negated scroll as its offset, so global positions account for how
	 * far the layout is scrolled. It has no parent and casts children to View.
	 */
	static public Offsetable createOffsetableForRelativeLayout(final RelativeLayout parent){
		return new Offsetable() {

			@Override
			public int getLeftOffset() {
				return -parent.getScrollX();
			}

			@Override
			public int getTopOffset() {
				return -parent.getScrollY();
			}

			@Override
			public void addOffsetableChild(Offsetable offsetable) {
				parent.addView((View) offsetable);

			}

			@Override
			public void removeOffsetableChild(Offsetable offsetable) {
				parent.removeView((View) offsetable);
			}

			@Override
			public Offsetable getOffsetableParent() {
				return null;
			}

		};
	}
}
