/*
 * Shows a selectable area over a HitAreaNode. refreshVisuals paints the node's normal colour while
 * the node's selected flag is set, and clears to transparent otherwise. The lock flag held in this
 * view stops clicks from changing that flag.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import pl.evrelia.mbook.task.node.HitAreaNode;

/**
 * Clicking toggles the node's selected flag and repaints, unless the area is locked. Selection
 * lives in the node; this view only reflects it.
 */
public class  HitArea extends BaseView<HitAreaNode>
	implements View.OnClickListener
{
	/**
	 * Held by the view rather than the node; onClick checks it before touching selection.
	 */
	private boolean locked;
	
	public HitArea(Context context,HitAreaNode node){
		super(context,node);
		this.setOnClickListener(this);
	}
	
	/**
	 * Accepts an Integer colour or a BitmapDrawable; any other type, null included, throws
	 * IllegalArgumentException.
	 */
	public void setBackground(Object o)  {
		if(o instanceof Integer)
			this.setBackgroundColor((Integer) o);
		else if(o instanceof BitmapDrawable)
			this.setBackgroundDrawable((BitmapDrawable) o);
		else
			throw new IllegalArgumentException("HitArea set background : invalid argument");
	}
	
	@Override public void clean(){
		this.setBackgroundDrawable(null);
		this.setOnClickListener(null);
		removeNode();
		removeAllViews();
	}

	public void setEmptyBackground(){
		setBackground(Color.TRANSPARENT);
	}

	@Override
	public void onClick(View v) {
		HitAreaNode hitNode=getNode();
		if (locked)
			return;
		hitNode.selected=!hitNode.selected;
		refreshVisuals();
	}
	
	public void refreshVisuals(){
		HitAreaNode hitNode = getNode();
		if (hitNode.selected){
			setBackground(hitNode.getNormalColor());
		}
		else{
			setEmptyBackground();
		}
	}
	
	public void lock(){
		locked=true;
		setFocusable(false);
	}
	
	/**
	 * setFocusableInTouchMode(true) also makes the view focusable again, undoing what lock set.
	 */
	public void unlock(){
		locked=false;
		setFocusableInTouchMode(true);
	}
	
	
	public boolean isLocked(){
		return locked;
	}

}
