/*
 * Draggable task piece that can fly or jump into a hot area slot, or back to where it first sat.
 * The node keeps the piece's position in unscaled units while the layout margins hold screen
 * pixels, and every move converts between them through the current scale factor. scale() must run
 * once while the view has a parent before a home exists, since that call captures the home parent
 * and home point. Animation runs on the UI handler: flyTo posts run(), which reposts itself every
 * DELAY ms until both axes reach the target, then lets the hot area lay out its sprites again.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.Vector;

import pl.evrelia.mbook.task.node.HotAreaNode;
import pl.evrelia.mbook.task.node.SpriteNode;
import pl.evrelia.mbook.task.node.Task;

public class Sprite extends BaseView<SpriteNode> implements Runnable {

    /**
     * Runs the fly animation by posting this sprite as a Runnable; clean() removes any pending
     * post.
     */
    private Handler handler = new Handler();
    /**
     * Parent seen at the first scale() call with a parent; it and homeX/homeY stay fixed after
     * that, and flyHome() returns there.
     */
    private Offsetable offsetableParent;
    private double homeX;
    private double homeY;
    /**
     * Target of the current move in unscaled units, compared exactly in run() to end the
     * animation.
     */
    private double destX;
    private double destY;
    private static final long DELAY = 25;
    double scale = 1.0;

    public Sprite(Context context, SpriteNode node) throws IOException {
        super(context, node);
        setBackgroundDrawable(Utils.getBitmapDrawableFromAsset(node.getBackgroundPath(), context, true));
    }

    /**
     * Copy used by replicate(): it reuses this sprite's background drawable instead of loading the
     * asset again.
     */
    private Sprite(SpriteNode node, Sprite s) {
        super(s.getContext(), node);
        setBackgroundDrawable(s.getBackground());
    }

    @Override
    public void clean() {
        // Removes a pending animation frame so run() does not fire on a cleaned view.
        handler.removeCallbacks(this);
        setBackgroundDrawable(null);
        this.setOnClickListener(null);
        removeNode();
        removeAllViews();
    }

    public void replicate(SpriteNode node) {
        Sprite s = new Sprite(node, this);
        ((BaseView) this.getParent()).addView(s);
    }

    /**
     * Returns the screen distance to the nearest home of any sprite in the task tree, not only
     * this sprite's own home; with no sprites the result stays 1e9. Every home is scaled with this
     * sprite's scale.
     */
    public double distanceToHome() {
        double sx = BaseView.getGlobalXOffset(this, 0.0);
        double sy = BaseView.getGlobalYOffset(this, 0.0);
        Vector<SpriteNode> spriteNodes = HotAreaNode.getAllSpriteNodes(Task.getInstance().getRootNode());
        double closestDist = 1000000000.0;
        for (SpriteNode sn : spriteNodes) {
            Sprite s = (Sprite) sn.getView();
            // Home is stored unscaled, so it is turned back into pixels and offset through its
            // home parent into screen coordinates.
            double hx = BaseView.getGlobalXOffset(s.offsetableParent, s.homeX * scale);
            double hy = BaseView.getGlobalYOffset(s.offsetableParent, s.homeY * scale);
            double distance = Math.sqrt((sx - hx) * (sx - hx) + (sy - hy) * (sy - hy));
            if (distance < closestDist) {
                closestDist = distance;
            }
        }
        log("aaa distanceToHome " + closestDist);
        return closestDist;
    }

    public void flyHotArea(HotArea hotArea, double side) {
        log("aaa fly hot area side:" + side);
        BaseView.convertBetweenParents(this, getOffsetableParent(), hotArea.getOffsetableParent());
        int insertIndex = hotArea.getInsertIndex(side);
        log("aaa fly hot area insertIndex:" + insertIndex);
        int insertedAt = hotArea.addSpriteNode(getNode(), insertIndex);
        log("aaa fly hot area insertedAt:" + insertedAt);
        // -1 means the hot area did not take the node, and the sprite is left where it is.
        if (insertedAt != -1) {
            flyTo(hotArea.getDestinationX(getRelativeLayoutParams().width, insertIndex),
                    hotArea.getDestinationY(getRelativeLayoutParams().height));
        }
    }

    public void teleportToHotArea(HotArea hotArea, double side) {
        log("aaa teleport hot area side:" + side);
        BaseView.convertBetweenParents(this, getOffsetableParent(), hotArea.getOffsetableParent());
        int insertIndex = hotArea.getInsertIndex(side);
        log("aaa teleport hot area insertIndex:" + insertIndex);
        int insertedAt = hotArea.addSpriteNode(getNode(), insertIndex);
        log("aaa teleport hot area insertedAt:" + insertedAt);
        if (insertedAt != -1) {
            teleportTo(hotArea.getDestinationX(getRelativeLayoutParams().width, insertIndex),
                    hotArea.getDestinationY(getRelativeLayoutParams().height));
        }
    }

    public void flyHome() {
        log("aaa fly home");
        // Switches back to the parent captured in scale() before flying to the stored home,
        // rescaled to current pixels.
        BaseView.convertBetweenParents(this, getOffsetableParent(), offsetableParent);
        flyTo(homeX * scale, homeY * scale);
    }

    public void detachFromCurrentNode() {
        // The link is cleared even when there was none, so later moves never reorganize a hot area
        // this sprite has left.
        if (getNode().currentHotAreaNode != null) {
            getNode().currentHotAreaNode.detachSprite(getNode());
        }
        getNode().currentHotAreaNode = null;
    }

    public void teleportTo(double xDest, double yDest) {
        // Destinations arrive in pixels and are stored unscaled; for example, 300 px at scale 1.5
        // is stored as 200.
        destX = xDest / scale;
        destY = yDest / scale;
        getNode().setX(destX);
        getNode().setY(destY);
        positionUnscaled(getNode().getX(), getNode().getY());
        SpriteNode sn = getNode();
        if (sn != null) {
            HotAreaNode currentHotAreaNode = sn.currentHotAreaNode;
            if (currentHotAreaNode != null) {
                currentHotAreaNode.reorganizeSpritePositions();
            }
        }
    }

    public void flyTo(double xDest, double yDest) {
        destX = xDest / scale;
        destY = yDest / scale;
        // Seeds the node from the current margins because position() moves the view in pixels
        // without updating the node, so the flight starts where the sprite is drawn.
        getNode().setX(getRelativeLayoutParams().leftMargin / scale);
        getNode().setY(getRelativeLayoutParams().topMargin / scale);
        handler.postDelayed(this, DELAY);
    }

    public void run() {
        // Each frame covers 20% of the remaining gap and snaps once within 2 units; going from 0
        // toward 100 gives 20, 36, 48.8 and so on, and ends after about 19 frames.
        if (Math.abs(getNode().getX() - destX) > 2) {
            getNode().setX(getNode().getX() + (destX - getNode().getX()) * 0.2);
        } else {
            getNode().setX(destX);
        }
        if (Math.abs(getNode().getY() - destY) > 2) {
            getNode().setY(getNode().getY() + (destY - getNode().getY()) * 0.2);
        } else {
            getNode().setY(destY);
        }
        positionUnscaled(getNode().getX(), getNode().getY());
        // The snap assigns destX/destY exactly, so this equality is reached and the loop stops;
        // until then the next frame is posted.
        if (getNode().getX() == destX && getNode().getY() == destY) {
            SpriteNode sn = getNode();
            if (sn != null) {
                HotAreaNode currentHotAreaNode = sn.currentHotAreaNode;
                if (currentHotAreaNode != null) {
                    currentHotAreaNode.reorganizeSpritePositions();
                }
            }
        } else {
            handler.postDelayed(this, DELAY);
        }
    }

    @Override
    public void scale(double scale) {
        this.scale = scale;
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) (getNode().getW() * scale), (int) (getNode().getH() * scale));
        rl.leftMargin = (int) (getNode().getX() * scale);
        rl.topMargin = (int) (getNode().getY() * scale);
        setLayoutParams(rl);
        // Home is captured only once, the first time a parent exists, so later rescaling or moves
        // never shift it.
        if (offsetableParent == null && getParent() != null) {
            offsetableParent = (Offsetable) getParent();
            homeX = getRelativeLayoutParams().leftMargin / scale;
            homeY = getRelativeLayoutParams().topMargin / scale;
        }
    }

    public void positionUnscaled(double x, double y) {
        RelativeLayout.LayoutParams rl = getRelativeLayoutParams();
        rl.leftMargin = (int) (scale * x);
        rl.topMargin = (int) (scale * y);
        setLayoutParams(rl);
        invalidate();
    }

    
    /**
     * Takes pixel coordinates, optionally as the centre; x 100 with width 40, centred, gives
     * margin 80. The node is left untouched.
     */
    public void position(double x, double y, boolean center) {
        RelativeLayout.LayoutParams rl = getRelativeLayoutParams();
        rl.leftMargin = (int) (x - (center ? rl.width / 2 : 0));
        rl.topMargin = (int) (y - (center ? rl.height / 2 : 0));
        setLayoutParams(rl);
        invalidate();
    }

    public String toString() {
        return "Sprite:id:" + getId();
    }
}
