/*
 * Shows one picture, loaded from the node's asset path as the view's background. A failed load
 * throws IOException out of the constructor, and clean drops the drawable and the node.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;

import java.io.IOException;

import pl.evrelia.mbook.task.node.ImageNode;

public class  Image extends BaseView<ImageNode>
{
	public Image(Context context, ImageNode node) throws IOException{
		super(context,node);
		
		setBackgroundDrawable(Utils.getBitmapDrawableFromAsset(node.getPath(),context,false));
	}

	@Override public void clean(){
		this.setBackgroundDrawable(null);
		removeNode();
		removeAllViews();
	}
}
