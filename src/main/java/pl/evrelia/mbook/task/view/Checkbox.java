/*
 * Clickable box view for a CheckboxNode: each click flips the node's selected flag unless the node
 * is locked, and the background image is redrawn from that flag.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.view.View;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.CheckboxNode;

public class Checkbox extends BaseView<CheckboxNode> implements View.OnClickListener {

	public Checkbox(Context c, CheckboxNode checkboxNode) {
		super(c, checkboxNode);
		setOnClickListener(this);
		if (checkboxNode.isSelected())
			setSelectedBackground();
		else
			setUnSelectedBackground();
	}

	@Override
	public void clean() {
		setBackgroundDrawable(null);
		setOnClickListener(null);
		removeNode();
		removeAllViews();
	}

	public String getGroupId() {
		return getNode().getGroupId();
	}
	
	public void setUnSelectedBackground(){
		setBackgroundDrawable(getContext().getResources().getDrawable(
				R.drawable.checkbox_unselected));
	}
	
	public void setSelectedBackground(){
		setBackgroundDrawable(getContext().getResources().getDrawable(
				R.drawable.checkbox_selected));
	}

	@Override
	public void onClick(View v) {
		CheckboxNode checkboxNode = getNode();
		// A locked node ignores clicks, leaving both selection and image unchanged.
		if (!checkboxNode.isLocked()) {
			checkboxNode.setSelected(!checkboxNode.isSelected());
			updateBackground();
		}
	}
	
	/**
	 * The node holds the selection, not the view, so code that changes the node directly calls
	 * this to bring the image back in line.
	 */
	public void updateBackground() {
		CheckboxNode checkboxNode = getNode();
		if (checkboxNode.isSelected())
			setSelectedBackground();
		else
			setUnSelectedBackground();
	}
}
