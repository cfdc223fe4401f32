/*
 * Indicator view showing the correct or error image from its CorrectIndicatorNode's asset paths,
 * or a transparent background after reset.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;

import pl.evrelia.mbook.task.node.CorrectIndicatorNode;

public class Correct extends BaseView<CorrectIndicatorNode> {


	
	public Correct(Context c, CorrectIndicatorNode correctNode)
			throws IOException {
		super(c, correctNode);
	}

	@Override
	public void clean() {
		this.setBackgroundDrawable(null);
		removeNode();
	}

	public void reset() {
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setCorrect() {
		setBackground(getNode().getCorrectPath());
	}

	public void setError() {

		setBackground(getNode().getErrorPath());
	}

	private void setBackground(String path) {
		// A failed load is printed and the previous background stays.
		try {
			setBackgroundDrawable(Utils.getBitmapDrawableFromAsset(path,
					getContext(), true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
