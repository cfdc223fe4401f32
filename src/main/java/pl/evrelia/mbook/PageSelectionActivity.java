/*
 * Shows a page picker made of a horizontal gallery of page thumbnails and a chapter list, each
 * sized as a fraction of the screen height for the current orientation. The first creation parses
 * chapters.xml into static vectors: page id/index pairs, the iGame paths of each chapter, and
 * chapter start entries, plus an optional help entry. These vectors are reused by later instances
 * until the back key nulls taskGroups. Tapping a thumbnail, or a chapter when the manifest asks
 * for it, starts MBookActivity with the chosen page number and parity flags and finishes this
 * screen. The help chapter opens HelpActivity instead.
 */
package pl.evrelia.mbook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.macmillan.TermsActivity;

public class PageSelectionActivity extends Activity {


	/**
	 * Intent extra key for a page number. It is read here as the page to preselect and written for
	 * MBookActivity as the page to open.
	 */
	public static final String PAGE_NUMBER_KEY = "page_number";
	/**
	 * Extra key carrying whether the first-spread shift by one page applies.
	 */
	public static final String FIRST_PAGE_HACK_KEY = "first_page_hack";
	public static final String STARTS_WITH_EVEN_KEY = "starts_with_even";
	
	
	/**
	 * Shares of the screen height given to the thumbnail gallery and to the chapter list; together
	 * they fill the whole height.
	 */
	private static double GALLERY_HEIGHT = 0.25;
	private static double INDEX_HEIGHT  = 0.75;
	/**
	 * Number of chapter rows the list is sized for; each row's text size and margins are derived
	 * from it.
	 */
	private static int MAX_INDEX_COUNT = 11;
	/**
	 * Sentinel chapter index marking the help entry, checked when a chapter row is tapped.
	 */
	private static int HELP_INDEX = -12345;
	
	/**
	 * Static, so the parsed data outlive this activity instance and stay readable through the
	 * getters; rebuilt only while taskGroups is null.
	 */
	private static Vector<PageIdIndex> pageIdIndexes;
	/**
	 * One vector per chapter element, holding the iGame paths of all its pages in document order.
	 */
	private static Vector<Vector<String>> taskGroups;
	private static Vector<Chapter> chapters;
	private static Help help;
	
	
	public static Vector<PageIdIndex> getPageIdIndexes() {
		return pageIdIndexes;
	}


	public static Vector<Vector<String>> getTaskGroups() {
		return taskGroups;
	}


	private boolean showPageThumbnailIndexes = false;	
	
	
	/**
	 * Replaces all three vectors before parsing, so if the asset or any mandatory attribute fails,
	 * they stay partly filled and the exception is only printed. Help is loaded only after every
	 * chapter parses.
	 */
	private void loadChaptersAndTaskGroups() {
		taskGroups = new Vector<Vector<String>>();
		chapters = new Vector<Chapter>();
		pageIdIndexes = new Vector<PageIdIndex>();
		try {
			Element e = Utils.openXMLAndGetRootElement(pl.evrelia.mbook.task.view.Utils.getAsset(this, "chapters.xml"), "flipbook");
			NodeList nl = e.getElementsByTagName("chapter");
			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element) nl.item(i);
				String name = Utils.parseString(el, "chapter", "name");
				Vector<String> tasksUrls = new Vector<String>();
				NodeList pages = el.getElementsByTagName("page");
				for (int j = 0; j < pages.getLength(); j++) {
					Element page = (Element) pages.item(j);
					int index = Utils.parseIntegerMandatory(page, "page", "index");
					pl.evrelia.mbook.task.view.Utils.log("j:"+ j +" index:" + index);
					String pageId = Utils.parseStringMandatory(page, "page", "id");
					pl.evrelia.mbook.task.view.Utils.log("j:"+ j +" pageId:" + pageId);
					pageIdIndexes.add(new PageIdIndex(pageId, index));
					
					// The first page of a named chapter marks where the chapter starts
					if (j == 0) {
						if (name != null) {
							// Stored one below the page's index. For example, a chapter whose
							// first page has index 5 is stored as 4, and the chapter click handler
							// adds the one back.
							chapters.add(new Chapter(name, index - 1));
						}
					}
					NodeList iGames = page.getElementsByTagName("iGame");
					for (int k = 0; k < iGames.getLength(); k++) {
						Element iGame = (Element) iGames.item(k);
						String iGamePath = Utils.parseStringMandatory(iGame, "iGame", "path");
						tasksUrls.add(iGamePath);
					}
				}
				// Added even when empty, so taskGroups keeps one entry per chapter element,
				// including unnamed ones that get no Chapter.
				taskGroups.add(tasksUrls);				
			}			
			help = new Help(this);
			if (help.isHelpAvailable()) {
				// Appended after all chapters, so the help row is last in the list.
				chapters.add(new Chapter(help.getTitle(), HELP_INDEX));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Gives the long display side in portrait and the short side otherwise, so the result is the
	 * height as the current orientation sees it, whichever way the display reports width and
	 * height.
	 */
	private int getScreenHeight() {
	    final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    	int height;
	    if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
	    	height = Math.max(display.getWidth(), display.getHeight()) ;
	    } else {
	    	height = Math.min(display.getWidth(), display.getHeight());
	    }
	    return height;
	}
	
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        // The mere presence of the parameter turns thumbnail indexes on; its value is ignored.
        showPageThumbnailIndexes = SplashActivity.getManifestParameter("showPageThumbnailIndex") != null;
        
        // Extra label margin factor; it stays 0 when the parameter is missing or not a number,
        // since the parse error is swallowed.
        double labelMargins = 0;
        try {
        	String sval = SplashActivity.getManifestParameter("chaptersLabelMargin");
        	if (sval != null) {
        		labelMargins = Double.parseDouble(sval);
        	}
        } catch (Exception e) {
        	
        }
        
        setContentView(R.layout.select_page_layout);
                
        // Parsing happens once per process until the back key nulls taskGroups.
        if (taskGroups == null) {
        	loadChaptersAndTaskGroups();
        }
                
    	BookContent bookContent = Tools.getBookContent(this);
        
        boolean firstSpreadHack  = bookContent.isFirstSpreadHack();
        
    
        // With the first-spread shift, thumbnails start one page later. For example, min 0 and max
        // 10 give first thumbnail page 1 and length 10.
        final int minPageThumbnailNumber = bookContent.getMinPageNumber() + (firstSpreadHack ? 1 : 0); 
        final int length = bookContent.getMaxPageNumber() - minPageThumbnailNumber + 1; 
        String[] pageImagePaths = new String[length];        
        for (int i = 0; i < length; i++) {
        	pl.evrelia.mbook.task.view.Utils.log("Trying pagePath for index:" + (i + minPageThumbnailNumber));
        	BookPage bp = bookContent.getPage(i + minPageThumbnailNumber);	
        	String thumbnailPath = null;
        	if (bp != null) {
        		pl.evrelia.mbook.task.view.Utils.log("Trying pagePath for index found:" + bp.getPagePath());
            	// The thumbnail path is the page path with ".swf" replaced by "ss.jpg"; a missing
            	// page leaves a null entry.
            	thumbnailPath = bp.getPagePath().replace(".swf", "ss.jpg");
            	pl.evrelia.mbook.task.view.Utils.log("Trying pagePath for index replaced:" + thumbnailPath);      		
        	}
        	pl.evrelia.mbook.task.view.Utils.log("Trying pagePath for index setting:" + i + ":  " + thumbnailPath);
        	pageImagePaths[i] = thumbnailPath;
        }

        
        // -1000 marks a missing extra, which falls back to the first page.
        int currentPageIndex = getIntent().getIntExtra(PageSelectionActivity.PAGE_NUMBER_KEY, -1000);
        if (currentPageIndex == -1000) {
           	currentPageIndex = bookContent.getMinPageNumber();
        }
        // Turns the page number into a gallery position: subtract the first page, and one more
        // with the shift. For example, min 1, page 7 and the shift give position 5.
        currentPageIndex -= bookContent.getMinPageNumber();
        if (firstSpreadHack) {
        	currentPageIndex--;
        }
        
        // Clamped to no less than 0 and no more than length.
        currentPageIndex = Math.max(0, Math.min(currentPageIndex, length));
   
        
        final int height_ = getScreenHeight();
 
        //Create gallery
        Gallery gallery = new Gallery(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(GALLERY_HEIGHT*height_));
        pl.evrelia.mbook.task.view.Utils.log("PageSelectionActivity: GALLERY HEIGHT: " + lp.height);
        gallery.setLayoutParams(lp);
        
        RelativeLayout rl;
        
        // The option picks whether the gallery goes in the bottom or the top container.
        if (SplashActivity.getBooleanOption("moveindexpagethumbnailstothebottom")) {
            rl = (RelativeLayout)findViewById(R.id.galleryBottomContainer);
        } else {
        	rl = (RelativeLayout)findViewById(R.id.galleryTopContainer);
        }
        
        
        rl.addView(gallery);
        
        //Create index
        RelativeLayout listContainer = (RelativeLayout)findViewById(R.id.listContainer);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)listContainer.getLayoutParams();
        lp1.height = (int)(INDEX_HEIGHT*height_);
        pl.evrelia.mbook.task.view.Utils.log("PageSelectionActivity: INDEX HEIGHT: " + lp1.height);
        listContainer.setLayoutParams(lp1);
                
        
        // The adapter gets the thumbnail paths, the gallery height in pixels, the index flag and
        // the page number of the first thumbnail.
        gallery.setAdapter(new pl.evrelia.mbook.task.ImageAdapter(this, pageImagePaths, (int)(GALLERY_HEIGHT*height_), showPageThumbnailIndexes, minPageThumbnailNumber));

        /** Apply spacing to gallery */
        gallery.setSpacing( (int)( 5 * getResources().getDisplayMetrics().density + 0.5f) );
        
        /** Let non selected items be pretty faded out */
        gallery.setUnselectedAlpha(0.5f);
        
        gallery.setSelection(currentPageIndex);
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView parent, View v, int position, final long id) {
        		galleryItemClicked(position, bookContent, firstSpreadHack);
        	}
        });
        
        final LayoutInflater inflater = LayoutInflater.from(this);
        final double x_labelMargins = labelMargins;
        ListView lv = (ListView)findViewById(R.id.listView);
        
        Drawable d =  SplashActivity.getChaptersListDivider(this);
        if (d != null) {
        	lv.setDivider(d);        	
        }
        
        // Backed directly by the static chapters vector.
        lv.setAdapter(new ArrayAdapter<Chapter>(this, R.layout.list_item, chapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;

                // Reuses a recycled row when the list offers one.
                if (null == convertView) {
                    row = inflater.inflate(R.layout.list_item, null);
                } else {
                    row = convertView;
                }

                
                TextView tv = (TextView)row.findViewById(R.id.textView);
                tv.setText(getItem(position).name);


                
                final float scale = getResources().getDisplayMetrics().density;
                
                // Row height in pixels: 90% of the list height split over MAX_INDEX_COUNT rows,
                // less 1/density. For example, height 800 and density 1.5 give 540/11 - 0.667 ≈
                // 48.42.
                double size_ = (INDEX_HEIGHT*getScreenHeight()*0.9 / MAX_INDEX_COUNT - (1.0f/scale));
                // The cast truncates size_ before halving, so 48.42 gives a 24 px text.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)size_*0.5f );
                
                int textColor = SplashActivity.getChaptersLabelColor(PageSelectionActivity.this);
                // 0 means no colour is configured, which keeps the layout's own colour.
                if (textColor != 0) {
                	tv.setTextColor(textColor);
                }
                
                // -1 aligns the label to the left, 1 to the right
                int alignment = SplashActivity.getChaptersLabelAlignment();
                
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
                
                // Clearing CENTER_IN_PARENT lets the edge rule take effect; any other alignment
                // value keeps the layout's rules.
                if (alignment == -1) {
                	tv.setGravity(Gravity.LEFT);
                	lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                } else if (alignment == 1) {
                	tv.setGravity(Gravity.RIGHT);
                	lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                }
                // With the 48.42 example and no extra factor, the top and bottom margins are each
                // 12 px; each unit of labelMargins adds half a row height.
                int margin = (int)(size_*0.25 + size_*0.5*x_labelMargins);
                lp.setMargins(0, margin, 0, margin);
                tv.setLayoutParams(lp);
                
                
                pl.evrelia.mbook.task.view.Utils.log("PageSelectionActivity: text size: "+tv.getTextSize());
                return row;
            }
        });
        
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            
                // The help entry opens help whatever the click option says.
                if (chapters.elementAt(position).index == HELP_INDEX) {
                	showHelp();
                } else if (PageSelectionActivity.this.onChapterClickShowPage()){
                	// Converts the stored chapter index back to a gallery position. For example,
                	// stored 4, min 1, no shift gives position 4, which galleryItemClicked turns
                	// into page 5; with the shift it gives 3 → 1+3+1 = 5.
                	galleryItemClicked(chapters.elementAt(position).index - bookContent.getMinPageNumber() + (firstSpreadHack ? 0 : 1), bookContent, firstSpreadHack);
                } else {
                	// Otherwise the gallery selection moves to the stored chapter index and this
                	// screen stays open.
                	gallery.setSelection(chapters.elementAt(position).index);
                }
        	}
        	
        });
    }

    
    /**
     * True only when the onChapterClick parameter names the page option; Enum.valueOf throws
     * IllegalArgumentException for any other name.
     */
    private boolean onChapterClickShowPage() {
    	String value = SplashActivity.getManifestParameter("onChapterClick");
    	return value != null && pl.evrelia.mbook.task.view.Utils.ON_CHAPTER_CLICK_OPTIONS.valueOf(value) == pl.evrelia.mbook.task.view.Utils.ON_CHAPTER_CLICK_OPTIONS.page; 
    }
    
    
    
    /**
     * Inverse of the position conversion in onCreate: page = position + first page, plus one with
     * the shift. For example, min 1, position 5 and the shift give page 7.
     */
    private void galleryItemClicked(int position, BookContent bookContent, boolean firstPageHack) {
    	pl.evrelia.mbook.task.view.Utils.log("galleryItemClicked:"+ position +"  firstPageHack " + firstPageHack);     	    		

    	Intent intent = new Intent();
    	intent.setClass(PageSelectionActivity.this, MBookActivity.class);
    	// CLEAR_TOP closes anything above an MBookActivity already in the task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra(PAGE_NUMBER_KEY, (firstPageHack ? 1 : 0) + (position + bookContent.getMinPageNumber()) );
    	intent.putExtra(FIRST_PAGE_HACK_KEY, firstPageHack);
    	
    	// Parity of the first shown page; the shift makes it one page later, which flips it. For
    	// example, min 0 is even, but odd with the shift.
    	boolean startsWithEven = bookContent.getMinPageNumber() % 2 == 0;
    	if (firstPageHack) {
    		startsWithEven = !startsWithEven;
    	}
    	intent.putExtra(STARTS_WITH_EVEN_KEY, startsWithEven);
    	
    	startActivity(intent);
    	// Finishing removes the picker from the back stack.
    	finish();
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    }
    
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back goes to TermsActivity and nulls taskGroups, so the next picker reparses
		// chapters.xml.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent i = new Intent();
	    	i.setClass(this, TermsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    	taskGroups = null;
	    	finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	
	/**
	 * help is set by loadChaptersAndTaskGroups, and the help row exists only when that load
	 * reached it.
	 */
	private void showHelp() {
    	Intent intent = new Intent();
    	intent.setClass(this, HelpActivity.class);
    	for (String s : help.getImagePaths()) {
    		pl.evrelia.mbook.task.view.Utils.log("PATH:" + s);
    	}
    	intent.putExtra("IMAGE_URL_LIST", help.getImagePaths());
    	startActivity(intent);
	}
}
