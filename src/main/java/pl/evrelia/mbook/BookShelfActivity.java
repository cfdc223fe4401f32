/*
 * Builds the bookshelf screen. It merges locally stored publications with the downloaded remote
 * catalogue into one row per publication id, and handles each row's download, remove and show
 * requests. The storage location is a static flag that survives restarts. Toggling it, finishing a
 * download or dismissing an error rebuilds the screen by relaunching this activity. A catalogue
 * refresh runs through Downloader with this class as listener. Progress arrives in updateProgress,
 * is throttled there, and reaches the dialog on the UI thread through the handler and run.
 * Publication downloads go through BookDownloader, which is kept in a field so onDestroy can shut
 * it down.
 */
package pl.evrelia.mbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pl.evrelia.mbook.downloader.Downloader;
import pl.evrelia.mbook.downloader.DownloaderListener;
import pl.evrelia.mbook.macmillan.R;

public class BookShelfActivity extends Activity implements DownloaderListener, Runnable, BookShelfItemListener{

	/**
	 * Set on every onCreate from getFilesFromSDCARD. It is both the folder scanned for local books
	 * and the target folder passed to BookDownloader.
	 */
	private static String BIN_FILES_FOLDER;
	private static final String DEFAULT_USERNAME = "reader";
	private static final String DEFAULT_PASSWORD = "PASSWORD_PLACEHOLDER";
	/**
	 * Both URLs read the mbook.updates system property and fall back to the fixed address when it
	 * is unset; only this one appends the catalogue file name.
	 */
	private static final String DEFAULT_URL = System.getProperty("mbook.updates", "https://updates.example/books") + "/remote_books.bin";
	private static final String UPDATE_URL = System.getProperty("mbook.updates", "https://updates.example/books");
	// highest publication format version this reader can open
	private static final int COMPATIBILITY_VERSION = 6;
	
	
	private LinearLayout itemsLayout;
	
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the UI thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	
	ProgressDialog progressDialog;
	/**
	 * downloaded and total hold the last progress values handed to the UI; updateProgress writes
	 * them and run reads them.
	 */
	long downloaded;
	long total;
	private Downloader downloader;
	private ErrorPopup errorPopup;
	private final int CONTEXT_MENU_ID = 11111;
	/**
	 * Static, so a toggled value survives restart(). onCreate still forces it to false when no
	 * external storage is mounted.
	 */
	private static boolean getFilesFromSDCARD = true;

	BookDownloader bookDownloader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A read-only card counts here, so SD mode can stay on with a read-only card; downloads
		// check write access separately in action.
		if(!hasStorage(false))
			getFilesFromSDCARD = false;
		

        if(getFilesFromSDCARD)
        	BIN_FILES_FOLDER = "/sdcard/";
        else
        	BIN_FILES_FOLDER = getFilesDir().getAbsolutePath();
		
        
		setContentView(R.layout.book_shelf_layout);
		
		
        // The overflow menu button is made visible and wired only on Honeycomb and later; on older
        // versions it keeps its layout visibility.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	final Resources res = getResources(); 
	        View menuButton = findViewById(R.id.menuButton);
	        menuButton.setVisibility(View.VISIBLE);
	        menuButton.setOnClickListener(
	        		new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							final IconContextMenu iconContextMenu = new IconContextMenu(BookShelfActivity.this,CONTEXT_MENU_ID);
			                iconContextMenu.addItem(res, getString(R.string.menu_item_default_view), R.drawable.ic_menu_view, R.id.menuItemDefaultView);
			                iconContextMenu.addItem(res, getString(R.string.menu_item_settings), R.drawable.ic_menu_preferences, R.id.menuItemSettings);
			                iconContextMenu.addItem(res, getString(R.string.menu_item_go_to_page), R.drawable.ic_menu_goto,R.id.menuItemGoToPage);
			                iconContextMenu.addItem(res, getString(R.string.menu_item_save_page), R.drawable.ic_menu_save,R.id.menuItemSavePage);
			                iconContextMenu.addItem(res, getString(R.string.menu_item_synchronize_task_state), R.drawable.ic_menu_refresh,R.id.menuItemSynchronizeTaskState);
			                iconContextMenu.addItem(res, getString(R.string.menu_item_send_log), R.drawable.ic_menu_send,R.id.menuItemSendLog);
			                
			                iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

			                    @Override
			                    public void onClick(int menuId) {
			                        pl.evrelia.mbook.task.view.Utils.log("test "+menuId);
			                    }
			                });
			                
			                
			                iconContextMenu.createMenu("Menu").show();
			                
			         
			                
			                
							
						}
					});
        }
        
        View sdcardButton = findViewById(R.id.sdcardButton);
        // The storage toggle is hidden when there is no storage. Otherwise its background depends
        // on the current flag, and a press flips the flag and relaunches, which re-runs this
        // method with the other folder.
        if(!hasStorage(false)){
        	sdcardButton.setVisibility(View.GONE);
        }else{
        	if(getFilesFromSDCARD)
        		sdcardButton.setBackgroundResource(R.drawable.phone_button_states); 
        	else
        		sdcardButton.setBackgroundResource(R.drawable.sdcard_button_states);
        	
	        sdcardButton.setOnClickListener(
	        		new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFilesFromSDCARD = !getFilesFromSDCARD;
						restart();
					}
				});
        	
        }
        
		itemsLayout = (LinearLayout)findViewById(R.id.linearLayout);
		
        
		findViewById(R.id.refreshButton).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						pl.evrelia.mbook.task.view.Utils.log("Refresh pressed!!");
						
						// Yes swaps the warning for a credentials dialog. The code field starts
						// empty, and the username and password start from the defaults. Update
						// passes the entered values and DEFAULT_URL to refresh.
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						        	dialog.dismiss();
							        final Dialog d = new Dialog(BookShelfActivity.this);
							        d.setTitle("UPDATE PUBLICATIONS LIST");
							        
							        d.setContentView(R.layout.credentials_enter_layout);
							        
							        
							        final EditText codeEditText = (EditText)d.findViewById(R.id.codeEditText); 
							        codeEditText.setText("");
							      
							        final EditText usernameEditText = (EditText)d.findViewById(R.id.usernameEditText); 
							        usernameEditText.setText(DEFAULT_USERNAME);
							        
							        final EditText passwordEditText = (EditText)d.findViewById(R.id.passwordEditText);
							        passwordEditText.setText(DEFAULT_PASSWORD);
							        
							        View updateButton = d.findViewById(R.id.updateButton);
							        updateButton.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											String code = codeEditText.getEditableText().toString();
											String username = usernameEditText.getEditableText().toString();
											String password = passwordEditText.getEditableText().toString();
											d.dismiss();
											refresh(code, username, password, DEFAULT_URL);
										}
									});
							        
							        d.show();
						        	
						            break;

						        case DialogInterface.BUTTON_NEGATIVE:
						            dialog.dismiss();
						            break;
						        }
						    }
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
						builder.setTitle("Attention");
						builder.setMessage("Downloading publications or list of publications usually requires lots of data transfer, please make sure you use Wi-Fi connectivity for this. Are you sure you want to continue?").setPositiveButton("Yes", dialogClickListener)
						    .setNegativeButton("No", dialogClickListener).show();
						
					}
				});
		
		// Must run after itemsLayout is bound, because refreshList clears and fills it.
		refreshList();
		
	}
	
	/**
	 * Returns true for mounted media, and for read-only media only when requireWriteAccess is
	 * false. Any other state, or an exception from the query, yields false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		try{
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			}
			if (!requireWriteAccess
					&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Clears the rows first so a repeated call does not duplicate them. An exception is printed
	 * and leaves whatever rows were already added.
	 */
	private void refreshList() {
		try{
			itemsLayout.removeAllViews();
			List<BookShelfItemView> list = loadXMLAndGenerateItems();
			pl.evrelia.mbook.task.view.Utils.log("refreshList list size:"+list.size());
			if(list.size()>0){
				for(BookShelfItemView item : list){
					pl.evrelia.mbook.task.view.Utils.log("refreshList list adding view:"+item);
					itemsLayout.addView(item);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * A Hashtable serves as a set of ids from both sources, so an id present in both yields one
	 * row. Example: remote a,b and local b,c give rows a (remote only), b (both) and c (local
	 * only), with the missing side passed as null. Row order follows Hashtable key enumeration,
	 * not either source. On an exception, the rows built so far are returned.
	 */
	private List<BookShelfItemView> loadXMLAndGenerateItems() {
		Vector<BookShelfItemView> output = new Vector<BookShelfItemView>();

		try {
			Hashtable<String, LocalBook> localBooks = Utils.getLocalBooks(this,new File(BIN_FILES_FOLDER));
			Hashtable<String, RemoteBook> remoteBooks = Utils.getRemoteBooks(this);
			Hashtable<String, Object> uniqueIds = new Hashtable<String, Object>();
			
			Enumeration<RemoteBook> remoteElements = remoteBooks.elements();
			while(remoteElements.hasMoreElements()){
				RemoteBook rb = remoteElements.nextElement();
				String id = rb.getId();
				Object result = uniqueIds.put(id, new Object());
				
				pl.evrelia.mbook.task.view.Utils.log("loadXMLAndGenerateItems:ADDED REMOTEBOOK ID:"+id+" result:"+result);
			}

			Enumeration<LocalBook> localElements = localBooks.elements();
			while(localElements.hasMoreElements()){
				LocalBook lb = localElements.nextElement();
				String id = lb.getId();
				Object result = uniqueIds.put(id, new Object());
								
				pl.evrelia.mbook.task.view.Utils.log("loadXMLAndGenerateItems:ADDED LOCALBOOK ID:"+id+" result:"+result);
			}
			
			Enumeration<String> ids = uniqueIds.keys();
			while(ids.hasMoreElements()){
				String id = ids.nextElement();
				pl.evrelia.mbook.task.view.Utils.log("loadXMLAndGenerateItems:RETRIEVING ID:"+id+" local:"+localBooks.get(id)+"  remote:"+remoteBooks.get(id));
				output.add(generateNewItem(localBooks.get(id),remoteBooks.get(id)));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Inflates without a parent, then init binds the books and makes this activity the row's
	 * listener. init must come after inflation because it looks up child views.
	 */
	private BookShelfItemView generateNewItem(LocalBook localBook,RemoteBook remoteBook) {
		BookShelfItemView bookShelfItemView = (BookShelfItemView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.book_shelf_item_layout, null);
		bookShelfItemView.init(localBook,remoteBook,this);
		return bookShelfItemView;
	}

	/**
	 * Shows a horizontal progress dialog whose Cancel button dismisses it and stops the current
	 * downloader. The new Downloader gets this activity as its listener, so progress, errors and
	 * completion return through updateProgress, onError and onCompleted.
	 */
	private void refresh(String code,String username,String password,String url) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Updating...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton("Cancel", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.dismiss();
				if(downloader!=null)
					downloader.stop();
			}});
		progressDialog.show();
		downloader = new Downloader(url,username,password,this);
	}

	@Override
	public synchronized void updateProgress(long downloaded, long total) {
		if(total>0 && Math.abs(this.downloaded-downloaded)/(float)total > 0.01f){
			this.downloaded = downloaded;
			this.total = total;
	 		handler.post(this);
		}
	}
	
	@Override
	public void run() {
		if(progressDialog!=null && !progressDialog.isShowing())
			progressDialog.show();
		
        progressDialog.setMax((int)total);
        progressDialog.setProgress((int)downloaded);
	}

	@Override
	public void onError(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				errorPopup = new ErrorPopup(BookShelfActivity.this,"Error!",message,"OK"){
					@Override
					public void onClick() {
						super.onClick();
						restart();
					}
				};
			}
		});
		pl.evrelia.mbook.task.view.Utils.deleteRemoteBookShelfFile(BookShelfActivity.this);
		
	}

	@Override
	public void onCompleted(String checksum) throws Exception {
		if(progressDialog!=null)
			progressDialog.dismiss();
		pl.evrelia.mbook.task.view.Utils.unpackRemoteBookShelfFile(this);
		pl.evrelia.mbook.task.view.Utils.deleteRemoteBookShelfFile(BookShelfActivity.this);
		restart();
	}
	
	/**
	 * CLEAR_TOP plus finish replaces this instance with a new one, so onCreate and refreshList run
	 * again with the current static flag and files.
	 */
	private void restart() {
		Intent i = new Intent(BookShelfActivity.this, BookShelfActivity.class)
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(i);

		finish();
		
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(new File(getFilesDir(),"remote_bookshelf.bin"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(downloader!=null)
			downloader.stop();
		if(progressDialog!=null)
			progressDialog.dismiss();
		if(errorPopup!=null)
			errorPopup.alertDialog.dismiss();
		pl.evrelia.mbook.task.view.Utils.deleteRemoteBookShelfFile(BookShelfActivity.this);
		if(bookDownloader!=null){
			bookDownloader.onDestroy();
		}
	}

	@Override
	public void action(final ACTION action, final BookShelfItemView item) {
		switch(action){
		// Write access is checked only in SD mode; the private files folder gets no check.
		case download:
			if(getFilesFromSDCARD && !hasStorage(true)){
				errorPopup = new ErrorPopup(this,"Error!","There is no SDCARD installed or current SDCARD has no write access!","OK");
				break;
			}
			
				
			// Yes opens a credentials dialog. Download creates a BookDownloader for the row's
			// remote book into BIN_FILES_FOLDER and starts it. The subclass first runs the base
			// onCompleted, then posts a dialog whose OK relaunches the shelf.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	dialog.dismiss();
			        	
			        	final Dialog d = new Dialog(BookShelfActivity.this);
			        	
			        	
			        	d.setContentView(R.layout.credentials_enter_layout);
                        
                        d.setTitle("Identification");	 
                        
                        TextView infoTextView = (TextView)d.findViewById(R.id.textViewInfo);    	
                        infoTextView.setText("Enter you username and password below (and code if provided).");    
                        final EditText usernameEditText = (EditText)d.findViewById(R.id.usernameEditText);
                        usernameEditText.setText(DEFAULT_USERNAME);
                        final EditText passwordEditText = (EditText)d.findViewById(R.id.passwordEditText);
                        passwordEditText.setText(DEFAULT_PASSWORD);
                        Button updateButton = (Button)d.findViewById(R.id.updateButton);
                        
                        updateButton.setText("Download");
                        
                        updateButton.setOnClickListener(
                        		new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										String username = usernameEditText.getEditableText().toString();
										String password = passwordEditText.getEditableText().toString();
										d.dismiss();
										
										// Kept in the field so onDestroy can call its onDestroy. A
										// second download replaces the reference.
										bookDownloader = new BookDownloader(item.getRemoteBook(), BookShelfActivity.this, handler, username, password,BIN_FILES_FOLDER){
											@Override
											public void onCompleted(String checksum) throws Exception {
												super.onCompleted(checksum);
												handler.post(
														new Runnable() {
															@Override
															public void run() {
																AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
																builder.setTitle("Publication downloaded.");
																builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		restart();
																	}
																}).show();
															}
														}
												);
											}
										};
										
										bookDownloader.startDownload();
										
										
										
										
									}
								});
                        
                        d.show();
                        
			            
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            dialog.dismiss();
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Attention");
			builder.setMessage("Downloading publications or list of publications usually requires lots of data transfer, please make sure you use Wi-Fi connectivity for this. Are you sure you want to continue?").setPositiveButton("Yes", dialogClickListener)
			    .setNegativeButton("No", dialogClickListener).show();
			
			break;
			
			
			
		case remove:
			// Remove can only come from a row that has a local book, because the delete button is
			// shown only for such rows.
			final LocalBook localBook = item.getLocalBook();
			DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	dialog.dismiss();
			        	// Both outcomes end in a dialog whose OK relaunches the screen, so the
			        	// rows are rebuilt from disk.
			        	boolean deleted = pl.evrelia.mbook.task.view.Utils.deleteFile(localBook.getPath());
			        	
			        	AlertDialog.Builder builder2 = new AlertDialog.Builder(BookShelfActivity.this);
			        	builder2.setTitle((deleted?"Publication removed.":"Unable to delete publication!"));
	                    builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                    restart();
	                            }
	                    }).show();
			        	
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            dialog.dismiss();
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("Please confirm");
			builder2.setMessage("Are you sure you want to delete "+localBook.getTitle()+" publication?").setPositiveButton("Yes", dialogClickListener2)
			    .setNegativeButton("No", dialogClickListener2).show();
			
			break;
			
		// show is sent only for rows with a local book (see BookShelfItemView.onClick), so
		// getLocalBook is non-null here.
		case show:
			// Strips every non-digit from the format version and compares the result with
			// COMPATIBILITY_VERSION. For example, "v7" becomes 7 and is refused, while "6" opens.
			// A refusal offers to open UPDATE_URL in a browser, after which this screen finishes.
			if(COMPATIBILITY_VERSION<Integer.parseInt(item.getLocalBook().getFormatVersion().replaceAll("\\D",""))){
				DialogInterface.OnClickListener dialogClickListener3 = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	dialog.dismiss();
				        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_URL));
				        	startActivity(browserIntent);
				        	finish();
				        	
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            dialog.dismiss();
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				builder3.setTitle("Error");
				builder3.setMessage("You are trying to open a publication in a format that is unsupported by this version of publication reader, please update your application to a version supporting "+item.getLocalBook().getFormatVersion()+" or newer format. Do you want to open update location?")
				.setPositiveButton("Yes", dialogClickListener3)
			    .setNegativeButton("No", dialogClickListener3).show();
				
				break;
			}
			
			
			// Hands the book's path to SplashActivity and finishes the shelf.
			Intent i = new Intent(this, SplashActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(SplashActivity.ASSETS_PATH_KEY, item.getLocalBook().getPath());
			startActivity(i);
			finish();
			break;
		}
	}

}
