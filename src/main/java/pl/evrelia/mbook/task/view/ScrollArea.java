/*
 * Hosts node views inside a vertically scrolling area: a ScrollView fills this view and holds a
 * relative layout that grows with its content. The one-argument addView and removeView are
 * redirected into that inner layout. The constructor's two-argument addView calls still reach this
 * view itself, even before rl is set. The inner classes report offsets so positions can follow the
 * scroll, and scale passes its factor on to each visual child node's view.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import pl.evrelia.mbook.task.node.Node;
import pl.evrelia.mbook.task.node.ScrollAreaNode;
import pl.evrelia.mbook.task.node.VisualNode;

public class ScrollArea extends BaseView<ScrollAreaNode> {
	private OffsetableRelativeLayout rl;
	
	public ScrollArea(Context context, ScrollAreaNode node) {
		super(context, node);
		OffsetableScrollView sa = new OffsetableScrollView(context);
		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    addView(sa,lp);
	    
	    rl = new OffsetableRelativeLayout(context);
	    lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	    sa.addView(rl, lp);
	}
	
	@Override
	public void clean() {
		// Cleans the inner layout first; its clean calls removeNode, which inside an inner class
		// resolves to this ScrollArea's method.
		if(rl!=null) {
			rl.clean();
			rl=null;
		}
		
		this.setBackgroundDrawable(null);
		this.setOnClickListener(null);
		removeNode();
		removeAllViews();
	}
	
	/**
	 * Only this one-argument overload goes to the inner layout; removeAllViews in clean still
	 * clears this view's own children, the scroll view included.
	 */
	public void addView(View child){
		rl.addView(child);
	}
	
	public void removeView (View view){
       rl.removeView(view);
	}
	
	public void scale(double d){
		super.scale(d);
		ScrollAreaNode san = getNode();
		for(Node vn : san.getChildren()){
			if(vn instanceof VisualNode)
				((VisualNode) vn).getView().scale(d);
		}
	}
	
	private class OffsetableScrollView extends ScrollView
		implements Offsetable
	{
		public OffsetableScrollView(Context context) {
			super(context);
			setScrollbarFadingEnabled(false);
		}

		@Override
		public int getLeftOffset() {
			// Negated scroll, so content scrolled down by 40 pixels reports an offset of -40.
			return -getScrollX();
		}

		@Override
		public int getTopOffset() {
			return -getScrollY();
		}

		@Override
		public Offsetable getOffsetableParent() {
			// Throws ClassCastException if the parent does not implement Offsetable.
			return (Offsetable) getParent();
		}

		@Override
		public void addOffsetableChild(Offsetable child) {
			
		}

		@Override
		public void removeOffsetableChild(Offsetable child) {
			
			
		}

		public void clean() {
			this.setBackgroundDrawable(null);
			this.setOnClickListener(null);
			removeNode();
			removeAllViews();
		}
	}
	
	private class OffsetableRelativeLayout extends RelativeLayout
	implements Offsetable
	{
		public OffsetableRelativeLayout(Context context) {
			super(context);
		}

		public void clean() {
			this.setBackgroundDrawable(null);
			this.setOnClickListener(null);
			removeNode();
			removeAllViews();
		}

		@Override
		public int getLeftOffset() {
			return 0;
		}

		@Override
		public int getTopOffset() {
			return 0;
		}

		@Override
		public Offsetable getOffsetableParent() {
			return (Offsetable) getParent();
		}

		@Override
		public void addOffsetableChild(Offsetable child) {
			addView((View) child);
			
		}

		@Override
		public void removeOffsetableChild(Offsetable child) {
			removeView((View) child);
		}
	}

	

}
