/*
 * Runs the book reader screen. onCreate takes the start page from the launching intent and writes
 * it into the static BookView.pageNumber, initialises BookView, wires the next/previous buttons
 * and, on Honeycomb and later, adds an on-screen menu button. The system menu, that icon menu and
 * the sync chooser all route their choices through the private onOptionsItemSelected(int).
 * BookView reports taps on page elements through OnPageActivityClicked, which chooses an image
 * viewer, browser, page jump, media player or native task by the element's type string. Page
 * selection and tasks pass state through static fields of PageSelectionActivity and
 * NativeInteractionActivity.
 */
package pl.evrelia.mbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.box.androidlib.activities.BoxAuthentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.evrelia.mbook.box.SilentBoxNetUpdate;
import pl.evrelia.mbook.dropbox.SilentDropBoxUpdate;
import pl.evrelia.mbook.log.SendLogActivity;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.macmillan.TermsActivity;
import pl.evrelia.mbook.task.NativeInteractionActivity;
import pl.evrelia.mbook.task.view.Utils;

public class MBookActivity extends Activity implements PageActivityClickListener, View.OnClickListener {

  /**
   * Keeps the Box login result apart from the Settings result, which uses request code 0 in
   * onActivityResult.
   */
  private static final int BOX_NET_AUTH_REQUEST_CODE = 100;

  Handler handler = new Handler();
  /**
   * Stays null until Dropbox is picked in the sync chooser; onResume forwards to it only after
   * that.
   */
  private SilentDropBoxUpdate silentDropBoxUpdate;

  /**
   * -1000 means no jump is pending, the same value used as the default for the "page_number"
   * extra.
   */
  private int jumpToPageIndex = -1000;
  /**
   * Titles shown in the image chooser dialog, rebuilt on each tap.
   */
  private CharSequence[] items = null;
  private View nextPageButton;
  private View prevPageButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Treats the device as large when its shorter side is over 480 pixels: 480x800 gives false,
    // 720x1280 gives true.
    Constants.BIG_SCREEN = Math.min(getResources().getDisplayMetrics().widthPixels,
      getResources().getDisplayMetrics().heightPixels) > 480;

    setContentView(R.layout.main);
    
	  int currentPageIndex = getIntent().getIntExtra("page_number", -1000);
    boolean firstPageHack = getIntent().getBooleanExtra("first_page_hack", false);
    boolean startsWithEven = getIntent().getBooleanExtra("starts_with_even", false);

	  System.out.println("MBookActivity: onCreate: currentPageIndex from intent: " + currentPageIndex);
	  // The parity check depends on both flags. With starts_with_even false and first_page_hack
	  // false, an even page such as 6 matches: BookView starts on page 5 and jumpToPageIndex keeps
	  // 6, so onAttachedToWindow jumps to 6 once the view is attached. An odd page such as 7 is
	  // used as it is.
	  if(currentPageIndex != -1000) {
		  BookView.pageNumber = currentPageIndex;
      if (startsWithEven) {
        if (BookView.pageNumber % 2 == (firstPageHack ? 0 : 1)) {
          jumpToPageIndex = currentPageIndex;
          BookView.pageNumber--;
          System.out.println("MBookActivity: onCreate: BookView.pageNumber move back to: " + BookView.pageNumber);
        }
      } else {
        if (BookView.pageNumber % 2 == (!firstPageHack ? 0 : 1)) {
          jumpToPageIndex = currentPageIndex;
          BookView.pageNumber--;
          System.out.println("MBookActivity: onCreate: BookView.pageNumber move back to: " + BookView.pageNumber);
        }
      }
		  System.out.println("MBookActivity: onCreate: BookView.pageNumber set to: " + BookView.pageNumber);
	  }

    BookView bookView = (BookView) findViewById(R.id.bookView);
    // If the book cannot be initialised, the reader is replaced by TermsActivity, and
    // FLAG_ACTIVITY_CLEAR_TOP removes any copy of it already on the stack.
    try {
      bookView.init(this);
    } catch (Exception e) {
      e.printStackTrace();
      Intent intent = new Intent();
      intent.setClass(this, TermsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
    bookView.setClickListener(this);

    bookView.resetToDefaultView(getWindowManager().getDefaultDisplay().getWidth());

    nextPageButton = findViewById(R.id.nextPageView);
    nextPageButton.setOnClickListener(this);
    prevPageButton = findViewById(R.id.prevPageView);
    prevPageButton.setOnClickListener(this);

    // Adds a visible menu button from Honeycomb on. It builds the same optional items as
    // onPrepareOptionsMenu under the same option checks, so the two must be kept in step.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      final Resources res = getResources();

      View menuButton = findViewById(R.id.menuButton);
      menuButton.setVisibility(View.VISIBLE);
      menuButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          IconContextMenu menu = new IconContextMenu(MBookActivity.this, 1111);
          menu.addItem(res, getString(R.string.menu_item_default_view), R.drawable.ic_menu_view, R.id.menuItemDefaultView);
          menu.addItem(res, getString(R.string.menu_item_settings), R.drawable.ic_menu_preferences, R.id.menuItemSettings);
          menu.addItem(res, getString(R.string.menu_item_go_to_page), R.drawable.ic_menu_goto, R.id.menuItemGoToPage);
          if (SplashActivity.getBooleanOption("saveview")) {
            menu.addItem(res, getString(R.string.menu_item_save_page), R.drawable.ic_menu_save, R.id.menuItemSavePage);
          }
          if (SplashActivity.getBooleanOption("boxnetshare") || SplashActivity.getBooleanOption("dropboxshare")) {
            menu.addItem(res, getString(R.string.menu_item_synchronize_task_state), R.drawable.ic_menu_refresh, R.id.menuItemSynchronizeTaskState);
          }
          if (SplashActivity.getBooleanOption("sendlogmenuoption")) {
            menu.addItem(res, getString(R.string.menu_item_send_log), R.drawable.ic_menu_send, R.id.menuItemSendLog);
          }
          menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            @Override
            public void onClick(int menuId) {
              onOptionsItemSelected(menuId);
            }
          });
          menu.createMenu("Menu").show();
         }
       });
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {	
	  Utils.log("MBookActivity onConfigurationChanged");
	  try {
	    super.onConfigurationChanged(newConfig);
	    BookView bookView = (BookView) findViewById(R.id.bookView);
	    bookView.resetToDefaultView(getWindowManager().getDefaultDisplay().getWidth());
	  }catch(Exception e){
	    e.printStackTrace();
	  }
	  Utils.log("MBookActivity onConfigurationChanged end");
  }
  
  /**
   * The hit area is a square from 16 to 64 dp on each axis, converted to pixels for this device.
   */
  public boolean isWithinBinBounds(int x, int y) {
    Rect r = new Rect(Tools.getDIPPixles(this, 16), Tools.getDIPPixles(this, 16), 
        Tools.getDIPPixles(this, 64), Tools.getDIPPixles(this, 64));
    return r.contains(x, y);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The pending jump waits until the window is attached because BookView only starts at the page
    // before the requested one; it is then cleared so it runs once.
    if (jumpToPageIndex != -1000) {
    	Utils.log("MBookActivity: onAttachedToWindow(): " + jumpToPageIndex);
      BookView bv = (BookView)findViewById(R.id.bookView);
      bv.jumpToPage(jumpToPageIndex);
      jumpToPageIndex = -1000;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    BookView bv = (BookView)findViewById(R.id.bookView);
    bv.finalize();
    System.gc();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each item is hidden when its option is off. The null checks cover menu resources that lack
    // the item.
    if (!SplashActivity.getBooleanOption("sendlogmenuoption")) {
      MenuItem mi = menu.findItem(R.id.menuItemSendLog);
      if (mi != null) {
        mi.setVisible(false);
      }
    }
    if (!SplashActivity.getBooleanOption("saveview")) {
      MenuItem mi = menu.findItem(R.id.menuItemSavePage);
      if (mi != null) {
        mi.setVisible(false);
      }
    }
    if (!SplashActivity.getBooleanOption("boxnetshare") && 
        !SplashActivity.getBooleanOption("dropboxshare")) {
      MenuItem mi = menu.findItem(R.id.menuItemSynchronizeTaskState);
      if (mi != null) {
        mi.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles every menu id, whichever menu it came from. menuItemCancel matches no case, so picking
   * it does nothing here.
   */
  private void onOptionsItemSelected(int id) {
    switch (id) {
    case R.id.menuItemDropbox:
      silentDropBoxUpdate = new SilentDropBoxUpdate(MBookActivity.this);
      break;
    case R.id.menuItemBoxNet:
      Intent intent = new Intent(MBookActivity.this, com.box.androidlib.activities.BoxAuthentication.class);
      intent.putExtra("API_KEY", "YOUR_BOX_API_KEY");
      // The result comes back to onActivityResult under BOX_NET_AUTH_REQUEST_CODE.
      startActivityForResult(intent, BOX_NET_AUTH_REQUEST_CODE);
      break;
    case R.id.menuItemDefaultView: 
      BookView bookView = (BookView) findViewById(R.id.bookView);
      bookView.resetToDefaultView(getWindowManager().getDefaultDisplay().getWidth());
      break;
    case R.id.menuItemSettings:
      Intent settings = new Intent(MBookActivity.this, Settings.class);
      // Request code 0 makes onActivityResult rebuild the zoom controls and reset the view when
      // Settings returns.
      startActivityForResult(settings, 0);
      break;
    case R.id.menuItemGoToPage:
      showPageSelection(false);
      break;

    case R.id.menuItemSavePage:
      BookView bv = (BookView)findViewById(R.id.bookView);
    	bv.savePageImage();
      break;
    case R.id.menuItemSynchronizeTaskState: 
      long connectionType = Connectivity.getConnectionType(this);
      Utils.log("connectionType:" + connectionType);
      // no connection available
      if (connectionType == 0L) {
          // The error dialog is posted through the activity's handler instead of being shown
          // inside the menu callback.
          handler.post(new Runnable() {
            @Override public void run() {
              AlertDialog.Builder builder = new AlertDialog.Builder(MBookActivity.this);
              builder.setTitle(getString(R.string.error_title));
              builder.setMessage(getString(R.string.connectivity_error));
              builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();} }).show();
             }
           });
      } else {
        // Lists only the enabled services plus Cancel. A pick comes back into this method as
        // menuItemDropbox or menuItemBoxNet.
        IconContextMenu menu = new IconContextMenu(MBookActivity.this, 1111);
        if (SplashActivity.getBooleanOption("dropboxshare")) {
          menu.addItem(getResources(), getString(R.string.dropbox), R.drawable.dropbox_logo, R.id.menuItemDropbox);
        }
        if (SplashActivity.getBooleanOption("boxnetshare")) {
          menu.addItem(getResources(), getString(R.string.box_net), R.drawable.box_logo, R.id.menuItemBoxNet);
        }
        menu.addItem(getResources(), getString(R.string.cancel), R.drawable.ic_menu_close_clear_cancel, R.id.menuItemCancel);
        menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
          @Override
          public void onClick(int menuId) {
            onOptionsItemSelected(menuId);
          }
        });
        menu.createMenu(getString(R.string.share_task_state_dialog_title)).show();
      }
      break;
    case R.id.menuItemSendLog:
      Intent sendLogIntent = new Intent(this, SendLogActivity.class);
      startActivity(sendLogIntent);
      break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The id is handled first, then the framework default is returned.
    onOptionsItemSelected(item.getItemId());
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (silentDropBoxUpdate != null) {
      silentDropBoxUpdate.onResume(MBookActivity.this);
    }
  }

  /**
   * Replaces the reader with PageSelectionActivity and passes the current visual page so the list
   * can start there; finish() removes the reader from the stack.
   */
  private void showPageSelection(boolean onExit){
    try {
      BookView bv = (BookView)findViewById(R.id.bookView);
      Intent intent = new Intent();
      intent.setClass(this, PageSelectionActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("page_number", bv.getVisualPageNumber(false));
      startActivity(intent);
      finish();
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == BOX_NET_AUTH_REQUEST_CODE)  {
      // Result 1 expects data holding an AUTH_TOKEN extra. The token is committed to the private
      // "prefs" file before the silent Box update starts. Result 2 shows a login error, and other
      // results are ignored.
      if (resultCode == 1) {
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor authEditor = prefs.edit();
        authEditor.putString("AUTH_TOKEN", data.getStringExtra("AUTH_TOKEN"));
        authEditor.commit();
        new SilentBoxNetUpdate(MBookActivity.this);
      } else if (resultCode == 2) {
        Toast.makeText(getApplicationContext(), getString(R.string.box_net_unable_to_log_in), Toast.LENGTH_LONG).show();
      }
    } else if (requestCode == 0) {
      BookView bv = (BookView) findViewById(R.id.bookView);
    	  bv.setupZoomControls();
    	  
      bv.resetToDefaultView(getWindowManager().getDefaultDisplay().getWidth());
    }
  }

  /**
   * Builds two parallel lists, so the URL and the title at the same index belong to the same
   * content item. The start index picks the image shown first.
   */
  private void displayImage(List<PageContent> list, int index) {
	  ArrayList<String> urls = new ArrayList<String>();
	  ArrayList<String> titles = new ArrayList<String>();
	  for(int i=0 ; i<list.size(); i++) {
		  PageContent c = list.get(i);
		  urls.add(c.getPath());
		  titles.add(c.getTitle());
	  }
    Intent intent = new Intent();
    intent.setClass(this, ImageActivity.class);
    intent.putExtra("IMAGE_URL_LIST", urls);
    intent.putExtra("IMAGE_TITLE_LIST", titles);
    intent.putExtra("IMAGE_START_INDEX", index);
    startActivity(intent);
  }

  @Override
  public void OnPageActivityClicked(PageActivity activity, int contentIndex) {
    Log.w(this.toString(), "DO ACTION!");
    String type = activity.getType();
    final List<PageContent> list =  activity.getContentList();
    // With several images the user picks one by title from a dialog. A single image opens at once,
    // and an empty list does nothing.
    if(type.equals("_image") || type.equals("_tutti")){
      if (list.size()>1) {
        ArrayList<String> itemList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
          PageContent content = list.get(i);
          itemList.add(content.getTitle());
        }
        items = new CharSequence[itemList.size()];
        items = itemList.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            displayImage(list, item);
          }
        }).show();
      } else if (list.size() == 1) {
        displayImage(list, 0);
      }
    } else if(type.equals("_link")) {
      // contentIndex must be below the list size, or the tap is ignored.
      if(list.size()>contentIndex) {
        PageContent item = list.get(contentIndex);
        String url = item.getPath();
        String urlPrefix = "to_url:";
        String pageIdPrefix = "to_page_id:";
        if(url.startsWith(urlPrefix)) {		
          url = url.replace(urlPrefix, "");
          if(!(url.startsWith("http://") || url.startsWith("https://"))) 
            url="http://"+url;
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(browserIntent);
        } else if(url.startsWith(pageIdPrefix)) {
          url = url.replace(pageIdPrefix, "");

          // The rest of the path must be a plain integer, or parseInt throws
          // NumberFormatException.
          int pageId = Integer.parseInt(url);

          // Page 1 is the fallback when no entry matches. When several entries match, the last one
          // wins. For example, an entry with id "p12" gives getPageIdInt 12 and so matches
          // "to_page_id:12".
          int pageIndex = 1;
          for(PageIdIndex p: PageSelectionActivity.getPageIdIndexes()) {
            if(p.getPageIdInt()==pageId) {
              pageIndex = p.getIndex();
            }
          }

          ((BookView)findViewById(R.id.bookView)).jumpToPage(pageIndex);
        }
      }
    } else if(type.equals("_plink")) {
      // Works like the page-id branch of _link, but accepts no URL form.
      if(list.size()>contentIndex) {
        PageContent item = list.get(contentIndex);
        String url = item.getPath();
        String pageIdPrefix = "to_page_id:";
        if(url.startsWith(pageIdPrefix)) {
          url = url.replace(pageIdPrefix, "");

          int pageId = Integer.parseInt(url);

          int pageIndex = 1;
          for(PageIdIndex p: PageSelectionActivity.getPageIdIndexes()) {
            if(p.getPageIdInt()==pageId) {
              pageIndex = p.getIndex();
            }
          }

          ((BookView)findViewById(R.id.bookView)).jumpToPage(pageIndex);
        }
      }
    } else if(type.equals("_itask")) {
      // interactive tasks need no action here
    } else if(type.equals("_zoom")) {
      if(list.size()>1) {
        final ArrayList<String> itemList = new ArrayList<String>();
        for(int i=0 ; i<list.size(); i++) {
          itemList.add(list.get(i).getTitle());
        }
        items = new CharSequence[itemList.size()];
        items = itemList.toArray(items);
        // With several items the viewer opens at the tapped content instead of asking.
        displayImage(list, contentIndex);
      } else if(list.size()==1) {
        displayImage(list, 0);
      }
    } else if(type.equals("_movie")) {
      if(list.size()>0) {
        PageContent content = list.get(0);
        Intent intent = new Intent();
        intent.setClass(this, VideoPlayer.class);
        // Only the first item is played. Slashes become underscores, so "media/a.mp4" is passed as
        // "media_a.mp4"; _audio below does the same with IS_VIDEO false.
        intent.putExtra("VIDEO_URL", content.getPath().replaceAll("/", "_"));
        intent.putExtra("IS_VIDEO", true);
        startActivity(intent);
      } else {
    	  Utils.log("OnPageActivityClicked _movie, no content!");
      }
    } else if(type.equals("_audio")) {
      if(list.size()>0) {
        PageContent content = list.get(0);
        Intent intent = new Intent();
        intent.setClass(this, VideoPlayer.class);
        intent.putExtra("VIDEO_URL", content.getPath().replaceAll("/", "_"));
        intent.putExtra("IS_VIDEO", false);
        startActivity(intent);
      } else {
    	  Utils.log("OnPageActivityClicked _audio, no content!");
      }
    } else if (type.equals("_flash")) {
      // An empty content list still starts the task screen, with an empty path.
      String path = "";
      if(list.size()>0) {
        path = list.get(0).getPath();
      }
      Vector<String> paths = new Vector<String>();
      paths.add(path);
      Vector<Vector<String>> taskGroups = PageSelectionActivity.getTaskGroups();
      // If a task group contains the path, the whole group becomes the task list. The break leaves
      // only the inner loop, so a later group that holds the same path replaces an earlier one.
      for (int i = 0; i < taskGroups.size(); i++) {
        for (int j = 0; j < taskGroups.elementAt(i).size(); j++) {
          if (taskGroups.elementAt(i).elementAt(j).compareTo(path)==0) {
            paths = taskGroups.elementAt(i);
            break;
          }
        }
      }

      Intent intent = new Intent();
      intent.setClass(this, NativeInteractionActivity.class);
      // The static task list and index are set before the start, because NativeInteractionActivity
      // reads them in place of intent extras.
      NativeInteractionActivity.currentTaskIndex = paths.indexOf(path);
      NativeInteractionActivity.taskList = paths;
      startActivity(intent);
    }
  }

  @Override
  public void onClick(View v) {
    // Buttons are told apart by comparing identity with the views stored in onCreate.
    if (v == nextPageButton) {
      BookView bv = (BookView) findViewById(R.id.bookView);
      bv.jumpToNextPage();
    } else if (v == prevPageButton) {
      BookView bv = (BookView) findViewById(R.id.bookView);
      bv.jumpToPrevPage();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      // Back opens page selection, which finishes this activity, and then the key still goes to
      // the default handling.
      showPageSelection(true);
      break;
    }

    return super.onKeyDown(keyCode, event);
  }
}
