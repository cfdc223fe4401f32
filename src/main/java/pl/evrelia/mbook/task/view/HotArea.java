/*
 * Lays out a horizontal row of sprite views inside this area by the node's alignment flags, and
 * works out where a dropped sprite should go. getSpritesWidth sums the sprites' layout widths plus
 * spacingDPI between neighbours. getDestinationX turns that width into the row's left edge for
 * left, centred or right alignment. The positioning, index and destination methods all start from
 * that edge, and sprite x values are stored in the node divided by getScale().
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;

import java.util.Vector;

import pl.evrelia.mbook.task.node.HotAreaNode;
import pl.evrelia.mbook.task.node.SpriteNode;

public class HotArea extends BaseView<HotAreaNode>
{
	private static final int SPACING = 2;
	/**
	 * Gap in pixels between neighbouring sprites; it is set to 0 in the constructor, so each gap
	 * term below currently adds nothing.
	 */
	private int spacingDPI;

	public HotArea(Context context, HotAreaNode node) {
		super(context,node);
		context.getResources();
		
		spacingDPI = 0;
	}
	
	
	
	
	@Override public void clean(){
		this.setBackgroundDrawable(null);
		removeNode();
		removeAllViews();
	}

	/**
	 * Places sprites left to right from the aligned row start. Example with left alignment,
	 * leftMargin 10, scale 2 and node widths 30 and 20: the first x is 10, stored as 5; the next x
	 * is 10 + 60 = 70, stored as 35.
	 */
	public void reorganizeSpritePositions(Vector<SpriteNode> currentSpriteNodes) {
		
		double spritesWidth = getSpritesWidth(currentSpriteNodes);
		
		Vector<Sprite> sprites = new Vector<Sprite>();
		
		for(SpriteNode sn : currentSpriteNodes)
			sprites.add((Sprite) sn.getView());

		
		double x = getDestinationX(spritesWidth);
		for(Sprite s : sprites){
			s.positionUnscaled(x/getScale(), s.getNode().getY());
			s.getNode().setX(x/getScale());
			x+= (double) spacingDPI+s.getNode().getW()*getScale();
		}	
	}
	
	private double getSpritesWidth(Vector<SpriteNode> currentSpriteNodes){
		Vector<Sprite> sprites = new Vector<Sprite>();
		
		for(SpriteNode sn : currentSpriteNodes)
			sprites.add((Sprite) sn.getView());

		
		double spritesWidth = 0;
		for(Sprite s : sprites)
			spritesWidth += (double) s.getLayoutParams().width;
		
		if(sprites.size()>1)
			spritesWidth+= spacingDPI*(sprites.size()-1);
		
		return spritesWidth;
	}
	
	/**
	 * scaledXPosition is a fraction of the row width. At 0 or less it returns the front, at 1 or
	 * more the end, and otherwise the index of the nearest sprite centre. Example: two 100-wide
	 * sprites at scale 1 make a 200 row, and 0.7 gives a target of 140. The first centre, at 50,
	 * is 90 away and the second, at 150, is 10 away, so 1 is returned. An empty row yields 0.
	 */
	public int getInsertIndex(double scaledXPosition){
		
		int res = 0;
		
		double xp = (scaledXPosition);
		
		Vector<SpriteNode> currentSpriteNodes = getNode().getCurrentSpriteNodes();
		double spritesWidth = getSpritesWidth(currentSpriteNodes);
		
		Vector<Sprite> sprites = new Vector<Sprite>();
		
		for(SpriteNode sn : currentSpriteNodes)
			sprites.add((Sprite) sn.getView());
		
		if(xp<=0)
			res = 0;
		else if(xp>=1)
			res = sprites.size();
		else{			
			xp*=spritesWidth;
			double min = xp;
			double x = 0;
			
			// pick the sprite whose centre lies closest to the relative position
			for(int i = 0 ; i<sprites.size() ; i++){
				double npos = ((double)(sprites.get(i).getNode().getW()*getScale())/2.0f);
				x+=npos;
				if(i<sprites.size()-1)
					x+=spacingDPI;
				
				double nmin = Math.abs(x-scaledXPosition*spritesWidth);
				if(nmin<min){
					min = nmin;
					res = i;
				}
				x+=npos;
			}
		}	
		return res;
	}
	public void addSpriteNode(SpriteNode currentSpriteNode) {
		getNode().addSpriteNode(currentSpriteNode);
	}
	
	public int addSpriteNode(SpriteNode currentSpriteNode, int index) {
		return getNode().addSpriteNode(currentSpriteNode, index);
	}
	
	
	/**
	 * Left edge of the row once a sprite of scaledWidth is added, found by aligning the widened
	 * row.
	 */
	public double getDestinationXLeft(double scaledWidth) {
		Vector<SpriteNode> currentSpriteNodes = getNode().getCurrentSpriteNodes();
		double rowWidth = getSpritesWidth(currentSpriteNodes);
		double spriteWidth = scaledWidth;
		rowWidth+=spriteWidth;
		Utils.log("aaa HotArea: getDestinationXLeft:spritesWidth:"+rowWidth+" including my width which is:"+spriteWidth);
		double destXLeft = getDestinationX(rowWidth);
		Utils.log("aaa HotArea: getDestinationXLeft:destLeftX:"+destXLeft);		
		
		return destXLeft;
	}
	
	/**
	 * Takes the widened row's start, adds the row width minus the new sprite's width, then
	 * subtracts that width once more. Example: left aligned at margin 0, with a 200-wide row and a
	 * 50-wide sprite, the row becomes 250, destXa is 200 and 150 is returned.
	 */
	public double getDestinationXRight(double scaledWidth) {
		Vector<SpriteNode> currentSpriteNodes = getNode().getCurrentSpriteNodes();
		double rowWidth = getSpritesWidth(currentSpriteNodes);
		double spriteWidth = scaledWidth;
		rowWidth+=spriteWidth;
		double destXa = getDestinationX(rowWidth)+rowWidth-spriteWidth;
		Utils.log("aaa HotArea: getDestinationXLeft:spritesWidth:"+rowWidth+"  destXa:"+destXa);
		
			double destXb = destXa - spriteWidth;
			Utils.log("aaa HotArea: getDestinationXLeft:destXb:"+destXb);		
			return destXb ;
	}
	
	/**
	 * Returns where the sprite at index starts, walking from the aligned row start; an index
	 * outside 0..size-1 yields the end of the row.
	 */
	public double getDestinationX(double scaledWidth, int index) {
		
		
		Vector<SpriteNode> currentSpriteNodes = getNode().getCurrentSpriteNodes();
		double spritesWidth = getSpritesWidth(currentSpriteNodes);		
		
		Vector<Sprite> sprites = new Vector<Sprite>();
		
		for(SpriteNode sn : currentSpriteNodes)
			sprites.add((Sprite) sn.getView());

		
				
		double x = getDestinationX(spritesWidth);
		
		for(int i = 0 ; i< sprites.size() ;i++){
			if(index == i)
				return x;
			
			x+= (double) sprites.get(i).getNode().getW()*getScale();
			if(i<sprites.size()-1)
				x+=spacingDPI;
		}
		
		
		return x;
		
	}
	
	public double getDestinationX(double scaledWidth) {
		Utils.log("aaa HotArea getDestinationX, mywidth:"+scaledWidth);
		HotAreaNode han = getNode();
		
		// alignment flags: 1 = horizontal middle, 2 = right
		double res = 0;
		if((han.getAlignment() & HotAreaNode.H_CENTER)!=0){
			Utils.log("aaa HotArea getDestinationX, return middle:");
			// Example: leftMargin 100, width 400 and a 200-wide row give 100 + 100 = 200.
			res = getRelativeLayoutParams().leftMargin + (double)(getW() -scaledWidth) / 2.0f;
		}
		else if((han.getAlignment() & HotAreaNode.RIGHT)!=0){
			Utils.log("aaa HotArea getDestinationX, return right:");
			res = getRelativeLayoutParams().leftMargin + getW() - scaledWidth;
		}
		else{
			Utils.log("aaa HotArea getDestinationX, return left:");
			res = getRelativeLayoutParams().leftMargin;
		}
		
		return res;
	}

	public double getDestinationY(double scaledHeight) {

		// alignment flags: 4 = vertical middle, 8 = bottom
		double res = 0;
		HotAreaNode han = getNode();
		if((han.getAlignment() & HotAreaNode.V_CENTER)!=0)
			res = getRelativeLayoutParams().topMargin + (getH() - scaledHeight) / 2.0f;
		else if((han.getAlignment() & HotAreaNode.BOTTOM)!=0)
			res = getRelativeLayoutParams().topMargin + getH() - scaledHeight;
		else
			res = getRelativeLayoutParams().topMargin;
		
		return res;
	}

	/**
	 * Width and height come from the layout params, so they are the assigned values, not a
	 * measured size.
	 */
	public double getW() {
		return getRelativeLayoutParams().width;
	}
	
	public double getH() {
		return getRelativeLayoutParams().height;
	}
	
	
	
}
