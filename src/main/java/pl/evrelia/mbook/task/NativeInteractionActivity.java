/*
 * Hosts one interactive task at a time, chosen from the static taskList by currentTaskIndex, which
 * other code must fill before the activity starts. onCreate builds the Task on the main layout and
 * drag view, sizes the previous and next arrows, and adds an on-screen menu on newer systems;
 * loadCurrentTask then initialises the task, lays it out for the current orientation and restores
 * node state. The arrows step through the list with wrap-around via the TaskSwitcher methods.
 * Lifecycle callbacks relayout on resume and orientation change, stop sounds on pause and clean
 * the task on destroy, and the menu can save the visible page to the device gallery.
 */
package pl.evrelia.mbook.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import pl.evrelia.mbook.IconContextMenu;
import pl.evrelia.mbook.Settings;
import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.log.SendLogActivity;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.Task;
import pl.evrelia.mbook.task.view.DragView;
import pl.evrelia.mbook.task.view.Utils;

public class NativeInteractionActivity extends Activity implements TaskSwitcher,View.OnClickListener
{
	private static final int TASK_SWITCH_BUTTON_SIZE = 32;
	private static final boolean LOOP_TASKS_INSIDE_THE_CHAPTER = true;
	
	private View prevTaskButton;
	private View nextTaskButton;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	
	/**
	 * Static, so the position and list outlive this activity and are shared by every instance;
	 * loadCurrentTask reads taskList.get(currentTaskIndex), and an index outside the list ends in
	 * onError.
	 */
	public static int currentTaskIndex;
	public static Vector<String> taskList;
	
	public static final String INTERACTION_PATH_KEY = "IPK";
	public static final String INTERACTION_PATHS_KEY = "IPSK";
	
	private Task task;

	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		Utils.log("NativeInteractionActivity OnCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_layout);	
		
		((TextView)findViewById(R.id.usernameText)).setText(SplashActivity.getUsername());
		findViewById(R.id.mainView).setBackgroundColor(SplashActivity.getBackgroundColor());
		
		//read task switch button size
		String buttonSizeString = SplashActivity.getManifestParameter(Utils.NODE_TASK_SWITCH_ARROW_SIZE);
		Utils.log("taskSwitchArrowSize:"+buttonSizeString);
		// The manifest value scales the 32 dp arrow size; a missing or unparsable value leaves the
		// scale at 1. For example "1.5" gives 48 dp, which is 96 px at density 2.
		double buttonScaleValue = 1;
		if(buttonSizeString != null)
		{
			try{buttonScaleValue = Double.parseDouble(buttonSizeString);}catch (Exception e) {}
		}
		
		float sizePX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)(TASK_SWITCH_BUTTON_SIZE * buttonScaleValue), getResources().getDisplayMetrics());
		
		DragView dragView = (DragView)findViewById(R.id.dragView);
		try 			
		{				
			// If building the Task throws, task stays null, the error dialog is shown and no task
			// is loaded below.
			task = new Task(NativeInteractionActivity.this, (RelativeLayout)findViewById(R.id.mainView), dragView);		
			
			nextTaskButton = findViewById(R.id.nextTaskView);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)nextTaskButton.getLayoutParams();
			lp.width = lp.height = (int)sizePX;
			nextTaskButton.setLayoutParams(lp);
			nextTaskButton.setOnClickListener(this);
			
			prevTaskButton = findViewById(R.id.prevTaskView);
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)prevTaskButton.getLayoutParams();
			lp1.width = lp1.height = (int)sizePX;
			prevTaskButton.setLayoutParams(lp1);
			prevTaskButton.setOnClickListener(this);
		}
		catch(Exception ioe)
		{
			ioe.printStackTrace();
			onError(ioe.getMessage());
		}		
		
		// From Honeycomb on, the on-screen menu button is shown; each tap builds a new menu with
		// settings always present and save page and send log only when their boolean options are
		// on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)//use menu button
		{
			//create menu button items
			final Resources res = getResources();
			View menuButton = findViewById(R.id.menuButton);
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					IconContextMenu iconContextMenu = new IconContextMenu(NativeInteractionActivity.this, 1111);
					iconContextMenu.addItem(res, getString(R.string.menu_item_settings), R.drawable.ic_menu_preferences,R.id.menuItemSettings);
					if(SplashActivity.getBooleanOption("saveview"))
						iconContextMenu.addItem(res, getString(R.string.menu_item_save_page), R.drawable.ic_menu_save,R.id.menuItemSavePage );
					if(SplashActivity.getBooleanOption("sendlogmenuoption"))
						iconContextMenu.addItem(res,getString(R.string.menu_item_send_log), R.drawable.ic_menu_send,R.id.menuItemSendLog );
					iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() 
					{
						@Override
						public void onClick(int menuId) 
						{
							//perform menu item selection
							NativeInteractionActivity.this.onOptionsItemSelected(menuId);
						}
						});
					iconContextMenu.createMenu("Menu").show();
				}
			});
		}
	
		if(task != null)
			loadCurrentTask();
		Utils.log("NativeInteractionActivity OnCreate end");
	}

	/**
	 * Private overload taking a menu id from the icon menu, separate from the framework's MenuItem
	 * callback; unknown ids do nothing.
	 */
	private void onOptionsItemSelected(int id) 
	{
		switch(id)
		{
		case R.id.menuItemSettings: 
		{
			Intent intent = new Intent(this, Settings.class);
			startActivityForResult(intent, 0);
			break;
		}

		case R.id.menuItemSavePage: 
		{
			savePageImage();
			break;
		}

		case R.id.menuItemSendLog: 
		{
			Intent intent = new Intent(this, SendLogActivity.class);
			startActivity(intent);
			break;
		}

		default: ;
		}
	}

	
	private void loadCurrentTask()
	{
		Utils.log("NativeInteractionActivity loadCurrentTask");
		try
		{
			// Layout comes before loadStateForNodes, so saved node state is applied to nodes
			// already placed for the current orientation. Any failure is reported through onError
			// and the arrows are still updated.
			task.init(taskList.get(currentTaskIndex));
			relayoutTask();
			task.loadStateForNodes();				
		}
		catch (Exception ioe) 
		{
			ioe.printStackTrace();
			onError(ioe.getMessage());
		}
		
		nextTaskButton.setVisibility(hasNextTask() ? View.VISIBLE : View.INVISIBLE);
		prevTaskButton.setVisibility(hasPreviousTask() ? View.VISIBLE : View.INVISIBLE);
		Utils.log("NativeInteractionActivity loadCurrentTask end");
	}

	@Override
	protected void onResume() 
	{	
		Utils.log("NativeInteractionActivity onResume");
		super.onResume();

		//relayout task nodes according to orientation
		relayoutTask();
		
		findViewById(R.id.dummyView).requestFocus();	
		
		Utils.log("NativeInteractionActivity onResume end");
	}


	private void relayoutTask()
	{
		Utils.log("NativeInteractionActivity relayoutTask");
		try
		{
			if(task != null)
			{
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					task.layoutVertical();
				else
					task.layoutHorizontal();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Utils.log("NativeInteractionActivity relayoutTask end");
	}

	/**
	 * Handles orientation changes in place with the same portrait or landscape choice as
	 * relayoutTask, so the task is relaid out without recreating the activity; Android calls this
	 * only for changes the manifest declares as handled.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Utils.log("NativeInteractionActivity onConfigurationChanged");
		try
		{
			super.onConfigurationChanged(newConfig);
			if(task != null)
			{
				if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
					task.layoutVertical();
				else
					task.layoutHorizontal();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Utils.log("NativeInteractionActivity onConfigurationChanged end");
	}

	@Override
	protected void onPause() 
	{
		Utils.log("NativeInteractionActivity onPause");
		// Exceptions, including the one from a null task after a failed onCreate, are ignored so
		// pausing still reaches super.onPause.
		try{task.stopSounds();}catch(Exception e){}
		super.onPause();
		Utils.log("NativeInteractionActivity onPause end");
	}

	/**
	 * Both directions exist whenever the list holds more than one task, since switching wraps
	 * around at either end.
	 */
	@Override
	public boolean hasNextTask() 
	{
		return taskList.size() > 1;
	}

	@Override
	public boolean hasPreviousTask() 
	{
		return taskList.size() > 1;
	}

	@Override
	public void switchToNextTask() 
	{
		Utils.log("switchToNextTask current:"+currentTaskIndex+" next:"+((currentTaskIndex + 1)%taskList.size())+"  hasnext?"+hasNextTask());
		if(hasNextTask())
		{
			// Wraps forward: with 3 tasks, index 2 moves to (2 + 1) % 3 = 0.
			currentTaskIndex = (currentTaskIndex + 1)%taskList.size();
			loadCurrentTask();
		}
	}

	@Override
	public void switchToPreviousTask() 
	{
		if( hasPreviousTask())
		{
			int index = currentTaskIndex - 1;
			// Wraps backward: with 3 tasks, index 0 moves to 2.
			if(index < 0)
				index = taskList.size() - 1;
			currentTaskIndex = index;
			loadCurrentTask();
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == nextTaskButton)
			switchToNextTask();
		else if(v == prevTaskButton)
			switchToPreviousTask();
	}
	
	@Override
	protected void onDestroy()
	{
		Utils.log("NativeInteractionActivity onDestroy");
		super.onDestroy();
		// Skipped when construction of the task failed in onCreate.
		if(task != null)
			task.clean();
		Utils.log("NativeInteractionActivity onDestroy end");
	}
	
	private void onError(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error_title));
		// The error text is followed by a question; yes opens SendLogActivity, no only closes the
		// dialog.
		builder.setMessage(message + "\n" + getString(R.string.send_log_output_question));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				Intent i = new Intent();
				i.setClass(NativeInteractionActivity.this, SendLogActivity.class);
				startActivity(i);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Shows a non-cancellable spinner and starts the capture only when that dialog's window gains
	 * focus, so the spinner is on screen before the work begins. The capture runs on a new thread,
	 * and each outcome ends in showToast, which closes the spinner.
	 */
	public synchronized void savePageImage()
	{
		Utils.log(toString() + "savePageImage: start ");
		progressDialog = new ProgressDialog(this){
		    @Override
		    public void onWindowFocusChanged(boolean hasFocus)
		    {

				if (hasFocus)
				{
					new Thread(new Runnable()
					{
						public void run() 
						{
							try
							{
								View printView = NativeInteractionActivity.this.findViewById(R.id.printView);
								Utils.log("printview:" + printView);
								printView.setDrawingCacheEnabled(true);
								printView.buildDrawingCache();
								// The cache bitmap is copied so the drawing cache can be turned
								// off before the copy is saved to the gallery and recycled.
								Bitmap bitmap = Bitmap.createBitmap(printView.getDrawingCache());
								printView.setDrawingCacheEnabled(false);
								printView.setDrawingCacheEnabled(true);
								printView.setDrawingCacheEnabled(false);
								MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "FlipBook" , getString(R.string.task_captured_image_title));
								bitmap.recycle();
								showToast(getString(R.string.view_saved_in_gallery_confirmation_message));
							}
							catch (Error e) 
							{
								// Reached on an Error, such as running out of memory, which gets
								// its own message apart from exceptions.
								e.printStackTrace();
								showToast(getString(R.string.error_cant_save_view_message));
							}
							catch (Exception e) 
							{
								e.printStackTrace();
								showToast(getString(R.string.exception_cant_save_view_message));
							}

							Utils.log(toString() + "savePageImage: end ");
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
	 * Posts to handler, created on the main thread with the activity, so the toast and the
	 * dismissal run on the UI thread even when called from the capture thread. Clearing
	 * progressDialog keeps a later call from dismissing it twice.
	 */
	private void showToast(final String text)
	{
		handler.post(new Runnable() 
		{
			public void run() 
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast toast = Toast.makeText(NativeInteractionActivity.this, text, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
}
