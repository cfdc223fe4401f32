/*
 * Shows the Dropbox sign-in page, given as the intent's data URI, in a WebView. It returns once
 * the page navigates to the "db-" plus app key callback scheme, handing that URL back with result
 * code 875839829; pressing back returns the same code with no data. While a page loads, a
 * background thread ticks every 500 ms and posts to the UI handler to advance a cycling progress
 * bar. The thread skips posting while the activity is paused and exits once finish() or onDestroy
 * clears isRunning. Any load error shows a dialog that closes the activity.
 */
package pl.evrelia.mbook.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.macmillan.R;

public class DropboxAuthActivity extends Activity {

    WebView wv;
    ProgressBar progressBar;
    /**
     * Keeps the progress thread looping; cleared by finish() and onDestroy().
     */
    boolean  isRunning = true;
    boolean  paused = false;
    /**
     * Starts true so the bar stays hidden until the first onPageStarted.
     */
    boolean  loadingFinished = true;
    /**
     * Created along with the activity on the UI thread, so runnables posted to it touch views on
     * that thread.
     */
    Handler handler = new Handler();


    @Override
    public void onCreate(Bundle  savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.log("DropboxAuthActivity onCreate start");

        Intent i = getIntent();
        // The activity needs intent data; a launch without it fails at uri.toString().
        Uri   uri = i.getData();

        Utils.log("DropboxAuthGotData:" + uri.toString());
        setContentView(R.layout.dropbox_auth_layout);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setMax(100);

        wv = (WebView)findViewById(R.id.webView);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient(){

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Utils.log("DropBox auth error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadingFinished = true;
            // The dialog is built in a posted runnable. Dismissing it finishes the activity, so
            // any load error ends the sign-in.
            handler.post(  new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DropboxAuthActivity.this);
                    builder.setTitle(getString(R.string.error_title));
                    builder.setMessage(getString(R.string.connectivity_error));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            DropboxAuthActivity.this.finish();
                        }
                    }).show();
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingFinished = false;
            progressBar.setVisibility(View.VISIBLE);
            //SHOW LOADING IF IT ISNT ALREADY VISIBLE
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingFinished = true;
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView  view, String url){
            Utils.log("shouldOverrideUrlLoading url:" + url);
            boolean ret = false;

            // Only callback-scheme URLs are intercepted. Returning false for every other URL lets
            // the WebView load it itself.
            if (url.startsWith("db-" + SilentDropBoxUpdate.getAppKey() + "://")) {
                Intent i = new Intent();
                i.setData(Uri.parse(url));
                // Back uses the same code with null data, so only the presence of data separates
                // the two outcomes.
                setResult(875839829, i);
                finish();
                ret = true;
                }
            return ret;
            }
        });



        wv.requestFocus(View.FOCUS_DOWN);
        // Requesting focus on press and release keeps the WebView focused for typing; returning
        // false leaves the touch to the WebView.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                    break;
                }
            return false;
            }
        });
        try {
            wv.loadUrl(uri.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isRunning){
                   // While paused, nothing is posted, but the thread keeps sleeping and looping.
                   if(paused == false){
                       handler.post(new Runnable() {
                            @Override
                            public void run() {
                                   if(loadingFinished == false){
                                       progressBar.setVisibility(View.VISIBLE);
                                       int delta = 15;
                                       // The value wraps around: at 90 the next tick gives (90 +
                                       // 15) % 100 = 5.
                                       progressBar.setProgress( ( progressBar.getProgress() + delta ) % 100 );
                                   }  else {
                                       progressBar.setVisibility(View.GONE);
                                   }
                            }
                       });
                   }
                    // The sleep sets the tick rate. Interrupts are ignored, so only isRunning
                    // stops the loop.
                    try { Thread.sleep(500);} catch (Exception e) {} ;
                }
            }
        }).start();
        Utils.log("DropboxAuthActivity onCreate end");
    }

    @Override
    protected void onPause() {
      paused = true;
      super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret;
        // Only the first back event is handled; repeats from a held key fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            setResult(875839829, null);
            finish();
            ret = true;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
      isRunning = false;
      super.onDestroy();
    }

    @Override
    public void finish() {
      // Clearing isRunning here too stops the thread as soon as the activity finishes itself,
      // before onDestroy runs.
      isRunning = false;
      super.finish();
    }
}
