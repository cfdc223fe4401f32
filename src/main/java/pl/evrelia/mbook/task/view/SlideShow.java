/*
 * Shows the node's current slide in a full-size image view, scaled to fit inside, with next and
 * previous buttons whose clicks come back to onClick. The node keeps the slide position. Each
 * press first moves that position, then reloads the image, then sets each button VISIBLE or GONE
 * as the node reports.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import pl.evrelia.mbook.task.node.SlideShowNode;
import pl.evrelia.mbook.task.node.TaskParseException;

public class  SlideShow extends BaseView<SlideShowNode>
	implements View.OnClickListener
{
	private ImageView imageView;
	public SlideShow(Context context, SlideShowNode slideShowNode) throws TaskParseException {
		super(context,slideShowNode);

		LayoutParams lp;


		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		addView (imageView,lp);
		
		// Any failure while building the buttons or loading the first slide is rethrown as
		// TaskParseException carrying the cause's message.
		try {
			addView(new pl.evrelia.mbook.task.view.Button(context, getNode().getNextButtonNode(),this) {
				@Override
				public void show() {}
			}
			);
			addView(new pl.evrelia.mbook.task.view.Button(context, getNode().getPrevButtonNode(),this) {
				@Override
				public void show() {}
			}
			);

			updateImage();
			updateButtons();
		} catch (Exception e) {
			e.printStackTrace();
			throw new TaskParseException("SlideShow constructor exception: "+e.getMessage());
		}
	}

	@Override public void clean(){
		if(imageView!=null)
			imageView.setImageDrawable(null);
		this.setOnClickListener(null);
		removeNode();
		removeAllViews();
	}

	@Override
	public void onClick(View v){
		// Clicks from anything but a task Button, or from other button types, are ignored.
		if(v instanceof Button){

			Button button = (Button) v;
			switch(button.getType()){
			case prev:
				prevButtonPressed();
				break;
			case next:
				nextButtonPressed();
				break;
			default:
				break;
			}
		}
	}

	private void nextButtonPressed(){
		getNode().nextButtonPressed();
		// A failed load is only printed, so the previous picture stays while the node and buttons
		// have already moved on.
		try {
			updateImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateButtons();
	}
	
	private void prevButtonPressed(){
		getNode().prevButtonPressed();
		try {
			updateImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateButtons();
	}
	
	private void updateImage() throws IOException{
		imageView.setImageDrawable(Utils.getBitmapDrawableFromAsset(getNode().getCurrentImagePath(),getContext(),false));
	}
	
	private void updateButtons(){
		// GONE, unlike INVISIBLE, also frees the button's space in the layout.
		getNode().getPrevButtonNode().getView().setVisibility(getNode().isPrevButtonVisible()?VISIBLE:GONE);
		getNode().getNextButtonNode().getView().setVisibility(getNode().isNextButtonVisible()?VISIBLE:GONE);
	}
}
