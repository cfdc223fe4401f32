/*
 * Node for a movable image whose motion is performed by its view: flyHome, flyHotArea and
 * teleportToHotArea cast the attached view to Sprite and hand it the target HotArea view, so a
 * Sprite view must be set before they run.
 */
package pl.evrelia.mbook.task.node;

import pl.evrelia.mbook.task.view.HotArea;
import pl.evrelia.mbook.task.view.Sprite;

public class SpriteNode extends VisualNode {

    /**
     * Assigned outside this class; flyHome clears it, while the fly and teleport methods leave it
     * unchanged.
     */
    public HotAreaNode currentHotAreaNode;
    private boolean multiple;
    private String backgroundPath;

    public SpriteNode(Node parent,
                      String id,
                      double x,
                      double y,
                      double w,
                      double h,
                      boolean multiple,
                      String backgroundPath) throws IllegalArgumentException {
        super(parent, id, x, y, w, h);
        this.multiple = multiple;
        this.backgroundPath = backgroundPath;
    }

    /**
     * Adds to the same parent a copy with the same id, bounds and background path but multiple set
     * to false, then has the Sprite view build the copy's view; a parent is required.
     */
    public void replicate() {
        log("SpriteNode replicate");
        SpriteNode spriteNode = new SpriteNode(getParent(), getId(), getX(), getY(), getW(), getH(), false, getBackgroundPath());
        getParent().addChild(spriteNode);
        ((Sprite) getView()).replicate(spriteNode);
        log("SpriteNode replicate end");
    }

    public void flyHome() {
        currentHotAreaNode = null;
        ((Sprite) getView()).flyHome();
    }

    public void flyHotArea(HotAreaNode node) {
        ((Sprite) getView()).flyHotArea((HotArea) node.getView(), 1.0);
    }

    public void teleportToHotArea(HotAreaNode node) {
        ((Sprite) getView()).teleportToHotArea((HotArea) node.getView(), 1.0);
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public boolean isMultiple() {
        return multiple;
    }
}
