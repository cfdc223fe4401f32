/*
 * Shows a book as a two-page spread of page bitmaps that the user can pan, pinch or button-zoom,
 * fling, and swipe past an edge to turn to the previous or next spread, with tappable interaction
 * frames drawn over each page. init must run first: it loads the book content, sizes the spread
 * from the first page bitmap, wires the gesture detectors and starts a background loader thread.
 * Bitmaps flow through a shared cache: getBitmap records a missing page as a null entry in
 * loadedBitmaps, the loader thread decodes each null entry and posts cacheBitmap to the UI thread,
 * and cacheBitmap stores it and evicts the least recently used pages. onDraw clamps the position,
 * draws the current spread, the neighbouring spread while swiping, and the frames; onTouch commits
 * swipes and reports a frame click when the finger lifts inside the frame it went down on.
 */
package pl.evrelia.mbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.view.Utils;

public class BookView extends View implements View.OnTouchListener, ZoomButtonsController.OnZoomListener {
	/**
	 * Static so the current page survives a new view instance; -1000 means unset, and init
	 * replaces it with the book's first page.
	 */
	public static int pageNumber = -1000;
	/**
	 * Interaction areas of the spread's left and right pages, reloaded whenever pageNumber
	 * changes; onDown and onDraw iterate them without a null check.
	 */
	private List<PageActivity> leftPageActivities = null;
	private List<PageActivity> rightPageActivities = null;

	private Paint paint;
	private Paint framePaint;
	private Paint linePaint;

	Handler handler = new Handler();
	private int height;
	private int width;
	/**
	 * Starting zoom, deliberately small so the first draw's fit rule, which only ever raises zoom,
	 * always takes effect.
	 */
	private double defaultZoom = 0.1f;
	private double maxZoom = Constants.MAX_ZOOM;
	private double minZoom = Constants.MIN_ZOOM;
	private float zoom = (float) defaultZoom;
	/**
	 * Screen position of the spread's top-left corner; it is zero or negative once the spread is
	 * wider than the view, and onDraw clamps it on every frame.
	 */
	private float imageXPos = 0;
	private float imageYPos = 0;
	/**
	 * Horizontal drag applied on top of imageXPos once a swipe has begun; positive means dragged
	 * right towards the previous spread.
	 */
	private float swipeOffset = 0;
	/**
	 * Drag accumulated at a pan limit before it counts as a swipe; the view keeps panning until
	 * its size exceeds Constants.SWIPE_MARGIN.
	 */
	private float potentialSwipeOffset = 0;
	float oldStickyNoteX;
	float oldStickyNoteY;
	private boolean swiping = false;
	private boolean showInteractions = true;
	/**
	 * Scale from interaction-frame coordinates to bitmap pixels, set in init as page bitmap width
	 * divided by the book content width.
	 */
	private float interactionsFactor = 1.0f;
	private BookContent bookContent = null;

	private static final long CACHE_REFRESH_INTERVAL = 500;
	/**
	 * Page number to bitmap, in insertion order; a null value marks a page that has been requested
	 * but not yet loaded, which is what the loader thread looks for.
	 */
	private Map<Integer, Bitmap> loadedBitmaps = Collections
			.synchronizedMap(new LinkedHashMap<Integer, Bitmap>());
	/**
	 * Loaded page numbers in use order, least recent first; cacheBitmap evicts from the head once
	 * the list exceeds Constants.BITMAP_CACHE_CAPACITY.
	 */
	private List<Integer> bitmapCache = Collections
			.synchronizedList(new LinkedList<Integer>());

	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	private BookFlingAnimation flingAnimation = null;

	/**
	 * Index of the touched frame within selectedItem's frame list; it is reset to 0 whenever a
	 * gesture clears the selection.
	 */
	private int selectedFrameIndex = 0;
	private PageActivity selectedItem = null;
	/**
	 * Whether the selected frame belongs to the right page, which shifts its hit box by half the
	 * spread width on release.
	 */
	private boolean selectedRightItem = false;

	private PageActivityClickListener clickListener = null;

	/**
	 * False until the preferred default fit has been applied to zoom; clearing it makes the next
	 * draw or jump refit.
	 */
	private boolean zoomInitialized = false;

	private Context context = null;

	private ProgressDialog progressDialog;

	private ZoomButtonsController zoomController = null;

	private Thread thread;

	private int binBitmapX = 10;
	private int binBitmapY = 10;
	private int binBitmapW = 100;
	private int binBitmapH = 100;
	private float binBitmapScale = 1.0f;

	/**
	 * Checked by the loader thread before each load; savePageImage turns it off while it composes
	 * a capture.
	 */
	private boolean bitmapCachingEnabled;

	public BookView(Context context) {
		super(context);
	}

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before the view draws or takes touches, since onDraw, onTouch and the detectors all
	 * use bookContent, the activity lists and the paints it creates.
	 */
	public void init(final Context context) {
		this.context = context;

		setBackgroundColor(SplashActivity.getBackgroundColor());

		// Small screens cap zoom at 3.0; big screens use the shared constant.
		maxZoom = Constants.BIG_SCREEN ? Constants.MAX_ZOOM : 3.0;
		minZoom = Constants.MIN_ZOOM;

		bookContent = Tools.getBookContent(context);
		// Only the first init in the process picks the start page; later instances keep the static
		// page number.
		if (pageNumber == -1000) {
			pageNumber = bookContent.getMinPageNumber();
			Utils.log("BookView: init: pageNumber:-1000, " + pageNumber);
		}

		Utils.log("BookView: init: maxZoom:" + maxZoom + " minZoom:" + minZoom
				+ " pageNumber:" + pageNumber);

		Bitmap bitmap = loadBitmap(pageNumber);
		// If the current page fails to load, the next page's bitmap supplies the dimensions
		// instead.
		Bitmap sizeSource = (bitmap != null) ? bitmap
				: loadBitmap(pageNumber + 1);

		Utils.log("BookView: init: bitmap:" + bitmap);

		if (sizeSource != null) {
			// The spread is taken to be two pages of equal size, so its width is twice one page;
			// e.g. a 1000 by 1400 page gives 2000 by 1400 and a factor of about 1.43.
			Constants.IMAGE_WIDTH = sizeSource.getWidth() * 2;
			Constants.IMAGE_HEIGHT = sizeSource.getHeight();
			Constants.IMAGE_FACTOR = Constants.IMAGE_WIDTH
					/ (double) Constants.IMAGE_HEIGHT;

			interactionsFactor = sizeSource.getWidth()
					/ (float) bookContent.getWidth();

			Utils.log("BookView: init: Constants.IMAGE_WIDTH:"
					+ Constants.IMAGE_WIDTH + " Constants.IMAGE_HEIGHT:"
					+ Constants.IMAGE_HEIGHT + " Constants.IMAGE_FACTOR:"
					+ Constants.IMAGE_FACTOR + "  interactionsFactor:"
					+ interactionsFactor);
		}

		// A 1x1 transparent placeholder keeps the current page counted as loaded so the loader
		// does not retry it at once.
		if (bitmap == null) {
			int[] colors = { Color.TRANSPARENT };
			bitmap = Bitmap.createBitmap(colors, 1, 1, Bitmap.Config.ARGB_8888);
		}
		// Both cache structures change together under the view lock, the same lock getBitmap,
		// cacheBitmap and clean use.
		synchronized (this) {
			loadedBitmaps.put(pageNumber, bitmap);
			bitmapCache.add(pageNumber);
		}

		preloadBitmaps();

		leftPageActivities = Tools.getActivities(context,
				getInteractionsFileName(pageNumber));
		rightPageActivities = Tools.getActivities(context,
				getInteractionsFileName(pageNumber + 1));

		zoomInitialized = false;

		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {

					public void onScaleEnd(ScaleGestureDetector detector) {
					}

					// A pinch cancels any frame selection so releasing it does not trigger a
					// click.
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						selectedItem = null;
						selectedFrameIndex = 0;
						return true;
					}

					public boolean onScale(ScaleGestureDetector detector) {
						selectedItem = null;
						selectedFrameIndex = 0;

						// Keeps the image point under the pinch focus fixed: the origin's offset
						// from the focus is scaled by the same factor. E.g. imageXPos -100 with
						// focus 300 gives offset -400; at factor 2 it becomes -800, so imageXPos
						// is -500.
						float oldImageOriginOnFocusX = imageXPos
								- detector.getFocusX();
						float oldImageOriginOnFocusY = imageYPos
								- detector.getFocusY();

						float scaleFactor = detector.getScaleFactor();
						float prevZoom = zoom;
						zoom *= scaleFactor;
						// Only the upper bound is clamped here, and the factor is recomputed so
						// the focus anchoring matches the clamped zoom.
						if (zoom > maxZoom) {
							zoom = (float) maxZoom;
							scaleFactor = (float) (maxZoom / prevZoom);
						}

						Utils.log("zoom: " + zoom);

						float newImageOriginOnFocusX = oldImageOriginOnFocusX
								* scaleFactor;
						float newImageOriginOnFocusY = oldImageOriginOnFocusY
								* scaleFactor;

						imageXPos = detector.getFocusX()
								+ newImageOriginOnFocusX;
						imageYPos = detector.getFocusY()
								+ newImageOriginOnFocusY;

						updateZoomControls();

						invalidate();
						return true;
					}
				});

		gestureDetector = new GestureDetector(context,
				new GestureDetector.OnGestureListener() {

					public boolean onSingleTapUp(MotionEvent e) {
						Utils.log("GestureDetector onSingleTapUp");
						return false;
					}

					public void onShowPress(MotionEvent e) {
					}

					public boolean onScroll(android.view.MotionEvent e1,
							android.view.MotionEvent e2, float distanceX,
							float distanceY) {
						selectedItem = null;
						selectedFrameIndex = 0;

						// A swipe can start only at a pan limit: at the left edge (imageXPos at or
						// above 0) while dragging right, or at the right edge while dragging left;
						// once swiping, all horizontal motion goes to swipeOffset.
						if (swiping
								|| ((imageXPos >= 0 && distanceX < 0) || (imageXPos <= -(Constants.IMAGE_WIDTH
										* zoom - width) && distanceX > 0))) {
							if (!swiping) {
								potentialSwipeOffset -= distanceX;
								// Until the accumulated drag passes the margin the view still pans
								// normally, so small drags at the edge do not start a page turn.
								if (Math.abs(potentialSwipeOffset) > Constants.SWIPE_MARGIN) {
									swiping = true;
									swipeOffset = potentialSwipeOffset;
								} else {
									imageXPos -= distanceX;
									imageYPos -= distanceY;
								}
							} else {
								swipeOffset -= distanceX;
							}

						} else {
							imageXPos -= distanceX;
							imageYPos -= distanceY;
						}

						invalidate();

						return true;
					}

					public void onLongPress(MotionEvent e) {
					}

					public boolean onFling(android.view.MotionEvent e1,
							android.view.MotionEvent e2, float velocityX,
							float velocityY) {
						Utils.log("GestureDetector onFling("
								+ Float.toString(velocityX) + ","
								+ Float.toString(velocityY) + ")");

						selectedItem = null;
						selectedFrameIndex = 0;

						// One animation object is reused; reset rewinds it before new start and
						// end positions are set.
						if (flingAnimation == null) {
							flingAnimation = new BookFlingAnimation();
						} else {
							flingAnimation.reset();
						}
						// The target is half the fling velocity past the start, so over 500 ms a
						// 2000 px/s fling moves 1000 px, slowing down under the decelerating
						// interpolator.
						flingAnimation.setup(imageXPos, imageYPos, imageXPos
								+ velocityX / 2, imageYPos + velocityY / 2);
						flingAnimation.setDuration(500);
						flingAnimation.setInterpolator(new DecelerateInterpolator());
						startAnimation(flingAnimation);

						return true;
					}

					public boolean onDown(MotionEvent e) {
						// Clearing the animation stops a running fling at its current position as
						// soon as the finger touches down.
						setAnimation(null);

						PageActivity newSelectedItem = null;
						int newSelectedFrameIndex = 0;
						for (PageActivity activity : leftPageActivities) {
							List<PageFrame> frameList = activity.getFrameList();
							if (frameList != null) {
								for (int i = 0; i < frameList.size(); i++) {
									PageFrame frame = frameList.get(i);
									if (frame != null) {
										float x = e.getX();
										float y = e.getY();
										// Frame rectangles map to screen as frame coordinate times
										// zoom times interactionsFactor plus the spread origin and
										// swipe offset; the test is left and top inclusive, right
										// and bottom exclusive.
										float left = frame.getX() * zoom
												* interactionsFactor + imageXPos
												+ swipeOffset;
										float right = left + frame.getWidth()
												* zoom * interactionsFactor;
										float top = frame.getY() * zoom
												* interactionsFactor + imageYPos;
										float bottom = top + frame.getHeight()
												* zoom * interactionsFactor;
										if (x >= left && x < right && y >= top
												&& y < bottom) {
											newSelectedItem = activity;
											newSelectedFrameIndex = i;
											selectedRightItem = false;
											// This break ends only the inner frame loop, so a
											// later activity, or any right-page activity, that
											// also contains the point replaces this match.
											break;
										}
									}
								}
							}
						}
						for (PageActivity activity : rightPageActivities) {
							List<PageFrame> frameList = activity.getFrameList();
							if (frameList != null) {
								for (int i = 0; i < frameList.size(); i++) {
									PageFrame frame = frameList.get(i);
									if (frame != null) {
										float x = e.getX();
										float y = e.getY();
										// Right-page frames are offset by half the scaled spread
										// width, where the right page starts.
										float left = frame.getX() * zoom
												* interactionsFactor + imageXPos
												+ swipeOffset + Constants.IMAGE_WIDTH
												* zoom / 2.0f;
										float right = left + frame.getWidth()
												* zoom * interactionsFactor;
										float top = frame.getY() * zoom
												* interactionsFactor + imageYPos;
										float bottom = top + frame.getHeight()
												* zoom * interactionsFactor;
										if (x >= left && x < right && y >= top
												&& y < bottom) {
											newSelectedItem = activity;
											newSelectedFrameIndex = i;
											selectedRightItem = true;
											break;
										}
									}
								}
							}
						}
						selectedItem = newSelectedItem;
						selectedFrameIndex = newSelectedFrameIndex;

						// A touch that misses every frame shows the zoom buttons, when they are
						// enabled in preferences and the view is enabled.
						if ((selectedItem == null) && (zoomController != null)
								&& isEnabled()) {
							zoomController.setVisible(true);
							updateZoomControls();
						}

						invalidate();

						return true;
					}
				});

		this.setOnTouchListener(this);

		paint = new Paint();
		paint.setFilterBitmap(true);

		paint.setAntiAlias(true);

		framePaint = new Paint();
		framePaint.setColor(0xFFE1E1E1);
		framePaint.setAntiAlias(true);
		framePaint.setStrokeWidth(3);
		framePaint.setStyle(Paint.Style.STROKE);

		linePaint = new Paint();
		linePaint.setColor(0xFFE1E1E1);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(3);

		// Creates the zoom buttons before the loader starts; the controller stays null when the
		// preference turns them off.
		setupZoomControls();

		// Background loader: fills the entries of loadedBitmaps that are still null
		thread = new Thread(new Runnable() {

			// Returns the first page key still waiting for a bitmap, or -1 when none is pending.
			// The scan takes the view lock, as every change to the cache does.
			private int getNextEmptyKey() {
				int result = -1;
				synchronized (BookView.this) {
					for (Integer key : loadedBitmaps.keySet()) {
						Bitmap val = loadedBitmaps.get(key);
						if (val == null) {
							result = key;
							break;
						}
					}
				}
				return result;
			}

			// Polls every CACHE_REFRESH_INTERVAL ms and loads at most one requested page per pass;
			// an interrupt, as finalize sends, ends the loop at the next sleep.
			public void run() {
				while (true) {
					if (isBitmapCachingEnabled()) {
						final Integer number = getNextEmptyKey();
						if (number >= 0) {
							// Decodes on this worker thread; a failed load is replaced by a 1x1
							// transparent bitmap so the null entry does not stay pending and get
							// retried each pass.
							Bitmap pom = loadBitmap(number);
							if (pom == null) {
								int[] colors = { Color.TRANSPARENT };
								pom = Bitmap.createBitmap(colors, 1, 1,
										Bitmap.Config.ARGB_8888);
							}
							pom.prepareToDraw();
							final Bitmap bmp = pom;
							// The map update is posted so cacheBitmap, with its eviction and
							// invalidate, runs on the UI thread.
							post(new Runnable() {
								public void run() {
									cacheBitmap(number, bmp);
								}
							});
						}
					}
					try {
						Thread.sleep(CACHE_REFRESH_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.d(this.toString(),
								String.format("Thread: %s finished",
										this.toString()));
						break;
					}
				}
			};
		});

		setBitmapCachingEnabled(true);
		thread.start();
	}

	/**
	 * Takes effect on the loader's next pass; a load already under way still finishes and is
	 * cached.
	 */
	public void setBitmapCachingEnabled(boolean bitmapCachingEnabled) {
		Utils.log("setBitmapCachingEnabled: " + bitmapCachingEnabled);
		this.bitmapCachingEnabled = bitmapCachingEnabled;
	}

	public boolean isBitmapCachingEnabled() {
		return bitmapCachingEnabled;
	}

	/**
	 * Reads the showZoomControlsPref preference, defaulting to shown, and clears zoomInitialized
	 * so the next draw refits zoom.
	 */
	public void setupZoomControls() {
		if (PreferenceManager.getDefaultSharedPreferences(getContext())
				.getBoolean("showZoomControlsPref", true)) {
			zoomController = new ZoomButtonsController(this);
			zoomController.setOnZoomListener(this);
			zoomController.setZoomSpeed(50);

			updateZoomControls();
		} else {
			zoomController = null;
		}

		zoomInitialized = false;

		invalidate();
	}

	/**
	 * Restores the starting zoom and offsets; with zoomInitialized cleared, the next draw applies
	 * the preferred default fit again.
	 */
	public void resetToDefaultView(int width) {
		zoom = (float) defaultZoom;
		imageXPos = 0;
		imageYPos = 0;
		swipeOffset = 0;
		potentialSwipeOffset = 0;

		zoomInitialized = false;

		Utils.log("BookView: resetToDefaultView: width:" + width);

		invalidate();
	}

	/**
	 * Selects the spread that holds page, reloads its interactions and scrolls so that page is
	 * visible. It clears any running animation and posts preloading of the neighbouring pages.
	 */
	public void jumpToPage(int page) {
		Utils.log("jumpToPage A " + page);

		// Fits zoom here as onDraw does, so the imageXPos computed below uses the final zoom
		// rather than the small starting value.
		if (!zoomInitialized) {

			Display display = ((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = Math.min(display.getWidth(), display.getHeight());
				height = Math.max(display.getWidth(), display.getHeight());
			} else {
				width = Math.max(display.getWidth(), display.getHeight());
				height = Math.min(display.getWidth(), display.getHeight());
			}

			if (width > height) {
				if (!zoomInitialized) {
					String defaultView = PreferenceManager
							.getDefaultSharedPreferences(getContext())
							.getString("defaultViewLandscape", "2");
					// Default views: "1" fits one page to the screen width (zoom = 2 * width /
					// IMAGE_WIDTH), "2" fits the whole spread to the width, anything else fits the
					// height; zoom is only raised, never lowered. E.g. width 1280 with IMAGE_WIDTH
					// 2000 under "2" gives 0.64.
					if (defaultView.equals("1")) {
						if (Constants.IMAGE_WIDTH * zoom < width * 2) {
							zoom = (float) (width * 2) / Constants.IMAGE_WIDTH;
							updateZoomControls();
						}
					} else if (defaultView.equals("2")) {
						if (Constants.IMAGE_WIDTH * zoom < width) {
							zoom = (float) width / Constants.IMAGE_WIDTH;
							updateZoomControls();
						}
					} else {
						if (Constants.IMAGE_HEIGHT * zoom < height) {
							zoom = (float) height / Constants.IMAGE_HEIGHT;
							updateZoomControls();
						}
					}

					zoomInitialized = true;
				} else {
					double factor = width / (double) height;

					if (factor >= Constants.IMAGE_FACTOR) {
						if (Constants.IMAGE_HEIGHT * zoom < height) {
							zoom = (float) height / Constants.IMAGE_HEIGHT;
							minZoom = zoom;
							updateZoomControls();
						}
					} else {
						if (Constants.IMAGE_WIDTH * zoom < width) {
							zoom = (float) width / Constants.IMAGE_WIDTH;
							minZoom = zoom;
							updateZoomControls();
						}
					}
				}
			} else {
				if (!zoomInitialized) {
					String defaultView = PreferenceManager
							.getDefaultSharedPreferences(getContext())
							.getString("defaultViewPortrait", "1");
					if (defaultView.equals("1")) {
						if (Constants.IMAGE_WIDTH * zoom < width * 2) {
							zoom = (float) (width * 2) / Constants.IMAGE_WIDTH;
							updateZoomControls();
						}
					} else if (defaultView.equals("2")) {
						if (Constants.IMAGE_WIDTH * zoom < width) {
							zoom = (float) width / Constants.IMAGE_WIDTH;
							updateZoomControls();
						}
					} else {
						if (Constants.IMAGE_HEIGHT * zoom < height) {
							zoom = (float) height / Constants.IMAGE_HEIGHT;
							updateZoomControls();
						}
					}
					zoomInitialized = true;
				}
			}

		}

		// firstSpreadHack inverts which parity starts a spread.
		boolean firstSpreadHack = bookContent.isFirstSpreadHack();
		boolean firstPageIsEven = (bookContent.getMinPageNumber() % 2 == 0) ? true
				: false;
		if (firstSpreadHack)
			firstPageIsEven = !firstPageIsEven;

		// Rounds page down to the spread's left page. With an even first page and no hack, page 5
		// gives 5 - 1 = 4; with an odd first page, page 4 gives 4 - 1 = 3 and page 5 stays 5.
		if (firstSpreadHack) {
			if (firstPageIsEven)
				pageNumber = page - (1 - page % 2);
			else
				pageNumber = page - page % 2;
		} else {
			if (firstPageIsEven)
				pageNumber = page - page % 2;
			else
				pageNumber = page - (1 - page % 2);
		}

		// Out-of-range results fall back to the first page, including those past the end.
		if (pageNumber > bookContent.getMaxPageNumber())
			pageNumber = bookContent.getMinPageNumber();
		else if (pageNumber < bookContent.getMinPageNumber())
			pageNumber = bookContent.getMinPageNumber();

		Utils.log("jumpToPage AA " + bookContent.getMaxPageNumber() + "   "
				+ bookContent.getMinPageNumber());

		Utils.log("jumpToPage B " + pageNumber);

		clearAnimation();

		{
			// Recomputes the left and right page of the spread from the already rounded
			// pageNumber, with the same parity rule, to load their interaction files.
			int left = 0;
			int right = 0;
			if (firstSpreadHack) {
				if (firstPageIsEven) {
					left = pageNumber - (1 - pageNumber % 2);
					right = pageNumber - (1 - pageNumber % 2) + 1;
				} else {
					left = pageNumber - pageNumber % 2;
					right = pageNumber - pageNumber % 2 + 1;
				}
			} else {
				if (firstPageIsEven) {
					left = pageNumber - pageNumber % 2;
					right = pageNumber - pageNumber % 2 + 1;
				} else {
					left = pageNumber - (1 - pageNumber % 2);
					right = pageNumber - (1 - pageNumber % 2) + 1;
				}
			}

			Utils.log("jumpToPage BB " + left + "   " + right);

			leftPageActivities = Tools.getActivities(getContext(),
					getInteractionsFileName(left));
			rightPageActivities = Tools.getActivities(getContext(),
					getInteractionsFileName(right));

			Utils.log("jumpToPage C " + leftPageActivities + "   "
					+ rightPageActivities);

			Utils.log("jumpToPage D " + left + "   " + right);
		}

		// When page is the spread's right page, the view scrolls to the spread's right edge;
		// otherwise it shows the left edge at 0.
		if (firstSpreadHack) {
			if (firstPageIsEven)
				imageXPos = (page % 2 == 0) ? -(Constants.IMAGE_WIDTH * zoom - width)
						: 0;
			else
				imageXPos = ((1 - page % 2) == 0) ? -(Constants.IMAGE_WIDTH
						* zoom - width) : 0;
		} else {
			if (firstPageIsEven)
				imageXPos = ((1 - page % 2) == 0) ? -(Constants.IMAGE_WIDTH
						* zoom - width) : 0;
			else
				imageXPos = (page % 2 == 0) ? -(Constants.IMAGE_WIDTH * zoom - width)
						: 0;
		}

		Utils.log("jumpToPage E " + imageXPos);

		// Preloading is posted so it runs after this call, on the UI thread.
		post(new Runnable() {
			public void run() {
				preloadBitmaps();
			}
		});

		Utils.log("jumpToPage invalidate");

		invalidate();
	}

	/**
	 * Recycles all cached bitmaps, dismisses a pending dialog and stops the loader thread; any
	 * exception is only printed.
	 */
	public void finalize() {
		try {
			clean(new Vector<Bitmap>());
			closeDialogs();
			thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the view, so a draw cannot overlap clean or cacheBitmap recycling or
	 * replacing the bitmaps it draws.
	 */
	protected synchronized void onDraw(Canvas canvas) {
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = Math.min(display.getWidth(), display.getHeight());
			height = Math.max(display.getWidth(), display.getHeight());
		} else {
			width = Math.max(display.getWidth(), display.getHeight());
			height = Math.min(display.getWidth(), display.getHeight());

		}

		Utils.log("BookView: onDraw: zoomInitialized:" + zoomInitialized
				+ " wi:" + width + " he:" + height);

		// Landscape once initialised: if the screen is relatively wider than the spread, height
		// becomes the minimum fit, otherwise width; minZoom is raised to the fitted value so
		// zooming out cannot go below it.
		if (width > height) {
			if (!zoomInitialized) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getContext());
				String defaultView = prefs.getString("defaultViewLandscape", "2");

				if (defaultView.equals("1")) {
					if (Constants.IMAGE_WIDTH * zoom < width * 2) {
						zoom = (float) (width * 2) / Constants.IMAGE_WIDTH;
						updateZoomControls();
					}
				} else if (defaultView.equals("2")) {
					if (Constants.IMAGE_WIDTH * zoom < width) {
						zoom = (float) width / Constants.IMAGE_WIDTH;
						updateZoomControls();
					}
				} else {
					if (Constants.IMAGE_HEIGHT * zoom < height) {
						zoom = (float) height / Constants.IMAGE_HEIGHT;
						updateZoomControls();
					}
				}

				zoomInitialized = true;
			} else {
				double factor = width / (double) height;

				if (factor >= Constants.IMAGE_FACTOR) {
					if (Constants.IMAGE_HEIGHT * zoom < height) {
						zoom = (float) height / Constants.IMAGE_HEIGHT;
						minZoom = zoom;
						updateZoomControls();
					}
				} else {
					if (Constants.IMAGE_WIDTH * zoom < width) {
						zoom = (float) width / Constants.IMAGE_WIDTH;
						minZoom = zoom;
						updateZoomControls();
					}
				}

			}
		} else {
			if (!zoomInitialized) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getContext());
				String defaultView = prefs.getString("defaultViewPortrait", "1");

				if (defaultView.equals("1")) {
					if (Constants.IMAGE_WIDTH * zoom < width * 2) {
						zoom = (float) (width * 2) / Constants.IMAGE_WIDTH;
						updateZoomControls();
					}
				} else if (defaultView.equals("2")) {
					if (Constants.IMAGE_WIDTH * zoom < width) {
						zoom = (float) width / Constants.IMAGE_WIDTH;
						updateZoomControls();
					}
				} else {
					if (Constants.IMAGE_HEIGHT * zoom < height) {
						zoom = (float) height / Constants.IMAGE_HEIGHT;
						updateZoomControls();
					}
				}

				zoomInitialized = true;
			} else {
				// Portrait once initialised: the spread width must at least fill the screen width,
				// which also becomes the new minZoom.
				if (Constants.IMAGE_WIDTH * zoom < width) {
					zoom = (float) width / Constants.IMAGE_WIDTH;
					minZoom = zoom;
					updateZoomControls();
				}
			}
		}
		// A spread narrower than the view is centred, e.g. 1000 px wide in 1280 gives imageXPos
		// 140; a wider one is clamped between -(spreadWidth - width) and 0, so neither edge pulls
		// inside the view.
		if (Constants.IMAGE_WIDTH * zoom < width) {
			imageXPos = -(Constants.IMAGE_WIDTH * zoom - width) / 2.0f;
		} else if (imageXPos > 0) {
			imageXPos = 0;
		} else if (imageXPos < -(Constants.IMAGE_WIDTH * zoom - width)) {
			imageXPos = -(Constants.IMAGE_WIDTH * zoom - width);
		}
		if (Constants.IMAGE_HEIGHT * zoom < height) {
			imageYPos = -(Constants.IMAGE_HEIGHT * zoom - height) / 2.0f;
		} else if (imageYPos > 0) {
			imageYPos = 0;
		} else if (imageYPos < -(Constants.IMAGE_HEIGHT * zoom - height)) {
			imageYPos = -(Constants.IMAGE_HEIGHT * zoom - height);
		}

		RectF rect = new RectF();

		// getBitmap also requests any missing page, so a null result here schedules a load and the
		// page appears on a later draw.
		Bitmap primaryBitmapL = getBitmap(pageNumber);
		if (primaryBitmapL != null) {
			Utils.log(this.toString() + "PrimaryBitmapL: "
					+ primaryBitmapL.getWidth() + ", "
					+ primaryBitmapL.getHeight());

			float bitmapWidth = primaryBitmapL.getWidth() * zoom;
			float bitmapHeight = primaryBitmapL.getHeight() * zoom;

			rect.left = imageXPos + swipeOffset;
			rect.right = rect.left + bitmapWidth;
			rect.top = imageYPos;
			rect.bottom = rect.top + bitmapHeight;
			canvas.drawBitmap(primaryBitmapL, null, rect, paint);

		} else {
			Log.w(this.toString(), "PrimaryBitmapL is NULL!");
		}

		Bitmap primaryBitmapR = getBitmap(pageNumber + 1);
		if (primaryBitmapR != null) {
			Utils.log(this.toString() + "PrimaryBitmapR: "
					+ primaryBitmapR.getWidth() + ", "
					+ primaryBitmapR.getHeight());

			float bitmapWidth = primaryBitmapR.getWidth() * zoom;
			float bitmapHeight = primaryBitmapR.getHeight() * zoom;

			// The right page is placed one left-page width past the left page's origin, using the
			// right bitmap's own width.
			rect.left = imageXPos + swipeOffset + bitmapWidth;
			rect.right = rect.left + bitmapWidth;
			rect.top = imageYPos;
			rect.bottom = rect.top + bitmapHeight;
			canvas.drawBitmap(primaryBitmapR, null, rect, paint);

		} else {
			Log.w(this.toString(), "PrimaryBitmapR is NULL!");
		}

		boolean drawSecondaryPage = false;
		int secondPageNumber = bookContent.getMinPageNumber();
		float secondaryPageXPos = 0.0f;
		float secondaryPageOffset = 0.0f;
		float linePos = 0.0f;

		// While swiping right from the left edge, the previous spread is drawn one screen width to
		// the left, aligned so its right edge meets the view's right edge.
		if (swipeOffset > 0 && imageXPos >= 0) {
			linePos = swipeOffset;
			drawSecondaryPage = true;
			secondPageNumber = pageNumber - 2;
			if (secondPageNumber < bookContent.getMinPageNumber()) {
				int length = bookContent.getMaxPageNumber()
						- bookContent.getMinPageNumber();
				// Wrapping back from the first spread lands on the last spread start; e.g. min 1
				// and max 10 gives length 9, so 10 - 1 = 9 and the spread 9, 10.
				secondPageNumber = bookContent.getMaxPageNumber() - length % 2;
			}
			secondaryPageOffset = -width;
			secondaryPageXPos = -(Constants.IMAGE_WIDTH * zoom - width);
		} else if (swipeOffset < 0
				&& imageXPos <= -(Constants.IMAGE_WIDTH * zoom - width)) {
			// While swiping left from the right edge, the next spread, wrapping to the first page
			// past the end, is drawn one screen width to the right, with its left edge at the
			// line.
			linePos = swipeOffset + width;
			drawSecondaryPage = true;
			secondPageNumber = pageNumber + 2;
			if (secondPageNumber > bookContent.getMaxPageNumber()) {
				secondPageNumber = bookContent.getMinPageNumber();
			}
			secondaryPageOffset = width;
			secondaryPageXPos = 0.0f;
		}

		// A divider line is drawn at the boundary between the current and the neighbouring spread.
		if (drawSecondaryPage) {
			Bitmap secondaryBitmapL = getBitmap(secondPageNumber);
			if (secondaryBitmapL != null) {
				Utils.log(this.toString() + "SecondaryBitmapL: "
						+ secondaryBitmapL.getWidth() + ", "
						+ secondaryBitmapL.getHeight());

				float bitmapWidth = secondaryBitmapL.getWidth() * zoom;
				float bitmapHeight = secondaryBitmapL.getHeight() * zoom;

				rect.left = swipeOffset + secondaryPageXPos + secondaryPageOffset;
				rect.right = rect.left + bitmapWidth;
				rect.top = imageYPos;
				rect.bottom = rect.top + bitmapHeight;
				canvas.drawBitmap(secondaryBitmapL, null, rect, paint);

			} else {
				Log.w(this.toString(), "SecondaryBitmapL is NULL!");
			}
			canvas.drawLine(linePos, 0, linePos, height, linePaint);

			Bitmap secondaryBitmapR = getBitmap(secondPageNumber + 1);
			if (secondaryBitmapR != null) {
				Utils.log(this.toString() + "SecondaryBitmapR: "
						+ secondaryBitmapR.getWidth() + ", "
						+ secondaryBitmapR.getHeight());

				float bitmapWidth = secondaryBitmapR.getWidth() * zoom;
				float bitmapHeight = secondaryBitmapR.getHeight() * zoom;

				rect.left = swipeOffset + secondaryPageXPos
						+ secondaryPageOffset + bitmapWidth;
				rect.right = rect.left + bitmapWidth;
				rect.top = imageYPos;
				rect.bottom = rect.top + bitmapHeight;
				canvas.drawBitmap(secondaryBitmapR, null, rect, paint);

			} else {
				Log.w(this.toString(), "SecondaryBitmapR is NULL!");
			}
			canvas.drawLine(linePos, 0, linePos, height, linePaint);
		}

		// Frames are drawn only when the left page bitmap is available, so they never float over
		// an empty page.
		if (showInteractions && (primaryBitmapL != null)) {
			// Draw interactions of the left page
			for (int i = 0; i < leftPageActivities.size(); i++) {
				PageActivity activity = leftPageActivities.get(i);
				List<PageFrame> frameList = activity.getFrameList();
				if (frameList != null) {
					for (int f = 0; f < frameList.size(); f++) {
						PageFrame frame = frameList.get(f);
						if (frame != null) {
							String type = activity.getType();
							Paint p = getPaint(type, frame.getColor());

							// The selected frame gets a copy of its paint with stroke width 6,
							// leaving the shared paint unchanged for the other frames.
							if ((selectedItem != null)
									&& (selectedFrameIndex == f)
									&& selectedItem.equals(activity)) {
								p = new Paint(p);
								p.setStrokeWidth(6);
							}

							float x = frame.getX() * zoom * interactionsFactor
									+ imageXPos + swipeOffset;
							float y = frame.getY() * zoom * interactionsFactor
									+ imageYPos;
							float w = frame.getWidth() * zoom
									* interactionsFactor;
							float h = frame.getHeight() * zoom
									* interactionsFactor;
							RectF rc = new RectF(x, y, x + w, y + h);
							canvas.drawRoundRect(rc, 4, 4, p);
						}
					}
				}
			}
			// Draw interactions of the right page
			for (int i = 0; i < rightPageActivities.size(); i++) {
				PageActivity activity = rightPageActivities.get(i);
				List<PageFrame> frameList = activity.getFrameList();
				if (frameList != null) {
					for (int f = 0; f < frameList.size(); f++) {
						PageFrame frame = frameList.get(f);
						if (frame != null) {
							String type = activity.getType();
							Paint p = getPaint(type, frame.getColor());

							if ((selectedItem != null)
									&& (selectedFrameIndex == f)
									&& selectedItem.equals(activity)) {
								p = new Paint(p);
								p.setStrokeWidth(6);
							}

							// Right-page frames add half the scaled spread width, matching the hit
							// test in onDown.
							float x = frame.getX() * zoom * interactionsFactor
									+ imageXPos + Constants.IMAGE_WIDTH * zoom
									/ 2.0f + swipeOffset;
							float y = frame.getY() * zoom * interactionsFactor
									+ imageYPos;
							float w = frame.getWidth() * zoom
									* interactionsFactor;
							float h = frame.getHeight() * zoom
									* interactionsFactor;
							RectF rc = new RectF(x, y, x + w, y + h);
							canvas.drawRoundRect(rc, 4, 4, p);
						}
					}
				}
			}
		}

	}

	/**
	 * Every type maps to the shared framePaint; the frame colour is written into it on each call,
	 * so the returned paint holds the colour of the latest frame drawn.
	 */
	private Paint getPaint(String type, int color) {
		Paint p;
		if (type.equals("_image")) p = framePaint; else
		if (type.equals("_link")) p = framePaint; else
		if (type.equals("_itask")) p = framePaint; else
		if (type.equals("_flash")) p = framePaint; else
		if (type.equals("_zoom")) p = framePaint; else
		if (type.equals("_movie")) p = framePaint; else
		if (type.equals("_audio")) p = framePaint; else
		if (type.equals("_game")) p = framePaint; else p = framePaint;
		if (p != null) p.setColor(color);
		return p;
	}

	/**
	 * Runs the pinch detector first and the gesture detector only when no pinch is in progress;
	 * the release is then handled here for swipe commits and frame clicks.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			handled = gestureDetector.onTouchEvent(event);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (swipeOffset != 0) {
				// A swipe commits past half the view width times Constants.SWIPE_FACTOR, half
				// computed in integer division; a shorter swipe snaps back when swipeOffset is
				// reset below.
				if (swipeOffset > getWidth() / 2 * Constants.SWIPE_FACTOR) {
					Utils.log(this.toString() + "SWIPE LEFT!");
					pageNumber -= 2;
					if (pageNumber < bookContent.getMinPageNumber()) {
						int length = bookContent.getMaxPageNumber()
								- bookContent.getMinPageNumber();
						pageNumber = bookContent.getMaxPageNumber()
								- length % 2;
					}
					clearAnimation();
					leftPageActivities = Tools.getActivities(getContext(),
							getInteractionsFileName(pageNumber));
					rightPageActivities = Tools.getActivities(getContext(),
							getInteractionsFileName(pageNumber + 1));
					// After going back, the view shows the previous spread's right edge, which is
					// where the swipe revealed it.
					imageXPos = -(Constants.IMAGE_WIDTH * zoom - width);
					post(new Runnable() {
						public void run() {
							preloadBitmaps();
						}
					});
				} else if (swipeOffset < -getWidth() / 2 * Constants.SWIPE_FACTOR) {
					Utils.log(this.toString() + "SWIPE RIGHT!");
					pageNumber += 2;
					if (pageNumber > bookContent.getMaxPageNumber()) {
						pageNumber = bookContent.getMinPageNumber();
					}
					clearAnimation();
					leftPageActivities = Tools.getActivities(getContext(),
							getInteractionsFileName(pageNumber));
					rightPageActivities = Tools.getActivities(getContext(),
							getInteractionsFileName(pageNumber + 1));
					// After going forward, the view starts at the next spread's left edge.
					imageXPos = 0;
					post(new Runnable() {
						public void run() {
							preloadBitmaps();
						}
					});
				}
				swipeOffset = 0;

				invalidate();
			}
			potentialSwipeOffset = 0;
			swiping = false;

			// A click fires only if the finger lifts inside the same frame it went down on; the
			// box is recomputed with the current zoom, position and page side.
			if (selectedItem != null) {
				List<PageFrame> frameList = selectedItem.getFrameList();
				if (frameList != null) {
					PageFrame frame = frameList.get(selectedFrameIndex);
					if (frame != null) {
						float x = event.getX();
						float y = event.getY();
						float left = frame.getX() * zoom * interactionsFactor
								+ imageXPos + swipeOffset;
						if (selectedRightItem)
							left += Constants.IMAGE_WIDTH * zoom / 2.0f;
						float right = left + frame.getWidth() * zoom
								* interactionsFactor;
						float top = frame.getY() * zoom * interactionsFactor
								+ imageYPos;
						float bottom = top + frame.getHeight() * zoom
								* interactionsFactor;
						if (x >= left && x < right && y >= top && y < bottom) {
							if (clickListener != null) {
								clickListener.OnPageActivityClicked(
										selectedItem, selectedFrameIndex);
							}
						}
					}
				}

				selectedItem = null;
				selectedFrameIndex = 0;

				invalidate();
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		}

		return handled;

	}

	/**
	 * Derives the image asset from the page path by swapping the .swf extension: page.swf becomes
	 * page.jpg on big screens and pages.jpg otherwise.
	 */
	private String getPageFileName(int pageNumber) {
		BookPage page = bookContent.getPage(pageNumber);
		String path = page.getPagePath();
		if (Constants.BIG_SCREEN) {
			path = path.replace(".swf", ".jpg");
		} else {
			path = path.replace(".swf", "s.jpg");
		}

		return path;
	}

	/**
	 * Returns null when bookContent has no page with that number.
	 */
	private String getInteractionsFileName(int pageNumber) {
		BookPage page = bookContent.getPage(pageNumber);
		if (page == null)
			return null;

		return page.getInteractionsPath();
	}

	/**
	 * On a hit, moves the page to the most recently used end of bitmapCache; on a miss, inserts a
	 * null entry that the loader thread will fill, and returns null.
	 */
	private synchronized Bitmap getBitmap(int pageNumber) {
		Bitmap result = null;
		Log.d(this.toString(), "getBitmap(" + pageNumber + ")");
		if (loadedBitmaps.containsKey(pageNumber)) {
			result = loadedBitmaps.get(pageNumber);
			if (result != null) {
				Integer num = pageNumber;
				bitmapCache.remove(num);
				bitmapCache.add(num);
			}
		} else {
			Log.d(this.toString(), "setting loadedBitmaps(" + pageNumber
					+ ", null)");
			loadedBitmaps.put(pageNumber, null);
		}
		return result;
	}

	/**
	 * Reads the page asset and decodes it; any exception is printed and yields null. It holds the
	 * view lock for the whole read and decode, so onDraw and the other synchronized methods wait
	 * until it finishes.
	 */
	private synchronized Bitmap loadBitmap(int pageNumber) {
		Log.d(this.toString(), "loadBitmap(" + pageNumber + ")");
		Bitmap bitmap = null;
		try {
			Log.d(this.toString(), "loadBitmap(" + pageNumber
					+ ") done, bitmap file name: " + getPageFileName(pageNumber));

			byte[] data = Utils.getAssetAsByteArray(context,
					getPageFileName(pageNumber));

			// Logging reads the first three and the last byte, so data shorter than three bytes
			// throws here and the method returns null.
			Log.d(this.toString(), "loadBitmap(" + pageNumber
					+ ") done, data length: " + data.length + " first bytes: "
					+ data[0] + " " + data[1] + " " + data[2] + " lastbyte: "
					+ data[data.length-1]);
			
			// Decodes with pl.evrelia.mbook.Utils, a different class from the imported task Utils
			// used for reading the asset.
			bitmap = pl.evrelia.mbook.Utils.decode565Bitmap(data);
			
			Log.d(this.toString(), "loadBitmap(" + pageNumber
					+ ") done, bitmap: " + bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Requests the current page and the pages one and two before and after it, wrapping at both
	 * ends, so turning a spread usually finds its bitmaps loaded.
	 */
	private void preloadBitmaps() {

		Utils.log("preloadBitmaps");

		// Wrapping uses the opposite end of the book; e.g. with pages 1 to 10 and pageNumber 1,
		// the previous page is 10 and the next is 2.
		int prevPageNumber = pageNumber - 1;
		if (prevPageNumber < bookContent.getMinPageNumber()) {
			prevPageNumber = bookContent.getMaxPageNumber();
		}
		int nextPageNumber = pageNumber + 1;
		if (nextPageNumber > bookContent.getMaxPageNumber()) {
			nextPageNumber = bookContent.getMinPageNumber();
		}

		getBitmap(pageNumber);
		getBitmap(nextPageNumber);
		getBitmap(prevPageNumber);

		prevPageNumber = pageNumber - 2;
		if (prevPageNumber < bookContent.getMinPageNumber()) {
			prevPageNumber = bookContent.getMaxPageNumber();
		}
		nextPageNumber = pageNumber + 2;
		if (nextPageNumber > bookContent.getMaxPageNumber()) {
			nextPageNumber = bookContent.getMinPageNumber();
		}

		getBitmap(nextPageNumber);
		getBitmap(prevPageNumber);

		Utils.log("preloadBitmaps end");
	}

	public void onVisibilityChanged(boolean visible) {
	}

	/**
	 * Zoom button callback: changes zoom by 5 percent per step, clamped to minZoom and maxZoom,
	 * anchored on the view centre the way onScale anchors on the pinch focus. E.g. zoom 1.0
	 * becomes 1.05 when zooming in.
	 */
	public void onZoom(boolean zoomIn) {
		float oldImageOriginOnFocusX = imageXPos - getWidth() / 2;
		float oldImageOriginOnFocusY = imageYPos - getHeight() / 2;

		float scaleFactor = zoomIn ? 1.05f : 0.95f;
		float prevZoom = zoom;
		zoom *= scaleFactor;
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

		imageXPos = getWidth() / 2 + newImageOriginOnFocusX;
		imageYPos = getHeight() / 2 + newImageOriginOnFocusY;

		updateZoomControls();

		invalidate();
	}

	/**
	 * Disables each button at its limit; floats are compared, so a zoom clamped to a limit
	 * disables that button.
	 */
	private void updateZoomControls() {
		if (zoomController != null) {
			zoomController.setZoomInEnabled(zoom < (float) maxZoom);
			zoomController.setZoomOutEnabled(zoom > (float) minZoom);
		}
	}

	/**
	 * Hides the zoom buttons before detaching.
	 */
	protected void onDetachedFromWindow() {
		if (zoomController != null) {
			zoomController.setVisible(false);
		}

		super.onDetachedFromWindow();

		System.gc();
	}

	/**
	 * A visible, enabled zoom controller gets the first chance at each event; if it does not
	 * consume it, the view's own onTouch runs, and only an event neither handles goes to the
	 * default View dispatch.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if ((zoomController == null)
				|| !zoomController.isVisible()
				|| !zoomController.onTouch(this, event) || !isEnabled()) {
			if (!onTouch(this, event)) {
				return super.dispatchTouchEvent(event);
			}
		}

		return true;
	}

	public void setClickListener(PageActivityClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public PageActivityClickListener getClickListener() {
		return clickListener;
	}

	/**
	 * Runs on the UI thread from the loader's post. Stores the bitmap, marks it most recently
	 * used, then evicts from the head of bitmapCache until the capacity holds, removing and
	 * recycling each evicted bitmap; e.g. with capacity 6, caching a seventh page drops the least
	 * recently used one.
	 */
	private synchronized void cacheBitmap(int number, Bitmap bitmap) {
		Log.d(this.toString(), "setting loadedBitmaps(" + number + ", "
				+ bitmap.toString() + ")");
		loadedBitmaps.put(number, bitmap);
		Integer iNumber = number;
		bitmapCache.remove(iNumber);
		bitmapCache.add(number);

		while (bitmapCache.size() > Constants.BITMAP_CACHE_CAPACITY) {
			Integer removedKey = bitmapCache.remove(0);

			if (removedKey != null) {
				Bitmap b = loadedBitmaps.remove(removedKey);
				if (b != null)
					b.recycle();
			}
		}
		invalidate();
	}

	/**
	 * Recycles every cached bitmap except those in the skip list (matched by identity) and empties
	 * the map; pages reload on demand afterwards. It holds the view lock, as onDraw does, so no
	 * draw uses a bitmap that it recycles.
	 */
	public synchronized void clean(Vector<Bitmap> bitmapsToSkip) {

		Utils.log(this.toString() + "clean: start ");

		for (Bitmap b : loadedBitmaps.values()) {
			if (b != null) {
				boolean skipRecycle = false;
				for (Bitmap bitmap : bitmapsToSkip) {
					if (b == bitmap) {
						Utils.log(this.toString()
								+ "clean: skipping recyclement of " + bitmap);
						skipRecycle = true;
						break;
					}
				}
				if (!skipRecycle) {
					Utils.log(this.toString() + "clean: recycling of " + b);
					b.recycle();
				}
			}
		}
		loadedBitmaps.clear();

		Utils.log(this.toString() + "clean: end ");

	}

	public void closeDialogs() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Captures the current spread into the device gallery. The dialog starts a worker thread once
	 * it gains focus, so the spinner is on screen before the heavy work begins.
	 */
	public synchronized void savePageImage() {
		Utils.log(this.toString() + "savePageImage: start ");

		progressDialog = new ProgressDialog(context) {
			public void onWindowFocusChanged(boolean hasFocus) {
				if (hasFocus) {
					new Thread(new Runnable() {
						public void run() {
							try {
								// Loading is paused and the thread waits a second so the loader
								// finishes any page in progress before the cache is cleaned.
								setBitmapCachingEnabled(false);
								Thread.sleep(1000);

								Vector<Bitmap> savedBitmaps = new Vector<Bitmap>();

								Bitmap primaryBitmapL = getBitmap(pageNumber);
								int imageWidth = 0;
								int imageHeight = 0;
								if (primaryBitmapL != null) {
									Utils.log(this.toString()
											+ "PrimaryBitmapL: "
											+ primaryBitmapL.getWidth() + ", "
											+ primaryBitmapL.getHeight());
									imageWidth += primaryBitmapL.getWidth();
									imageHeight = primaryBitmapL.getHeight();
									savedBitmaps.add(primaryBitmapL);
								} else {
									Log.w(this.toString(),
											"PrimaryBitmapL is NULL!");
								}

								Bitmap primaryBitmapR = getBitmap(pageNumber + 1);
								if (primaryBitmapR != null) {
									Utils.log(this.toString()
											+ "PrimaryBitmapR: "
											+ primaryBitmapR.getWidth() + ", "
											+ primaryBitmapR.getHeight());
									savedBitmaps.add(primaryBitmapR);
									imageWidth += primaryBitmapR.getWidth();
									imageHeight = Math.max(imageHeight, primaryBitmapR.getHeight());
								}

								// Recycles every other cached bitmap to free memory for the
								// composite; the two spread pages are kept, and the map is emptied
								// so pages reload afterwards.
								clean(savedBitmaps);

								// Width is the sum of both pages and height is the taller page's.
								Bitmap b = Bitmap.createBitmap(imageWidth,
										imageHeight, Bitmap.Config.RGB_565);
								Canvas c = new Canvas(b);

								// Pages are drawn side by side, the right one at the left page's
								// width, and each is recycled once drawn into the composite.
								int offset = 0;

								if (primaryBitmapL != null) {
									c.drawBitmap(primaryBitmapL, offset, 0.0f,
											null);
									offset += primaryBitmapL.getWidth();
									primaryBitmapL.recycle();
								}

								if (primaryBitmapR != null) {
									c.drawBitmap(primaryBitmapR, offset, 0.0f,
											null);
									primaryBitmapR.recycle();
								}

								// Inserts the composite into the MediaStore images collection with
								// the title FlipBook and a description taken from the string
								// resources.
								MediaStore.Images.Media
										.insertImage(
												context.getContentResolver(),
												b,
												"FlipBook",
												getContext()
														.getString(
																R.string.spread_captured_image_title));
								b.recycle();
								showToast(getContext().getString(
										R.string.view_saved_in_gallery_confirmation_message));
							} catch (Error e) {
								e.printStackTrace();
								showToast(getContext().getString(
										R.string.error_cant_save_view_message));
							} catch (Exception e) {
								e.printStackTrace();
								showToast(getContext()
										.getString(
												R.string.exception_cant_save_view_message));
							}

							// Runs on both success and failure: loading resumes and the dialog is
							// closed and cleared.
							setBitmapCachingEnabled(true);
							progressDialog.dismiss();
							progressDialog = null;

							Utils.log(this.toString()
									+ "savePageImage: end ");
						}
					}).start();
				}
			}
		};

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * Posts through handler, which is created with the view, so a toast can be requested from the
	 * worker thread.
	 */
	private void showToast(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(context, message,
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	public BookContent getBookContent() {
		return bookContent;
	}

	/**
	 * Decides whether the left or right page of the spread is mainly in view: if the spine
	 * (imageXPos plus half the spread width) is left of the view centre, it is the right page.
	 * E.g. a 2560 px spread at -1280 in a 1280 px view puts the spine at 0, left of 640, so
	 * pageNumber + 1. The fromRight test allows 2 px of tolerance.
	 */
	public int getVisualPageNumber(boolean fromRight) {
		Utils.log("getVisualPageNumber " + pageNumber);
		int basePageNumber = pageNumber;

		Utils.log("getVisualPageNumber imageXPos " + imageXPos);
		Utils.log("getVisualPageNumber Constants.IMAGE_WIDTH "
				+ Constants.IMAGE_WIDTH);
		Utils.log("getVisualPageNumber zoom " + zoom);
		Utils.log("getVisualPageNumber width " + width);
		System.out.println("getVisualPageNumber imageXPos + Constants.IMAGE_WIDTH*zoom "
						+ (imageXPos + Constants.IMAGE_WIDTH * zoom * 0.5));

		if (fromRight) {
			if (imageXPos + Constants.IMAGE_WIDTH * zoom * 0.5 < width / 2 + 2) {
				basePageNumber += 1;
			}
		} else {
			if (imageXPos + Constants.IMAGE_WIDTH * zoom * 0.5 < width / 2) {
				basePageNumber += 1;
			}
		}

		Utils.log("getVisualPageNumber result " + basePageNumber);
		return basePageNumber;
	}

	/**
	 * Moves one page forward from the page in view, wrapping to the first page after the last;
	 * jumpToPage then scrolls to show it.
	 */
	public void jumpToNextPage() {
		Utils.log("jump to next page, cur page " + pageNumber);
		int index = getVisualPageNumber(true) + 1;
		if (index > getBookContent().getMaxPageNumber()) {
			index = getBookContent().getMinPageNumber();
		}
		jumpToPage(index);
	}

	/**
	 * Moves one page back from the page in view, wrapping to the last page before the first.
	 */
	public void jumpToPrevPage() {
		Utils.log("jump to prev page, cur page " + pageNumber);
		int index = getVisualPageNumber(false) - 1;
		if (index < getBookContent().getMinPageNumber()) {
			index = getBookContent().getMaxPageNumber();
		}
		jumpToPage(index);
	}

	/**
	 * Moves the spread origin linearly from start to end under the animation's interpolator;
	 * onDraw clamps each step, so a fling stops at the pan limits.
	 */
	private class BookFlingAnimation extends Animation {

		private float startXPos;
		private float startYPos;
		private float endXPos;
		private float endYPos;

		private void setup(float startXPos, float startYPos, float endXPos,
				float endYPos) {
			this.startXPos = startXPos;
			this.startYPos = startYPos;
			this.endXPos = endXPos;
			this.endYPos = endYPos;
		}

		/**
		 * Writes the view position directly and invalidates, so each animation step is drawn
		 * through onDraw.
		 */
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			imageXPos = startXPos + (endXPos - startXPos) * interpolatedTime;
			imageYPos = startYPos + (endYPos - startYPos) * interpolatedTime;
			invalidate();
		}
	}
}
