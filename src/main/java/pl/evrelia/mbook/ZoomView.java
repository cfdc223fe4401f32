/*
 * Shows one bitmap at a time, chosen from a list of asset paths, and lets the user pinch-zoom,
 * drag, fling and use zoom buttons on it. Dragging past the image edge becomes a swipe that
 * switches to the previous or next image. Touch input passes from dispatchTouchEvent to the zoom
 * buttons, then to onTouch, which feeds the scale and gesture detectors. The callbacks only change
 * the shared fields zoom, imageXPos, imageYPos and swipeOffset. onDraw then raises zoom to fit the
 * view, clamps the position and draws. setBitmaps has to run before a swipe can complete, because
 * swipe handling indexes urls.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ZoomButtonsController;

import java.io.InputStream;
import java.util.ArrayList;

import pl.evrelia.mbook.task.view.Utils;

public class ZoomView extends View implements View.OnTouchListener, ZoomButtonsController.OnZoomListener 
{
	/**
	 * Default zoom equals minZoom, so onDraw's fit-to-view step usually decides the first visible
	 * zoom.
	 */
	private double defaultZoom = 0.1f;
	private double maxZoom = 3;
	private double minZoom = 0.1f;
	private float zoom = (float)defaultZoom;
	/**
	 * Screen position of the bitmap's top-left corner in view pixels. After onDraw clamps it, it
	 * is at most 0 on any axis where the scaled image is larger than the view.
	 */
	private float imageXPos = 0;
	private float imageYPos = 0;
	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	private Paint paint;
	private int width;
	private int height;
	private BookFlingAnimation flingAnimation = null;
	private ArrayList<String> urls = null;
	private Bitmap bitmap = null;
	private int imageIndex = 0;
	/**
	 * Horizontal drag collected while the image is pinned at an edge. Drawing ignores it; it is
	 * only compared with half the view width when the finger lifts.
	 */
	private float swipeOffset = 0;
	private boolean swiping = false;
	private PageActivityClickListener clickListener = null;
	private Context context = null;
	private ZoomButtonsController zoomController = null;

	/**
	 * Moves the image in a straight line from start to end. The interpolator set in onFling
	 * supplies the slowdown, and onDraw clamps each frame so a fling stops at the image edges.
	 */
	private class BookFlingAnimation extends Animation 
	{
		private float endXPos;
		private float endYPos;
		private float startXPos;
		private float startYPos;
		
		private BookFlingAnimation(){}

		private void setup(float startXPos, float startYPos, float endXPos, float endYPos) 
		{
			this.startXPos = startXPos;
			this.startYPos = startYPos;
			this.endXPos = endXPos;
			this.endYPos = endYPos;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) 
		{
			imageXPos = startXPos + (endXPos - startXPos) * interpolatedTime;
			imageYPos = startYPos + (endYPos - startYPos) * interpolatedTime;
			invalidate();
		}
	}
	
	public ZoomView(Context context) 
	{
		super(context);
		init(context);
	}
	public ZoomView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public ZoomView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		this.context = context;
		setBackgroundColor(SplashActivity.getBackgroundColor());
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() 
		{ 
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {}
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				return true;
			}
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{ 
				// The vector from the focus point to the image origin is scaled by the same factor
				// as zoom, so the image point under the fingers stays put. Example: origin 0,
				// focus 100, factor 2 gives offset -100, then -200, and a new origin of -100.
				float oldImageOriginOnFocusX = imageXPos - detector.getFocusX();
				float oldImageOriginOnFocusY = imageYPos - detector.getFocusY();
				float scaleFactor = detector.getScaleFactor();
				float prevZoom = zoom;
				zoom *= scaleFactor;
				// Only the upper bound is applied here; onDraw supplies the lower bound by fitting
				// the image to the view.
				if (zoom > maxZoom)
				{
					zoom = (float) maxZoom;
					// Recomputed so the position follows the zoom actually applied. For example,
					// prevZoom 2.5 with factor 1.5 is capped at 3, giving an effective factor of
					// 1.2.
					scaleFactor = (float) (maxZoom/prevZoom);
				}
				float newImageOriginOnFocusX = oldImageOriginOnFocusX * scaleFactor;
				float newImageOriginOnFocusY = oldImageOriginOnFocusY * scaleFactor;
				imageXPos = detector.getFocusX() + newImageOriginOnFocusX;
				imageYPos = detector.getFocusY() + newImageOriginOnFocusY;
				updateZoomControls();
				invalidate();
				return true;
			} 
		});
		
		gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() 
		{ 
			public boolean onSingleTapUp(MotionEvent e)
			{ 
				Utils.log("GestureDetector onSingleTapUp"); 
				return false; 
			} 
			public void onShowPress(MotionEvent e){}
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{ 
				// distanceX is previous minus current x, so a negative value means the finger
				// moved right. Drag becomes a swipe when the left edge is already showing and the
				// finger moves right, or the right edge is showing and it moves left. Once
				// started, swiping continues until the release in onTouch resets it.
				if (bitmap!=null && (swiping || (imageXPos>=0 && distanceX<0) || (imageXPos<=-(bitmap.getWidth()*zoom-width) && distanceX>0)))
				{
					swipeOffset -= distanceX;
					swiping = true;
				}
				else
				{
					imageXPos -= distanceX;
					imageYPos -= distanceY;
				}
				invalidate();
				return true;
			}
			public void onLongPress(MotionEvent e){}
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
			{ 
				Utils.log("GestureDetector onFling(" + Float.toString(velocityX) + "," + Float.toString(velocityY) + ")");
				if (flingAnimation==null) flingAnimation = new BookFlingAnimation();
				else flingAnimation.reset();
				// The end point is half the velocity (px/s) beyond the current position. For
				// example, velocityX 2000 targets 1000 px to the right, reached over 500 ms.
				flingAnimation.setup(imageXPos, imageYPos, imageXPos + velocityX/2, imageYPos + velocityY/2);
				flingAnimation.setDuration(500);
				flingAnimation.setInterpolator(new DecelerateInterpolator());
				startAnimation(flingAnimation);
	            return true;
			}
			public boolean onDown(MotionEvent e)
			{ 
	    		// Detaches any running fling so it stops moving the image once a new touch begins.
	    		setAnimation(null);
				if(zoomController != null && isEnabled())
				{
					zoomController.setVisible(true);
					updateZoomControls();
				}
				invalidate();
				return true;
			}
		});
		
		setOnTouchListener(this);
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		zoomController = new ZoomButtonsController(this);
		zoomController.setOnZoomListener(this);
		zoomController.setZoomSpeed(50);
		updateZoomControls();
	}
	
    @Override
    protected void onDraw(Canvas canvas)
    {
    	// Cached here because onScroll uses width for its right-edge test.
    	width = getWidth();
    	height = getHeight();
    	// With no bitmap these 1x1 values keep the zoom and clamp arithmetic finite.
    	int imageWidth = 1;
    	int imageHeight = 1;
    	double imageFactor = 1;

    	if (bitmap!=null)
    	{
	    	imageWidth = bitmap.getWidth();
	    	imageHeight = bitmap.getHeight();
	    	imageFactor = (double)imageWidth/(double)imageHeight;
    	}
    
    	// In a landscape view the aspect ratios decide which side is filled. Example: a 1920x1080
    	// view (1.78) with a 1000x2000 image (0.5) fits the height, giving zoom 1080/2000 = 0.54.
    	// A portrait view always fits the width.
    	if (width > height) 
    	{
    		double factor = (double)width/(double)height;
    		if (factor >= imageFactor)
    		{
	    		if (imageHeight*zoom<height) 
	    		{
	    			zoom = (float) height/(float)imageHeight;
	    			updateZoomControls();
	    		}
    		}
    		else
    		{
	    		if (imageWidth*zoom<width) 
	    		{
	    			zoom = (float)width/(float)imageWidth;
	    			updateZoomControls();
	    		}
    		}
    	}
    	else
    	{
    		if (imageWidth*zoom<width) 
    		{
    			zoom = (float)width/(float)imageWidth;
    			updateZoomControls();
    		}
    	}
    	
		// A dimension smaller than the view is centred; otherwise the position is clamped to
		// [-(scaled - view), 0]. For example, a 1500 px scaled width in a 1000 px view allows -500
		// to 0.
		if (imageWidth*zoom<width) imageXPos = -(imageWidth*zoom-width)/2;
		else if (imageXPos>0) imageXPos = 0; 
		else if (imageXPos<-(imageWidth*zoom-width)) imageXPos = -(imageWidth*zoom-width);

		if (imageHeight*zoom<height) imageYPos = -(imageHeight*zoom-height)/2;
		else if (imageYPos>0) imageYPos = 0; 
		else if (imageYPos<-(imageHeight*zoom-height)) imageYPos = -(imageHeight*zoom-height);
	
		RectF rect = new RectF();
		if (bitmap != null)
		{
			float bitmapWidth = bitmap.getWidth()*zoom;
			float bitmapHeight = bitmap.getHeight()*zoom;
			rect.left = imageXPos;
			rect.right = rect.left + bitmapWidth;
			rect.top = imageYPos;
			rect.bottom = rect.top + bitmapHeight;
			canvas.drawBitmap(bitmap, null, rect, paint);
		}
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Every event goes to the scale detector, but the gesture detector only sees events while
		// no pinch is in progress, so panning does not fight the pinch.
		boolean res = scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) res = gestureDetector.onTouchEvent(event);
		// On release, a swipe of more than half the view width to the right goes back one image,
		// wrapping to the last. More than half to the left goes forward, wrapping to 0. Example:
		// in a 1080 px view, an offset of 600 goes back, and 300 just snaps back.
		if (event.getAction()==MotionEvent.ACTION_UP && swipeOffset!=0)
		{
			if (swipeOffset > getWidth()/2)
			{
				Utils.log(toString()+"SWIPE LEFT!");
				int newImageIndex = imageIndex - 1;
				if (newImageIndex <0) newImageIndex = urls.size()-1; 
				// With a single url the index wraps onto itself, so no reload happens.
				if (newImageIndex != imageIndex)
				{
					imageIndex = newImageIndex;
					loadBitmap(imageIndex);
				}
				// Cancels the fling that the release may just have started, so it does not move
				// the newly loaded image.
				clearAnimation();
			}
			else if (swipeOffset < -getWidth()/2)
			{
				Utils.log(toString()+"SWIPE RIGHT!");
				int newImageIndex = imageIndex + 1;
				if (newImageIndex >= urls.size()) newImageIndex = 0; 
				if (newImageIndex != imageIndex)
				{
					imageIndex = newImageIndex;
					loadBitmap(imageIndex);
				}
				clearAnimation();
			}
			swipeOffset = 0;
			swiping = false;
			invalidate();
		}
		return res;
	}
	
	public void setBitmaps(ArrayList<String> urls, ArrayList<String> titles, int startIndex) 
	{
		this.urls = urls;
		imageIndex = startIndex;
		loadBitmap(startIndex);
 	}

	private void loadBitmap(int index)
	{
		// Slashes become underscores to form the asset name. bitmap is cleared first, so a failed
		// load leaves only the background rather than the previous image.
		String url = urls.get(index).replaceAll("/", "_");
		bitmap = null;
		try 
		{
			InputStream is = Utils.getAsset(context, url);
	  		bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {}
	@Override
	public void onZoom(boolean zoomIn)
	{
		// The buttons zoom in 5% steps around the view centre, clamped to both limits. For
		// example, zoom 1.0 becomes 1.05 or 0.95.
		float oldImageOriginOnFocusX = imageXPos - getWidth()/2;
		float oldImageOriginOnFocusY = imageYPos - getHeight()/2;
		float scaleFactor = 1f - .05f;
		if (zoomIn) scaleFactor = 1f + .05f;
		float prevZoom = zoom;
		zoom *= scaleFactor;
		if (zoom > maxZoom)
		{
			zoom = (float) maxZoom;
			scaleFactor = (float) (maxZoom/prevZoom);
		}
		if (zoom < minZoom)
		{
			zoom = (float) minZoom;
			scaleFactor = (float) (minZoom/prevZoom);
		}
		float newImageOriginOnFocusX = oldImageOriginOnFocusX * scaleFactor;
		float newImageOriginOnFocusY = oldImageOriginOnFocusY * scaleFactor;
		imageXPos = getWidth() / 2 + newImageOriginOnFocusX;
		imageYPos = getHeight() / 2 + newImageOriginOnFocusY;
		updateZoomControls();
		invalidate();
	}
	
	private void updateZoomControls() 
	{
		if (zoomController != null) 
		{
			// Each button is disabled once zoom reaches its limit.
			zoomController.setZoomInEnabled(zoom < (float) maxZoom);
			zoomController.setZoomOutEnabled(zoom > (float) minZoom);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Hides the zoom buttons so they do not outlive the view.
		if(zoomController != null) zoomController.setVisible(false);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// When visible, the zoom buttons get the event first; isEnabled is checked only after they
		// have handled it. If they don't consume it, this view's gesture handling runs, then the
		// default dispatch.
		if(zoomController != null && zoomController.isVisible() && zoomController.onTouch(this, event) && isEnabled()) return true;
		else if (onTouch(this, event)) return true;
		else return super.dispatchTouchEvent(event);
	}
	
	public void setClickListener(PageActivityClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	public PageActivityClickListener getClickListener()
	{
		return clickListener;
	}
}
