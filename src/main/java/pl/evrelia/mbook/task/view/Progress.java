/*
 * Draws a progress bar: the view's background shows colour A, and a child in colour B grows from
 * the left to the fraction given to setProgress. The resize runs later through a handler bound to
 * the thread that built the view.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import pl.evrelia.mbook.task.node.ProgressNode;

public class Progress extends BaseView<ProgressNode> implements Runnable
{
	private double progress;
	private Handler handler = new Handler();
	private RelativeLayout rl;
	
	public Progress(Context context, ProgressNode node) {
		super(context, node);
		setBackgroundColor(node.getColorA());
		rl = new RelativeLayout(context);
		rl.setBackgroundColor(node.getColorB());
		// Starts 1 pixel wide at full height; run sets the real width.
		LayoutParams lp = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		addView(rl,lp);
	}
	
	@Override public void clean(){
		// Drops a pending resize so run does not fire after the child is gone.
		handler.removeCallbacks(this);
		if(rl!=null)
			rl=null;
		
		this.setBackgroundDrawable(null);
		this.setOnClickListener(null);
		removeNode();
		removeAllViews();
	}
	
	public void setProgress(double d) {
		this.progress = d;
		handler.post(this);
	}

	@Override
	public void run() {
		LayoutParams lp = (LayoutParams) getLayoutParams();
		double width = lp.width;
		
		LayoutParams lp1 = (LayoutParams) rl.getLayoutParams();
		// Fraction times the bar's layout width, truncated: 0.25 of a 300-pixel bar gives 75.
		lp1.width = (int)(progress*width);
		rl.setLayoutParams(lp1);
		rl.invalidate();
		this.invalidate();
	}
	
}
