/*
 * Draws the fixed point drawable from app resources for any visual node; the node's data plays no
 * part in the picture, and clean releases drawable and node.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;

import java.io.IOException;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.VisualNode;

public class PointImage extends BaseView<VisualNode>
{
	public PointImage(Context context, VisualNode pointNode) throws IOException {
		super(context, pointNode);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.point));
	}
	
	@Override public void clean(){
		this.setBackgroundDrawable(null);
		removeNode();
		removeAllViews();
	}
	
}
