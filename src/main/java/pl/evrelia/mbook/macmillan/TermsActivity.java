/*
 * Gates the app's first screen: unless terms are already accepted or the terms asset is missing,
 * it shows the bundled terms page with accept and decline buttons. Accepting, or skipping the
 * page, stores the accepted flag and moves on to the name step, which reads a saved name or keeps
 * asking in a dialog until a valid one is entered. The name is handed to SplashActivity, then the
 * production bookshelf starts and this activity finishes. Declining, a failed page load or
 * cancelling the name dialog just finishes.
 */
package pl.evrelia.mbook.macmillan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;

import pl.evrelia.mbook.BookShelfActivity;
import pl.evrelia.mbook.ProductionBookShelfActivity;
import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.Utils;

public class TermsActivity extends Activity implements View.OnClickListener
{
	private View acceptButton;
	private View declineButton;
	
	private static final String TERMS_ACCEPTED_KEY = "terms_accepted?";
	private static final String USERNAME_KEY = "usrname";
	private static final boolean TEST_MODE_ENABLED = false;
	
	/**
	 * Kept only in memory, so it is true again after each process start; demoDownloadOccoured
	 * clears it for the rest of the process.
	 */
	private static boolean askIfToDownloadDemo = true;
	
	public static boolean shouldAskForDemoDownload()
	{
		return askIfToDownloadDemo;
	}
	
	public static void demoDownloadOccoured()
	{
		askIfToDownloadDemo = false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Utils.log("SplashActivity onCreate start");
	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// When the flag is already set or termsExist is false, the page is never shown and
		// acceptTerms runs at once, so the flag is written even when no terms file was found.
		if(!sp.getBoolean(TERMS_ACCEPTED_KEY, false) && termsExist())//check if saved terms accepted status
		{
			//show choice of accept and decline
			setContentView(R.layout.terms_layout);
			
			WebView wv = (WebView)findViewById(R.id.webView);
			try
			{
				wv.loadUrl("file:///android_asset/termsofuse/terms.html");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// A failed load finishes the activity, as declining does.
				rejectTerms();
			}
			
			acceptButton = findViewById(R.id.acceptButton);
			acceptButton.setOnClickListener(this);
			
			declineButton = findViewById(R.id.declineButton);
			declineButton.setOnClickListener(this);
		}
		else
		{
			acceptTerms();
		}
		
		Utils.log("SplashActivity onCreate end");
	}
	
	/**
	 * Probes the asset by opening it; any failure while opening leaves the result false.
	 */
	private boolean termsExist()
	{
		boolean exists = false;
		try
		{
			InputStream is = getResources().getAssets().open("termsofuse/terms.html");
			if (is != null) 
				exists = true;
			is.close();
		}
		catch (Exception e) {}
		return exists;
	}
	
	private void acceptTerms()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edt = sp.edit();
		edt.putBoolean(TERMS_ACCEPTED_KEY, true);
		// commit writes synchronously, so the flag is stored before the name step starts.
		edt.commit();

		usernameEnter();	
	}

	private void usernameEnter()
	{
		//get username from saved preferences
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored name skips the dialog; null means none has been saved yet.
		String username = sp.getString(USERNAME_KEY, null);
		if( username != null)
		{
			SplashActivity.setUsername(username);
			selectOperationMode();
		}
		else
		{		
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.enter_your_name_title));
			alert.setMessage(getString(R.string.enter_your_name_info));

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			alert.setView(input);

			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					String value = input.getText().toString();
					
					dialog.dismiss();
					
					//check value
					int spaceCount = 0;
					int minusCount = 0; 
					// Accepts only letters, spaces and hyphens; any other character drops this
					// input and opens a fresh dialog through usernameEnter, repeating until the
					// entry is valid. For example "Anna-Maria Lee" passes the character check, and
					// an empty entry skips the loop but then fails the length check with length 0.
					for(int x = 0; x < value.length(); x++)
					{
				         if(!Character.isLetter(value.charAt(x)) && value.charAt(x) != ' ' && value.charAt(x) != '-')
				        	 {usernameEnter(); return;}
				         else
				         {
				        	 if(value.charAt(x) == ' ')
				        		 spaceCount++;
				        	 else if(value.charAt(x) == '-')
				        		 minusCount++;
				         }
					}
					
					if(value.length() < 3)
						 {usernameEnter(); return;}
					
					// At most two spaces and one hyphen: "Anne Marie-Lee Smith" (two spaces, one
					// hyphen) is saved, while "A-B-C" has two hyphens and asks again.
					if(spaceCount > 2)
						 {usernameEnter(); return;}
					
					if(minusCount > 1)
						 {usernameEnter(); return;}
					
					//save in preferences
					SharedPreferences.Editor e = sp.edit();
					e.putString(USERNAME_KEY, value);
					e.commit();
					
					//set value
					SplashActivity.setUsername(value);
					
					//start next activity
					selectOperationMode();
				}
			});
			// Back without a name leaves the app, which asks again on the next start; a tap
			// outside the dialog does not close it
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					finish();
				}
			});

			alert.show().setCanceledOnTouchOutside(false);
		}
	}

	private void selectOperationMode()
	{
		launchProductionBookShelfActivity();
	}

	private void launchProductionBookShelfActivity()
	{				
		Intent i = new Intent();
		i.setClass(this, ProductionBookShelfActivity.class);
		// With CLEAR_TOP and finish, this screen is not left in the back stack behind the
		// bookshelf.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		
		finish();
	}
	
	private void launchBookShelfActivity()
	{				
		Intent i = new Intent();
		i.setClass(this, BookShelfActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		
		finish();
	}
	
	private void rejectTerms()
	{
		finish();
	}

	@Override
	public void onClick(View v) 
	{
		if(v == acceptButton)
		{
			acceptTerms();
		}
		else if(v == declineButton)
		{
			rejectTerms();
		}
	}
}
