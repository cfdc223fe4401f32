/*
 * Root view of a task screen that fits the task background into the display, zooms it with a pinch
 * between 1x and 3x, and pans it by dragging. It adds itself to the given main layout, whose
 * scroll position is the pan offset, and the offsets it reports to children subtract that scroll.
 * A layout call must set the display width and height before scaling. Each scale then fits the
 * background inside the zoomed canvas and passes the fit factor to every visual child. The drag
 * view is redrawn after each zoom or pan step.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import pl.evrelia.mbook.task.node.Node;
import pl.evrelia.mbook.task.node.VisualNode;

public class TaskView extends BaseView<VisualNode> {

	private RelativeLayout mainLayout;

	private Help help;

	private DragView dragView;

	/**
	 * Feeds pinch gestures to onScale; set to null by clean().
	 */
	private ScaleGestureDetector scaleDetector = null;

	private double defaultZoom = 1d;
	private double maxZoom = 3d;
	private double minZoom = 1d;

	private float zoom = (float) defaultZoom;

	/**
	 * canvas* is the display size times zoom and full* is the unzoomed display size; their
	 * difference is the largest scroll allowed.
	 */
	double canvasHeight = 0D, canvasWidth = 0D, fullHeight = 0D, fullWidth = 0D;

	/**
	 * Display size for the current orientation, set by layoutHorizontal or layoutVertical.
	 */
	int width, height;

	/**
	 * Last raw touch point of a drag, used to work out the next pan delta.
	 */
	float currentX, currentY;

	public TaskView(Context context, VisualNode node, RelativeLayout mainLayout, DragView dragView) throws IllegalArgumentException {
		super(context, node);
		this.dragView = dragView;
		if (mainLayout == null) throw new IllegalArgumentException("TaskView MainLayout cannot be null!");
		this.mainLayout = mainLayout;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {

				// Focus point in zoomed content coordinates; scaling it by the factor keeps the
				// same content under the fingers.
				float oldImageOriginOnFocusX = TaskView.this.mainLayout.getScrollX() + detector.getFocusX();
				float oldImageOriginOnFocusY = TaskView.this.mainLayout.getScrollY() + detector.getFocusY();

				float scaleFactor = detector.getScaleFactor();
				float prevZoom = zoom;
				zoom *= scaleFactor;

				// Clamping also resets the factor to the change actually applied; zoom 2.8 times
				// 1.2 caps at 3, so the factor becomes about 1.071.
				if (zoom > maxZoom) {
					zoom = (float) maxZoom;
					scaleFactor = (float) (maxZoom / prevZoom);
				}
				if (zoom < minZoom) {
					zoom = (float) minZoom;
					scaleFactor = (float) (minZoom / prevZoom);
				}

				float newImageOriginOnFocusX = oldImageOriginOnFocusX * scaleFactor;
				float newImageOriginOnFocusY = oldImageOriginOnFocusY * scaleFactor;

				scale(zoom);

				// Scrolls so the focus point stays in place, kept between 0 and the extra canvas
				// size; at zoom 1 that range is only 0.
				TaskView.this.mainLayout.scrollTo((int) Math.min(canvasWidth - fullWidth, Math.max(0, (int) (newImageOriginOnFocusX - detector.getFocusX()))),
						(int) Math.min(canvasHeight - fullHeight, Math.max(0, (int) (newImageOriginOnFocusY - detector.getFocusY()))));

				TaskView.this.invalidate();
				TaskView.this.dragView.invalidate();

				return true;
			}
		});

		mainLayout.addView(TaskView.this);
	}

	public RelativeLayout getMainLayout() {
		return mainLayout;
	}

	public Help getHelp() {
		return help;
	}

	public void setHelp(Help help) {
		Utils.log("setHelp " + help);
		// Only one help view sits in the main layout at a time, and a new one starts hidden until
		// toggled.
		if (this.help != null) {
			mainLayout.removeView(this.help);
		}
		this.help = help;
		if (help != null) {
			Utils.log("setHelp " + help.getNode().getId());
			mainLayout.addView(help);
			help.setVisibility(View.INVISIBLE);
		}
	}

	public void toggleHelpVisibility() {
		log("TOGGLE HELP");
		if (help != null) {
			if (help.getVisibility() == View.VISIBLE) {
				log("TOGGLE HELP should be invisible");
				help.setVisibility(View.INVISIBLE);
			} else {
				log("TOGGLE HELP should be visible");
				help.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void clean() {
		if (help != null) {
			help.clean();
			help = null;
		}
		if (mainLayout != null) {
			mainLayout = null;
		}
		if (scaleDetector != null) {
			scaleDetector = null;
		}
		setBackgroundDrawable(null);
		this.setOnClickListener(null);
		removeNode();
		removeAllViews();
	}

	@Override
	public int getLeftOffset() {
		// Subtracts the pan offset so global positions worked out through this view match what is
		// on screen.
		return super.getLeftOffset() - mainLayout.getScrollX();
	}

	@Override
	public int getTopOffset() {
		return super.getTopOffset() - mainLayout.getScrollY();
	}

	public void layoutHorizontal() {

		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width takes the longer display side here and the shorter side in layoutVertical,
		// whatever the display reports; zoom and scroll reset to 1 and 0.
		width = Math.max(display.getWidth(), display.getHeight());
		height = Math.min(display.getWidth(), display.getHeight());
		mainLayout.scrollTo(0, 0);
		scale(1d);
		postInvalidate();
	}

	public void layoutVertical() {

		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = Math.min(display.getWidth(), display.getHeight());
		height = Math.max(display.getWidth(), display.getHeight());
		mainLayout.scrollTo(0, 0);
		scale(1d);
		postInvalidate();
	}

	@Override
	public void scale(double scale) {
		// mainLayout is null only after clean(), because the constructor rejects null; in that
		// case the base scaling is used.
		if (mainLayout == null) {
			super.scale(scale);
		} else {
			this.zoom = (float) scale;
			log("------------scaling taskView start " + getNode().getChildren().size() + "   parent layout " + mainLayout);

			fullHeight = height;
			fullWidth = width;

			canvasHeight = height * scale;
			canvasWidth = width * scale;

			double backgroundHeight = getNode().getH();
			double backgroundWidth = getNode().getW();

			double newWidth = canvasWidth;
			double newHeight = canvasHeight;

			// Fit the background into the canvas keeping its aspect ratio, centred on the free axis
			double d, x = 0, y = 0;
			double bgAspect = backgroundWidth / backgroundHeight, cvAspect = canvasWidth / canvasHeight;
			// Example: a 1600x1000 background on a 1280x720 canvas has aspect 1.6 < 1.78, so d =
			// 0.72, width is 1152, and x = 64 centres it horizontally.
			if (bgAspect > cvAspect) {
				d = canvasWidth / backgroundWidth;
				newHeight = d * backgroundHeight;
				y = (canvasHeight - newHeight) / 2;
			} else {
				d = canvasHeight / backgroundHeight;
				newWidth = d * backgroundWidth;
				x = (canvasWidth - newWidth) / 2;
			}

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) newWidth, (int) newHeight);
			rl.leftMargin = (int) x;
			rl.topMargin = (int) y;
			setLayoutParams(rl);

			for (Node vn : getNode().getChildren()) {
				if (vn instanceof VisualNode) {
					// Children are scaled by d, the pixels per background unit, rather than by
					// zoom, so their positions follow the fitted background.
					vn.getView().scale(d);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Pinch and pan run only when the base view did not consume the event; returning true
		// keeps the rest of the gesture coming to this view.
		if (!super.onTouchEvent(event)) {
			scaleDetector.onTouchEvent(event);
			// Panning is suspended while a pinch is in progress.
			if (!scaleDetector.isInProgress()) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					currentX = (int) event.getRawX();
					currentY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					int rawX = (int) event.getRawX();
					int rawY = (int) event.getRawY();

					// Delta is old minus new, so the content moves with the finger.
					double deltaX = currentX - rawX;
					double newScrollX = mainLayout.getScrollX() + deltaX;
					// Trims the delta so scroll stops at 0 and at the maximum (canvas minus full).
					// With max 1000, scroll 950 and delta 100, the new scroll of 1050 is 50 too
					// far, so only 50 is scrolled.
					if (newScrollX < 0) {
						deltaX -= newScrollX;
					}
					newScrollX += fullWidth - canvasWidth;
					if (newScrollX > 0) {
						deltaX -= newScrollX;
					}

					double deltaY = currentY - rawY;
					double newScrollY = mainLayout.getScrollY() + deltaY;
					if (newScrollY < 0) {
						deltaY -= newScrollY;
					}

					newScrollY += fullHeight - canvasHeight;
					if (newScrollY > 0) {
						deltaY -= newScrollY;
					}

					mainLayout.scrollBy((int) deltaX, (int) deltaY);

					// Stored even when clamped, so pushing past an edge does not build up extra
					// scroll.
					currentX = rawX;
					currentY = rawY;
					dragView.invalidate();
					this.invalidate();
					break;

				case MotionEvent.ACTION_UP:
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

}
