/*
 * Collects logcat output off the main thread and hands it to a share chooser. onCreate shows a
 * spinner and starts a worker thread that runs readLog. The worker posts the result back through a
 * Handler created with the activity on the main thread, so dismissing the dialog and then sending
 * or toasting happen on the UI thread, in that order.
 */
package pl.evrelia.mbook.log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import pl.evrelia.mbook.macmillan.R;

/**
 * Reads the application's log (logcat) behind a progress dialog, then offers it as text through
 * a send chooser. If the log cannot be read the user is told so. The activity finishes in both
 * cases.
 */
public class SendLogActivity extends Activity
{
	/**
	 * Created when the activity is constructed on the main thread, so its posted runnables run on
	 * the main looper.
	 */
	private final Handler handler = new Handler();
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.acquiring_log_progress_dialog_message));
		// Not cancelable, so the back key does not close the spinner while the log is being read.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable()
		{
			public void run()
			{
				final String log = readLog();
				handler.post(new Runnable()
				{
					public void run()
					{
						progressDialog.dismiss();
						sendLog(log);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the log dumped by logcat, or null if it could not be run or failed.
	 */
	private String readLog()
	{
		try
		{
			// -d dumps the current log and exits instead of following it, which lets the read loop
			// end; -v time puts a timestamp at the start of each line.
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null)
			{
				log.append(line).append('\n');
			}
			reader.close();
			// The output is read to the end before waitFor, so the process cannot stall on a full
			// pipe. A non-zero exit status discards everything that was read.
			return process.waitFor() == 0 ? log.toString() : null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private void sendLog(String log)
	{
		if(log == null)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_get_log_message), Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));
			intent.putExtra(Intent.EXTRA_TEXT, log);
			startActivity(Intent.createChooser(intent, getString(R.string.chooser_title)));
		}
		// finish runs in both branches; a chooser that was started stays open after this activity
		// ends.
		finish();
	}
}
