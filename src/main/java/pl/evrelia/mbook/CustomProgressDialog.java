/*
 * Shows download progress as a bar, a percentage and a megabyte count. setMax and setProgress only
 * store byte values and call onProgressChanged, which does nothing until onCreate has inflated the
 * views, so values set before show() are kept and drawn once the dialog is built. The style must
 * be set before the dialog is created, because onCreate reads it once to choose a determinate
 * horizontal bar or an indeterminate one.
 */
package pl.evrelia.mbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.evrelia.mbook.macmillan.R;

/**
 * Progress dialog built on the app's own alert_dialog_progress layout: a bar, the percentage and
 * the amount done of the whole in megabytes (progress and max are given in bytes).
 */
public class CustomProgressDialog extends AlertDialog {

	private ProgressBar progressBar;
	private TextView progressNumber;
	private TextView progressPercent;
	private int progressStyle = ProgressDialog.STYLE_SPINNER;
	private int max;
	private int progress;

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public void setProgressStyle(int style) {
		progressStyle = style;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		progressNumber = (TextView) view.findViewById(R.id.progress_number);
		progressPercent = (TextView) view.findViewById(R.id.progress_percent);
		progressBar.setIndeterminate(progressStyle != ProgressDialog.STYLE_HORIZONTAL);
		// setView must come before super.onCreate, which lays out the alert around the custom
		// view.
		setView(view);
		super.onCreate(savedInstanceState);
		onProgressChanged();
	}

	public void setMax(int max) {
		this.max = max;
		onProgressChanged();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		onProgressChanged();
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	private void onProgressChanged() {
		if (progressBar == null)
			return;
		progressBar.setMax(max);
		progressBar.setProgress(progress);
		// Bytes become megabytes of 1048576 bytes each, so 524288 of 2097152 reads 0.50/2.00 MB.
		progressNumber.setText(String.format("%.2f/%.2f MB", progress / 1048576.0, max / 1048576.0));
		// The long multiplication keeps byte counts above about 20 MB from overflowing int once
		// they are multiplied by 100. For example, 524288 of 2097152 gives 25%, and a max of 0
		// leaves the text empty instead of dividing by zero.
		progressPercent.setText(max > 0 ? (int) (100L * progress / max) + "%" : "");
	}
}
