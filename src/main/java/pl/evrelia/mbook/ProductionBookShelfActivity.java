/*
 * An Android screen that lists the saved book entries as item views and lets the user add books by
 * entering a code, refresh updatable books, and download, remove or open a book. Each network
 * action follows the same path. It builds a progress dialog with a cancel button, creates a web
 * client with a WebServiceResponseListener, and posts the response, error or cancel handling to
 * the shared handler. Most of these paths end in restart(), which relaunches this activity so the
 * list is rebuilt from the saved BookEntries. Request codes are built by validating the entered
 * code, the publisher code and a 16-character device id, then interleaving them in generate38 or
 * generate44. A static storage flag, flipped by a button, picks where book files go, and a timed
 * chain of hint bubbles starts once the window is attached.
 */
package pl.evrelia.mbook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.evrelia.mbook.auth.Book;
import pl.evrelia.mbook.auth.BookEntries;
import pl.evrelia.mbook.auth.BookEntry;
import pl.evrelia.mbook.auth.BookRegister;
import pl.evrelia.mbook.auth.BooksGetter;
import pl.evrelia.mbook.auth.BooksUpdater;
import pl.evrelia.mbook.auth.DownloadableBook;
import pl.evrelia.mbook.auth.UpdatableBooks;
import pl.evrelia.mbook.auth.WebServiceResponseListener;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.macmillan.TermsActivity;
import pl.evrelia.mbook.task.view.Utils;

/**
 * Implements Runnable so that this instance can be posted to the handler to redraw progress, and
 * implements the item listener so each shelf item reports its download, remove and show actions
 * through action().
 */
public class ProductionBookShelfActivity extends Activity implements Runnable, ProductionBookShelfItemListener  {

	/**
	 * The demo code is requested automatically only when it differs from DEFAULT_DEMO_AUTH_CODE;
	 * the two are compared in onAttachedToWindow.
	 */
	private static final String DEMO_AUTH_CODE = "0000000000000000";
	private static final String DEFAULT_DEMO_AUTH_CODE = "0000000000000000";
	
	/**
	 * Preference key set after the first successful non-demo getBooks; once it is true,
	 * showNextTip skips the hint on the code button.
	 */
	private static final String SUCCESSFULL_DOWNLOAD_KEY = "successfull_download";
	
	/**
	 * Preference key for the device id sent with requests. It is written only after a successful
	 * getBooks, so later requests reuse the same id instead of recomputing it with getImei.
	 */
	private static final String DEVICE_UDID = "udid";

	/**
	 * Set this to true if you want Book Files to be stored at /sdcard/ folder
	 */
	private static boolean getFilesFromSDCARD = true;
	
	
	/**
	 * Returned by getPublisherCode, which accepts it only if it has exactly six characters, each a
	 * digit or an uppercase letter.
	 */
	private static final String APPLICATION_CODE = "05331A";
	
	private LinearLayout itemsLayout;
	/**
	 * Shared by all three request flows. Each flow replaces it with a new dialog, and
	 * hideProgressDialog and run() act on whichever dialog was created last.
	 */
	private MegaBytesCustomProgressDialog progressDialog;
	
	/**
	 * The client objects are kept in fields so that the dialog's cancel buttons and onDestroy can
	 * stop a request that is still running.
	 */
	private BooksGetter bookGetter;
	private BooksUpdater booksUpdater;
	private BookRegister bookRegister;
	
	ProductionBookDownloader bookDownloader; 
	
	/**
	 * Written by updateProgress and read by run() when that runnable is posted to the handler.
	 */
	long downloaded;
	long total;
	
	private ErrorPopup errorPopup;
	
	/**
	 * Static and set in onCreate. hasEnoughSpace and downloadBook read it, so both rely on
	 * onCreate having run first.
	 */
	private static String BIN_FILES_FOLDER;
	
	/**
	 * Created while the activity is being constructed, so it is bound to that thread's looper and
	 * posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When external storage is neither mounted nor mounted read-only, internal memory is
		// forced, whatever the toggle said.
		if (!hasStorage(false)) {
			getFilesFromSDCARD = false;
		}
		if (getFilesFromSDCARD) {
			// External storage uses a fixed root path; internal storage uses the app's private
			// files directory.
			BIN_FILES_FOLDER = "/sdcard/";
		} else {
			BIN_FILES_FOLDER = getFilesDir().getAbsolutePath();
		}
		
		setContentView(R.layout.production_book_shelf_layout);

		// The button is hidden when there is no external storage. Its background shows the
		// destination the user would switch to: the phone button while the SD card is in use, and
		// the SD card button otherwise.
		View sdcardButton = findViewById(R.id.sdcardButton);
		if (!hasStorage(false)) {
			sdcardButton.setVisibility(View.INVISIBLE);
		} else {
			if (getFilesFromSDCARD) {
				sdcardButton.setBackgroundResource(R.drawable.phone_button_states);
			} else {
				sdcardButton.setBackgroundResource(R.drawable.sdcard_button_states);
			}
			sdcardButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the static flag is flipped. restart() creates a new activity whose
					// onCreate recomputes BIN_FILES_FOLDER from it, and the flag keeps its value
					// across that restart.
					getFilesFromSDCARD = !getFilesFromSDCARD;
					restart();
				}
			});
		}
		
		itemsLayout = (LinearLayout) findViewById(R.id.linearLayout);
	
		View codeButton =  findViewById(R.id.codeButton);
		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ProductionBookShelfActivity.this);
			    alert.setTitle(ProductionBookShelfActivity.this.getString(R.string.enter_code_title));
			    alert.setMessage(ProductionBookShelfActivity.this.getString(R.string.enter_code_info));
			    // Set an EditText view to get user input 
			    final EditText input = new EditText(ProductionBookShelfActivity.this);
			    // The input only asks the keyboard for capitals; checkCode uppercases and filters
			    // the text anyway.
			    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			    alert.setView(input);
			    alert.setPositiveButton(ProductionBookShelfActivity.this.getString(R.string.accept), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	String code = input.getText().toString();
			    	dialog.dismiss();
			    	// An invalid code makes getBooks throw inside its own try, so the user sees
			    	// the validation message in an error dialog and not a crash.
			    	getBooks(code, false);
			      }
			    });
			    alert.setNegativeButton(ProductionBookShelfActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    	  // Canceled.
			    	dialog.dismiss();
			      }
			    });
			    alert.show();
			}
		});
		
		View refreshButton =  findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateBooks();
			}	
		});
		// The refresh button stays visible only if at least one saved entry is updatable. If
		// loading fails, the exception is logged and the button is left visible.
		try {
			BookEntries bes = new BookEntries(this);
			bes.load();
			UpdatableBooks ubs = bes.getUpdatableBooks();
			if (ubs.size() == 0) {
				refreshButton.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Builds the item views from the saved entries; showNextTip later checks which buttons are
		// visible.
		refreshList();
	}

	
	/**
	 * Allows a download only if the request is below 95% of the free space in BIN_FILES_FOLDER.
	 * For example, 1000 free blocks of 4096 bytes give 4,096,000 bytes, and 95% of that is
	 * 3,891,200. A request of 3,900,000 bytes therefore returns false.
	 */
	public static boolean hasEnoughSpace(long bytes) {
		File path = new File(BIN_FILES_FOLDER);
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		
		return (((availableBlocks * blockSize) * 0.95) > (bytes));
	}
	
	
	/**
	 * Returns true for a mounted medium. A read-only mount counts only when requireWriteAccess is
	 * false. Any exception is logged and treated as no storage.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
	    try {
	    	String state = Environment.getExternalStorageState();
	    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    		return true;
		    } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        return true;
		    } 
	    } catch (Exception e) {
			e.printStackTrace();
		}
	    return false;
	}
	
	
	/**
	 * Clears the layout before adding views, so calling this twice does not duplicate items. An
	 * exception leaves whatever views were already added.
	 */
	private void refreshList() {
		try {
			itemsLayout.removeAllViews();
			List<ProductionBookShelfItemView> list = loadAndGenerateItems();
			if (list.size()>0) {
				for (ProductionBookShelfItemView item : list) {
					itemsLayout.addView(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Trying to load items
	 * @return
	 */
	private List<ProductionBookShelfItemView> loadAndGenerateItems() {
		// If loading fails partway, the items generated so far are returned, which may be an empty
		// list.
		Vector<ProductionBookShelfItemView> output = new Vector<ProductionBookShelfItemView>();
		try {
			BookEntries bes = new BookEntries(this);
			bes.load();
			for (BookEntry be : bes) {
				output.add(generateNewItem(be));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * generate one item in the List of Items
	 * @param be
	 * @return
	 */
	private ProductionBookShelfItemView generateNewItem(BookEntry be) {
		// The inflated layout root must be a ProductionBookShelfItemView, or the cast throws. It
		// is inflated with a null parent and attached later by refreshList.
		ProductionBookShelfItemView bookShelfItemView = (ProductionBookShelfItemView) ((LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.production_book_shelf_item_layout, null);
		bookShelfItemView.init(be, this);
		return bookShelfItemView;
	}
	
	/**
	 * Requests the book list for an entered code. The demo flag suppresses the success
	 * confirmation and error dialogs.
	 */
	private void getBooks (String codeInput, final boolean demo) {
		try {
			// checkCode throws IllegalArgumentException with a localized message. The catch below
			// shows that message and then restarts.
			String code = checkCode(codeInput, this);
			String publisherCode = getPublisherCode();
			// The stored device id takes priority. Only when none is stored is it computed by
			// getImei, and it is saved only after a successful response.
			String imei = getDeviceUDID();
			boolean imeiWasNull = imei == null;
			if (imei == null) {
				imei = getImei();
			}
			final boolean saveImei = imeiWasNull;
			final String imeiToSave = imei;
			progressDialog = new MegaBytesCustomProgressDialog(this, getString(R.string.get_books_progress_title));
			progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideProgressDialog();
					if (bookGetter != null) {
						bookGetter.stop();
						bookGetter = null;
					}
				}});
			progressDialog.show();
			// The request code is generate38 of the device id, publisher code and validated code.
			// The plain code is passed to the client as well.
			bookGetter = new BooksGetter(this, new WebServiceResponseListener() {
				
				@Override
				public void onWebServiceResponse(Object response, Object source) throws Exception {
					
					TermsActivity.demoDownloadOccoured();
					
					// The response is cast to a list of books. applyBooks merges it into the
					// loaded entries, which are saved before any UI is shown.
					Vector<Book> books = (Vector<Book>) response;
					BookEntries bes = new BookEntries(ProductionBookShelfActivity.this);
					bes.load();
					bes.applyBooks(books);
					bes.save();
					
					if (saveImei) {
						saveDeviceUDID(imeiToSave);
					}
				
					// A non-demo success records the first-download flag and shows a confirmation
					// that restarts. A demo success closes the dialog and restarts at once.
					if (!demo) {
						setSuccessfullDownload();
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								hideProgressDialog();
								AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
								builder.setTitle(getString(R.string.get_books_confirmation));
								builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										restart();
									}
								}).
								show();
							}
						});
					} else {
						hideProgressDialog();
						restart();
					}
				}
				
				@Override
				public void onWebServiceError(final String error, Object source) {
					// In demo mode an error only closes the progress dialog, so no dialog asks the
					// user about an automatic request.
					if (!demo) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								hideProgressDialog();
								AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
								builder.setTitle(getString(R.string.error_title));
								builder.setMessage(error);
								builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										restart();
									}
								}).
								show();
							}
						});
					} else {
						hideProgressDialog();
					}
				}
				
				@Override
				public void onWebServiceCancel(Object source) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							hideProgressDialog();	
						}
					});
				}

				@Override
				public void onWebServiceUpdateProgress(long downloaded, long total) {
					// Progress from this request goes through the same synchronized path as the
					// other requests.
					updateProgress(downloaded, total);
				}
				
				
			}, generate38(imei, publisherCode, code), code);
			// A false return means the request was not sent. It is turned into an exception
			// carrying the connectivity message, so it reuses the error dialog in the catch.
			if (bookGetter.sendRequest(this) == false) {
				throw new Exception(getString(R.string.connectivity_error));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					hideProgressDialog();
					AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
					builder.setTitle(getString(R.string.error_title));
					builder.setMessage(e.getMessage());
					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restart();
						}
					}).
					show();
				}
			});
		}
	}
	
	/**
	 * Safe to call before any dialog exists, and called repeatedly from several callbacks.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	
	/**
	 * commit() writes synchronously, so the flag is on disk before the confirmation dialog is
	 * posted.
	 */
	private void setSuccessfullDownload() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(SUCCESSFULL_DOWNLOAD_KEY, true);
		editor.commit();
	}
	
	
	private boolean hadSuccessfullDownload() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SUCCESSFULL_DOWNLOAD_KEY, false);
	}
	
	
	private void saveDeviceUDID(String udid) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DEVICE_UDID, udid);
		editor.commit();
	}
	
	
	/**
	 * Returns null when getBooks has never succeeded on this install.
	 */
	private String getDeviceUDID() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(DEVICE_UDID, null);
	}
	

	/**
	 * Sends the updatable entries to the server and, on any outcome, shows a dialog that restarts
	 * the shelf. A cancel only closes the progress dialog.
	 */
	private void updateBooks() {
		try {
			BookEntries bes = new BookEntries(this);
			bes.load();

			UpdatableBooks ubs = bes.getUpdatableBooks();
			progressDialog = new MegaBytesCustomProgressDialog(this, getString(R.string.update_books_progress_title));
			progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideProgressDialog();
					if (booksUpdater != null) {
						booksUpdater.stop();
					}
				}
			});
			progressDialog.show();
			// The updater gets the current list of updatable books, the publisher code and this
			// context. The saved entries are not changed in this listener.
			booksUpdater = new BooksUpdater(new WebServiceResponseListener() {

				@Override
				public void onWebServiceResponse(Object response, Object source) throws Exception {

					handler.post(new Runnable() {

						@Override
						public void run() {
							hideProgressDialog();
							AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
							builder.setTitle(getString(R.string.books_list_updated_confirmation));
							builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									restart();
								}
							}).
							show();
						}
					});

				}

				@Override
				public void onWebServiceError(final String error, Object source) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							hideProgressDialog();
							AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
							builder.setTitle(getString(R.string.error_title));
							builder.setMessage(error);
							builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									restart();
								}
							}).
							show();
						}
					});
				}

				@Override
				public void onWebServiceCancel(Object source) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							hideProgressDialog();		
						}
					});
				}

				@Override
				public void onWebServiceUpdateProgress(long downloaded, long total) {
					updateProgress(downloaded, total);
				}

			}, ubs, getPublisherCode(), this);
			if (booksUpdater.sendRequest(this) == false) {
				throw new Exception(getString(R.string.connectivity_error));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// The error dialog is posted twice over; the inner runnable builds it, and both
			// runnables close the progress dialog.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					hideProgressDialog();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							hideProgressDialog();
							AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
							builder.setTitle(getString(R.string.error_title));
							builder.setMessage(e.getMessage());
							builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									restart();
								}
							}).
							show();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Registers one shelf entry with the server and either reports when it becomes available or
	 * offers to download it. Unlike getBooks, the device id comes only from the preference here,
	 * with no fallback to getImei.
	 */
	public void registerBook(BookEntry bookEntry) {
		try {
			String code = bookEntry.getAuthCode();
			// getProductCode throws unless the entry's product code has exactly six digits or
			// uppercase letters; the catch at the end shows that error.
			String productCode = getProductCode(bookEntry.getProductCode());
			String publisherCode = getPublisherCode();
			String imei = getDeviceUDID();
			
			progressDialog = new MegaBytesCustomProgressDialog(this, getString(R.string.register_book_progress_title));
			progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideProgressDialog();
					if (bookRegister != null) {
						bookRegister.stop();
					}
				}
			});
			progressDialog.show();
			
			bookRegister = new BookRegister(this,
					new WebServiceResponseListener() {
						@Override
						public void onWebServiceResponse(Object response, Object source) throws Exception {
							// A String response means the publication is not out yet. The string
							// is appended to the dialog title, and no restart follows.
							if (response instanceof String) {
								final String availableFromString = (String)response;
								hideProgressDialog();
								
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										hideProgressDialog();
										
										AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
										builder.setTitle(getString(R.string.publication_not_available_yet) + " " + availableFromString);
										builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).
										show();
									}
								});
							} else {
								// Any other response is treated as a DownloadableBook, and the
								// user is asked to confirm the download after the free-space
								// check.
								final DownloadableBook downloadableBook = (DownloadableBook) response;
								// ask the user whether to download the book
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										
										hideProgressDialog();
										
										AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
										// The content size is taken as megabytes. A size of 50
										// becomes 50 × 1024 × 1024 = 52,428,800 bytes for
										// hasEnoughSpace.
										if (hasEnoughSpace(downloadableBook.getBookContentSize()*1024*1024)) {
											builder.setTitle(getString(R.string.attention));
											builder.setMessage(getString(R.string.downloading_pre_message)+" "+
											downloadableBook.getBookContentSize()+getString(R.string.downloading_post_message));
											builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													// Starts the download from inside the dialog.
													// Refusing it restarts the shelf instead.
													downloadBook(downloadableBook);
												}
											})
											.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													restart();	
												}
											}).
											show();
										} else {
											builder.setTitle(getString(R.string.error_title));
											builder.setMessage(getString(R.string.no_space_left_on_destination));
											builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();	
												}
											}).
											show();
										}
									}
								});
							}
						}
						
						@Override
						public void onWebServiceError(final String error, Object source) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									hideProgressDialog();
									
									AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
									builder.setTitle(getString(R.string.error_title));
									builder.setMessage(error);
									builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											restart();	
										}
									}).
									show();
								}
							});
						}
						
						@Override
						public void onWebServiceCancel(Object source) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									hideProgressDialog();	
								}
							});
						}
						
						@Override
						public void onWebServiceUpdateProgress(long downloaded, long total) {
							updateProgress(downloaded, total);
						}
					}, generate44(imei, publisherCode, code, productCode), getPhoneLanguage(), getUserEmail());
			if (bookRegister.sendRequest(this) == false) {
				throw new Exception(getString(R.string.connectivity_error));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {

				@Override
				public void run() {
					hideProgressDialog();
					AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
					builder.setTitle(getString(R.string.error_title));
					builder.setMessage(e.getMessage());
					builder.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									restart();
								}
							}).show();
				}
			});
		}
	}



	/**
	 * Subclasses the downloader so that, after the superclass's own completion handling, a
	 * confirmation dialog is posted that restarts the shelf. The storage folder chosen in onCreate
	 * is passed in.
	 */
	public void downloadBook(DownloadableBook downloadableBook) {
		bookDownloader = new ProductionBookDownloader(downloadableBook, this, handler, BIN_FILES_FOLDER) {
			@Override
			public void onCompleted(String checksum) throws Exception {
				super.onCompleted(checksum);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
						builder.setTitle(getString(R.string.book_downloaded_confirmation));
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								restart();
							}
						}).
						show();
					}
				});
				
			}
		};
		bookDownloader.startDownload();
	}
	
	
	/**
	 * Synchronized because progress can arrive from several clients. total is clamped to at least
	 * 1, but only a positive total stores downloaded and posts a redraw. For example, (0, 0) sets
	 * total to 1 and posts nothing, while (512, 2048) stores both values and posts run().
	 */
	public synchronized void updateProgress(long downloaded, long total) {
		this.total = Math.max(1, total);
		if (total > 0) {
			this.downloaded = downloaded;
			handler.post(this);
		}
	}
	
	/**
	 * Brings the current progress dialog back on screen if it is not showing. The long values are
	 * cast to int for the dialog.
	 */
	@Override
	public void run() {
		if (progressDialog != null && !progressDialog.isShowing()) { 
			progressDialog.show(); 
		}
		progressDialog.setMax((int)total);
		progressDialog.setProgress((int)downloaded);
	}	
	
	
	/* Action Listener events start */
	@Override
	public void action(ProductionBookShelfItemListener.ACTION action, ProductionBookShelfItemView item) {
		// Dispatches the three item actions: download registers the book, remove asks for
		// confirmation, and show opens the book or discards it.
		switch (action) {
		case download:
			
			// When the SD card is the chosen destination, a download needs writable external
			// storage; otherwise only an error popup is shown.
			if(getFilesFromSDCARD && !hasStorage(true)) {
				errorPopup = new ErrorPopup(ProductionBookShelfActivity.this, getString(R.string.error_title), getString(R.string.no_sd_message), getString(R.string.ok));
			} else {
				registerBook(item.getBookEntry());
			}
			break;
		case remove:
			final BookEntry bookEntry = item.getBookEntry();
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE: {
			        	dialog.dismiss();
			        	// The saved entry is updated only when the local files were deleted. The
			        	// result dialog appears either way and its OK restarts the shelf.
			        	boolean deleted = bookEntry.deleteLocalBook(ProductionBookShelfActivity.this);
			        	if (deleted) {
				        	try {
								BookEntries bes = new BookEntries(ProductionBookShelfActivity.this);
								bes.load();
								bes.updateElement(bookEntry);
								bes.save();
							} catch (Exception e) {
								e.printStackTrace();
							}
			        	}
			        	AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
						builder.setTitle(deleted?getString(R.string.book_removed_confirmation):getString(R.string.book_removing_error));
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								restart();
							}
						}).
						show();
			            break;
			        }
			        case DialogInterface.BUTTON_NEGATIVE:
			            dialog.dismiss();
			            break;
			        }
			    }
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.delete_book_title));
			builder.setMessage(getString(R.string.delete_book_pre_message)+" "+
					bookEntry.getTitle()+
					" "+getString(R.string.delete_book_post_message))
					.setPositiveButton(getString(R.string.yes), dialogClickListener)
			.setNegativeButton(getString(R.string.no), dialogClickListener).show();
			break;
		case show:
			final BookEntry be = item.getBookEntry();
			// An expired entry, or one that wasWasUsedInTheFuture reports, loses its local files
			// and is removed from the saved list before the explanation dialog restarts the shelf.
			final boolean usedInTheFuture = be.wasUsedInTheFuture();
			if (be.hasExpired() || usedInTheFuture) {
				try {
					be.deleteLocalBook(this);
					BookEntries bes = new BookEntries(this);
					bes.load();
					bes.deleteBook(be);
					bes.save();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookShelfActivity.this);
						if (usedInTheFuture) {
							builder.setTitle(getString(R.string.book_used_in_the_future_title));
							builder.setMessage(getString(R.string.book_used_in_the_future_message));
						} else {
							builder.setTitle(getString(R.string.book_expired_title));
							builder.setMessage(getString(R.string.book_expired_message));
						}
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								restart();
							}
						}).
						show();
					}
				});
				
			} else {
				
				//save last used date
				try {
					// The last-usage time is saved before the book opens, so the next check in
					// this branch sees it.
					be.updateLastUsage();
					BookEntries bes = new BookEntries(this);
					bes.load();
					bes.updateElement(be);
					bes.save();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The product code is handed over through a static field and the book path through
				// an intent extra. finish() then closes the shelf.
				SplashActivity.productCode = be.getProductCode();
				Intent i = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra(SplashActivity.ASSETS_PATH_KEY, item.getBookEntry().getLocalBookPath());
				startActivity(i);
				finish();
			}
			break;
		}
	}
	
	/* Action Listener events end */
	
	private static String checkCode(String code, Context context) {
		// Uppercases the code, drops every character that is not a digit or letter, and requires
		// exactly 16 characters. Index 14 must be a digit equal to the sum, mod 10, of the
		// character codes of the other 15 characters. For example, in "AAAAAAAAAAAAAA5A" the
		// fifteen 'A's sum to 15 × 65 = 975, giving 5, so the code is valid. Separators such as
		// hyphens are removed before the length check.
		String inputCode = code;
		
		char sumChar;
		inputCode = inputCode.toUpperCase();
		//clean input code from invalid characters:
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < inputCode.length(); i++) {
			char c = inputCode.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) {
				sb.append(c);
			}
		}
		inputCode = sb.toString();
		
		if (inputCode.length() != 16) {
			throw new IllegalArgumentException(context.getString(R.string.code_error_length));
		}
		// the character at position 14 is the checksum digit
		if ((sumChar = inputCode.charAt(14)) < '0' || sumChar > '9') {
			throw new IllegalArgumentException(context.getString(R.string.code_error_digit));
		}
		int sum = 0;
		for (int j = 0; j < inputCode.length(); ++j) {
			if (j != 14) {
				char c = inputCode.charAt(j);
				sum += c;
			}
		}
		sum = sum % 10;
		// sum is already 0 to 9 here, so its decimal string has exactly one character to compare
		// with the check digit.
		if (("" + sum).charAt(0) != sumChar) {
			throw new IllegalArgumentException(context.getString(R.string.code_error_checksum));
		}
		return inputCode;
	}
	
	/**
	 * Takes the Wi-Fi MAC without colons first, then the telephony device id, then ANDROID_ID. The
	 * result is cut to 16 characters, padded with '0' up to 15, and then given a final 'M'. For
	 * example, a 12-character id "ABCDEF123456" becomes "ABCDEF123456000M". An id of 16 or more
	 * characters is only truncated and gets no 'M'.
	 */
	private String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = getWifiMacAddress(this);
		if (imei == null) {
			imei = telephonyManager.getDeviceId();
			if (imei == null) {
				imei = Settings.Secure.getString(getApplicationContext().
						getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		if (imei.length() > 16) {
			imei = imei.substring(0, 16);
		}
		for (; imei.length() < 15;) {
			imei += '0';
		}
		for (; imei.length() < 16;) {
			imei += 'M';
		}
		if (imei.length() > 16) {
			imei = imei.substring(0, 16);
		}
		imei = imei.toUpperCase();
		
		// After the padding and truncation above, any id reaching this point already has 16
		// characters.
		if (imei.length() != 16) {
			throw new IllegalArgumentException("Wrong IMEI code!");
		}
		
		return imei;
	}
	
	
	/**
	 * Returns null when there is no connection info or no MAC address, which lets getImei fall
	 * back to the next source.
	 */
	protected static String getWifiMacAddress(Context context) {
	    WifiManager manager = (WifiManager) 
	    context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = manager.getConnectionInfo();
	    return wifiInfo != null && wifiInfo.getMacAddress() != null ? wifiInfo.getMacAddress().replaceAll(":", "") : null;
	}
	
	/**
	 * Validates the constant each time it is called and throws IllegalArgumentException if it is
	 * not six digits or uppercase letters.
	 */
	private static String getPublisherCode() {
		String applicationCode = APPLICATION_CODE;
		if (applicationCode.length() != 6) {
			throw new IllegalArgumentException("Wrong Application code!");
		}
		for (int i = 0; i < applicationCode.length(); i++) {
			char c = applicationCode.charAt(i);
			if ((c < '0' || c > '9') && (c < 'A' || c > 'Z')) {
				throw new IllegalArgumentException("Wrong Application code!");
			}
		}
		return applicationCode;
	}
	

	/**
	 * Same six-character rule as getPublisherCode, applied to the product code stored in a book
	 * entry.
	 */
	private static String getProductCode(String productCodeInput) {
		String productCode = productCodeInput;
		if (productCode.length() != 6) {
			throw new IllegalArgumentException("Wrong Product code!");
		}
		for (int i = 0; i < productCode.length(); ++i) {
			char c = productCode.charAt(i);
			if ((c < '0' || c > '9') && (c < 'A' || c > 'Z')) {
				throw new IllegalArgumentException("Wrong Product code");
			}
		}
		return productCode;
	}
	
	
	/**
	 * Builds a 38-character code from 16 device-id characters, 16 code characters and 6 WYDAWCA
	 * characters. The code characters are taken in reverse order. The output repeats four times a
	 * group of IMEI[i], one reversed code char, three IMEI chars and three reversed code chars,
	 * ending the first three groups with a pair of WYDAWCA chars. It starts IMEI[0], AUTH[15],
	 * IMEI[1..3], AUTH[14..12], WYDAWCA[0..1]. Shorter inputs throw
	 * StringIndexOutOfBoundsException.
	 */
	private static String generate38(String IMEI, String WYDAWCA, String AUTH) {
		StringBuffer sb = new StringBuffer();
		sb.append(IMEI.charAt(0));
		sb.append(AUTH.charAt(15));
		sb.append(IMEI.charAt(1));
		sb.append(IMEI.charAt(2));
		sb.append(IMEI.charAt(3));
		sb.append(AUTH.charAt(14));
		sb.append(AUTH.charAt(13));
		sb.append(AUTH.charAt(12));
		sb.append(WYDAWCA.charAt(0));
		sb.append(WYDAWCA.charAt(1));
		sb.append(IMEI.charAt(4));
		sb.append(AUTH.charAt(11));
		sb.append(IMEI.charAt(5));
		sb.append(IMEI.charAt(6));
		sb.append(IMEI.charAt(7));
		sb.append(AUTH.charAt(10));
		sb.append(AUTH.charAt(9));
		sb.append(AUTH.charAt(8));
		sb.append(WYDAWCA.charAt(2));
		sb.append(WYDAWCA.charAt(3));
		sb.append(IMEI.charAt(8));
		sb.append(AUTH.charAt(7));
		sb.append(IMEI.charAt(9));
		sb.append(IMEI.charAt(10));
		sb.append(IMEI.charAt(11));
		sb.append(AUTH.charAt(6));
		sb.append(AUTH.charAt(5));
		sb.append(AUTH.charAt(4));
		sb.append(WYDAWCA.charAt(4));
		sb.append(WYDAWCA.charAt(5));
		sb.append(IMEI.charAt(12));
		sb.append(AUTH.charAt(3));
		sb.append(IMEI.charAt(13));
		sb.append(IMEI.charAt(14));
		sb.append(IMEI.charAt(15));
		sb.append(AUTH.charAt(2));
		sb.append(AUTH.charAt(1));
		sb.append(AUTH.charAt(0));
		return sb.toString();
	}
	
	/**
	 * Follows the same layout as generate38, except that a reversed pair of PROD characters is
	 * inserted before each WYDAWCA pair: PROD[5..4], then PROD[3..2], then PROD[1..0]. That makes
	 * 16 + 16 + 6 + 6 = 44 characters. PROD must have at least 6 characters.
	 */
	public static String generate44(String IMEI, String WYDAWCA, String AUTH, String PROD) {
		StringBuffer sb = new StringBuffer();
		sb.append(IMEI.charAt(0));
		sb.append(AUTH.charAt(15));
		sb.append(IMEI.charAt(1));
		sb.append(IMEI.charAt(2));
		sb.append(IMEI.charAt(3));
		sb.append(AUTH.charAt(14));
		sb.append(AUTH.charAt(13));
		sb.append(AUTH.charAt(12));
		sb.append(PROD.charAt(5));
		sb.append(PROD.charAt(4));
		sb.append(WYDAWCA.charAt(0));
		sb.append(WYDAWCA.charAt(1));
		sb.append(IMEI.charAt(4));
		sb.append(AUTH.charAt(11));
		sb.append(IMEI.charAt(5));
		sb.append(IMEI.charAt(6));
		sb.append(IMEI.charAt(7));
		sb.append(AUTH.charAt(10));
		sb.append(AUTH.charAt(9));
		sb.append(AUTH.charAt(8));
		sb.append(PROD.charAt(3));
		sb.append(PROD.charAt(2));
		sb.append(WYDAWCA.charAt(2));
		sb.append(WYDAWCA.charAt(3));
		sb.append(IMEI.charAt(8));
		sb.append(AUTH.charAt(7));
		sb.append(IMEI.charAt(9));
		sb.append(IMEI.charAt(10));
		sb.append(IMEI.charAt(11));
		sb.append(AUTH.charAt(6));
		sb.append(AUTH.charAt(5));
		sb.append(AUTH.charAt(4));
		sb.append(PROD.charAt(1));
		sb.append(PROD.charAt(0));
		sb.append(WYDAWCA.charAt(4));
		sb.append(WYDAWCA.charAt(5));
		sb.append(IMEI.charAt(12));
		sb.append(AUTH.charAt(3));
		sb.append(IMEI.charAt(13));
		sb.append(IMEI.charAt(14));
		sb.append(IMEI.charAt(15));
		sb.append(AUTH.charAt(2));
		sb.append(AUTH.charAt(1));
		sb.append(AUTH.charAt(0));
		return sb.toString();
	}
	
	/**
	 * Returns the name of the first account that looks like an email address ending in lowercase
	 * letters after the last dot, or null if no account matches.
	 */
	private String getUserEmail() {
		  Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		  Account[] accounts = AccountManager.get(this).getAccounts();
		  String name = null; 
		  Matcher emailMatcher;
		  
		  for (Account account : accounts) {
		    emailMatcher = emailPattern.matcher(account.name);
		    if (emailMatcher.matches()) {
		      name = account.name;
		      return name;
		    }
		  }
		  return name;
	}
	
	/**
	 * The language name is given in the device's own locale, for example "English" on an
	 * English-language device.
	 */
	private String getPhoneLanguage() {
		return Locale.getDefault().getDisplayLanguage();
	}
	
	
	/**
	 * The clear-top flag together with finish() swaps this instance for a fresh one, so onCreate
	 * rebuilds the list and buttons from saved state.
	 */
	private void restart() {
		Intent i = new Intent(this, ProductionBookShelfActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		/**
		 * In case if we should download the demo, and we're supposed to, and there are no books yet.
		 */
		if (TermsActivity.shouldAskForDemoDownload() && (DEMO_AUTH_CODE.compareTo(DEFAULT_DEMO_AUTH_CODE) != 0) && itemsLayout.getChildCount() == 0) {
			getBooks(DEMO_AUTH_CODE, true);
		} else {
			showNextTip(null);
		}
	}
	
	
	/**
	 * Walks the hint chain from the code button to the storage button to the refresh button. A
	 * step is skipped by recursing when its hint does not apply: the first-download flag is set,
	 * or the button is not visible. fadeInTip calls back here after 8 s with the button it just
	 * highlighted.
	 */
	private void showNextTip(final View currentView) {
		if (currentView == null) {
			if (!hadSuccessfullDownload()) {
				fadeInTip(findViewById(R.id.codeButton), R.string.click_here_to_add_publication);
			} else {
				showNextTip(findViewById(R.id.codeButton));
			}
		} else if (currentView == findViewById(R.id.codeButton)) {
			if (findViewById(R.id.sdcardButton).getVisibility() == View.VISIBLE) {
				// The hint offers the opposite of the current destination, matching the button
				// background chosen in onCreate.
				fadeInTip(findViewById(R.id.sdcardButton), getFilesFromSDCARD ? R.string.click_here_to_save_to_internal_memory : R.string.click_here_to_save_to_external_memory);
			} else {
				showNextTip(findViewById(R.id.sdcardButton));
			}
		} else if (currentView == findViewById(R.id.sdcardButton)) {
			if (findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE) {
				fadeInTip(findViewById(R.id.refreshButton), R.string.click_here_to_refresh_list);
			}
			
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Utils.log("ProductionBookShelfActivity onConfigurationChanged");
		
		super.onConfigurationChanged(newConfig);
		
		// Hides the hint on rotation because its margins were computed for the old width. The
		// short animation from 0.01 to 0 with fill-after replaces any earlier fill-after alpha, so
		// the hint stays transparent.
		View v = findViewById(R.id.hintView);
		v.clearAnimation();
		v.setVisibility(View.INVISIBLE);
		
		AlphaAnimation anim = new AlphaAnimation(0.01f, 0.f);
		anim.setDuration(20);
		anim.setFillAfter(true);
		v.startAnimation(anim);
		
		Utils.log("ProductionBookShelfActivity onConfigurationChanged end");
	}
	
	
	/**
	 * Fades the hint in over 2 s. At 300 ms it sets the text and positions the hint, at 4000 ms it
	 * starts a 2 s fade-out, and at 8000 ms it moves on to the next hint. All steps share the
	 * handler and the hint view.
	 */
	private void fadeInTip(final View highlightedView, final int textId) {
		//view to show:
		final View v = findViewById(R.id.hintView);
		
		//fade me in
		AlphaAnimation anim = new AlphaAnimation(0.f, 1.f);
		anim.setDuration(2000);
		anim.setFillAfter(true);
		v.startAnimation(anim);
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//set the text
				TextView tv = (TextView)findViewById(R.id.hintText);
				tv.setText(getString(textId));
				//center under the centerView
				Rect rect = new Rect();
				// The hint is positioned and made visible only if the highlighted view is on
				// screen. Otherwise the fades still run on an invisible view.
				if (highlightedView.getGlobalVisibleRect(rect)) {
					double centerX = rect.left + rect.width()/2;
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
					v.measure(0, 0);
					double hintWidth = v.getMeasuredWidth();
					double screenWidth = findViewById(android.R.id.content).getWidth();
					
					//set the view in the middle, but not outside available range:
					double requestedHintLeft = centerX - hintWidth/2;
					// Centers the hint under the button but keeps it inside the content width. For
					// example, with centerX 100, a hint 300 wide and a screen 720 wide, the
					// requested left of -50 is clamped to 0.
					double hintLeft = Math.max(0, Math.min(requestedHintLeft, screenWidth-hintWidth));
					lp.leftMargin = (int)hintLeft;
					v.setLayoutParams(lp);
					View arrow = findViewById(R.id.hintViewArrow);
					
					arrow.measure(0, 0);
					RelativeLayout.LayoutParams arrowLp = (RelativeLayout.LayoutParams)arrow.getLayoutParams();
					// The arrow margin is relative to the hint. With centerX 100, an arrow 20 wide
					// and hintLeft 0, it becomes 90, so the arrow still points at the button when
					// the hint is clamped.
					arrowLp.leftMargin = (int)(centerX - arrow.getMeasuredWidth()/2.0 - hintLeft);
					arrow.setLayoutParams(arrowLp);
					arrow.invalidate();
					//set visible
					v.setVisibility(View.VISIBLE);
				}
			}
		}, 300);
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//fade me out
				AlphaAnimation anim = new AlphaAnimation(1.f, 0.f);
				anim.setDuration(2000);
				anim.setFillAfter(true);
				v.startAnimation(anim);
			}
		}, 4000);
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showNextTip(highlightedView);
			}
		}, 8000);
	
	}

	
	/**
	 * Stops any running request so no callback posts dialogs for a destroyed activity, then closes
	 * the progress dialog and the error popup. The stop calls share one try, so an exception from
	 * one skips the stops after it. The downloader is told last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (bookRegister != null) {
				bookRegister.stop();
			}
			if (bookGetter != null) {
				bookGetter.stop();
			}
			if (booksUpdater != null) {
				booksUpdater.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hideProgressDialog();
		if (errorPopup != null) {
			errorPopup.onClick();
		}
		Utils.deleteRemoteBookShelfFile(this);
		if (bookDownloader != null) {
			bookDownloader.onDestroy();
		}
	}
}
