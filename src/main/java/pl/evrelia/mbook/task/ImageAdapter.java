/*
 * Supplies thumbnail views for a Gallery of page images, one item per asset path. Each getView
 * call builds the page image with margins, lays a frame drawable over it and, when enabled, adds a
 * page number in the bottom right corner.
 */
package pl.evrelia.mbook.task;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.view.Utils;

public class ImageAdapter extends BaseAdapter 
{
	private Context mContext;
	int mGalleryItemBackground;
	private int height;
	private String[] imagePaths;
	private int minPageNumber;
	private boolean showPageThumbnailIndexes;

	public ImageAdapter(Context c,final String[] imagePaths, int height, boolean showPageThumbnailIndexes,int minPageNumber) 
	{
		mContext = c;
		this.showPageThumbnailIndexes = showPageThumbnailIndexes;
		this.height = height;
		this.minPageNumber = minPageNumber;
		this.imagePaths = imagePaths;
		
		// Reads the theme's gallery item background id, falling back to 0, and recycles the
		// TypedArray after use.
		TypedArray attr = mContext.obtainStyledAttributes(R.styleable.Gallery);
		
		mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
		attr.recycle();
		
		Utils.setBasePath("");
	}

	@Override
	public int getCount() 
	{
		return imagePaths.length;
	}
	
	@Override
	public Object getItem(int position) 
	{
		return imagePaths[position];
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * convertView is ignored, so every call builds a fresh view tree.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		/*
		 * RelativeLayout (rl)
		 * 		RelativeLayout (rl2) - for page image
		 * 		RelativeLayout (rl3) - for picture frame
		 * 		TextView - optional page index
		*/
		
		RelativeLayout rl = new RelativeLayout(mContext);
		// Display density turns the dp margins below into pixels: 4 dp at density 1.5 gives
		// (int)(6 + 0.5) = 6 px.
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Items are (height - 10) tall and 0.777 of that wide, rounded: height 110 gives 100 px
		// tall and (int)(77.7 + 0.5) = 78 px wide.
		rl.setLayoutParams(new Gallery.LayoutParams((int)((height-10)*0.777 + 0.5), (int)(height-10 + 0.5f)));
		Utils.log("PageSelectionActivity: Item width :"+(int)(height-10 + 0.5f)*0.777 + "  item height:"+(int)(height-10 + 0.5f));

	
		RelativeLayout rl2 = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.leftMargin = (int) (4 * scale + 0.5f);
		lp.rightMargin = (int) (9 * scale + 0.5f);
		lp.topMargin = (int) (6 * scale + 0.5f);
		lp.bottomMargin = (int) (9 * scale + 0.5f);
		
		try
		{
			// A thumbnail that fails to load is only logged; the item still shows the frame and
			// any number, with no page image.
			rl2.setBackgroundDrawable(Utils.getBitmapDrawableFromAsset(getItem(position).toString(), mContext, false));
		}
		catch (Exception e) 
		{e.printStackTrace();}
		
		rl.addView(rl2,lp);
	
		RelativeLayout rl3 = new RelativeLayout(mContext);
		rl3.setBackgroundResource(R.drawable.frame);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		rl.addView(rl3,lp1);

		
		if(showPageThumbnailIndexes)
		{
			TextView tv = new TextView(mContext);
			tv.setGravity(Gravity.CENTER);
			// Numbers start at minPageNumber, so with minPageNumber 5 the first item reads "5".
			tv.setText(""+(minPageNumber + position));
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundResource(R.drawable.index_bg);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(tv,lp2);
		}
		
		return rl;
	}
}
