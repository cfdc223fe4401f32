/*
 * Models a drop target in a task. It collects SpriteNodes, checks their ids against an expected
 * answer list, and can show or hide that answer. Sprites enter through addSpriteNode, which
 * rejects duplicate ids and evicts the oldest sprites over the limit, and leave through
 * detachSprite or by being sent home. check compares currentSpriteNodes with spriteIds, either as
 * an exact sequence or as a set depending on ordered, and locks on success. storeCurrentAnswer,
 * showAnswer and restoreCurrentAnswer park a learner's placement while the answer is shown, and
 * getState/setState save and reload the placement as a semicolon-separated id string.
 */
package pl.evrelia.mbook.task.node;

import android.content.Context;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.Correct;
import pl.evrelia.mbook.task.view.Correctable;
import pl.evrelia.mbook.task.view.HotArea;

public class HotAreaNode extends VisualNode implements Correctable, Checkable {
    
    /**
     * Separates the horizontal and vertical values in the constructor's align argument, as in
     * "1;2".
     */
    private static final String SEPARATOR = ";";
    /**
     * Sprites currently on this hot area, in display order; in ordered mode check compares this
     * order against spriteIds.
     */
    private Vector<SpriteNode> currentSpriteNodes = new Vector<SpriteNode>();
    /**
     * Expected answer ids, in order; also the default capacity of the hot area and the set of
     * sprites showAnswer brings in.
     */
    private Vector<String> spriteIds;
   
    /**
     * align must be "left;top" with integer parts. Without the separator indexOf gives -1 and
     * substring throws StringIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    public HotAreaNode(Context c, Node parentNode, String id, double x, double y, double w, double h, String align, Vector<String> spriteIds, String correctId, boolean ordered) throws IllegalArgumentException{
        super(parentNode,id,x,y,w,h);
        this.correctId = correctId;
        this.spriteIds = spriteIds;
        this.ordered = ordered;

        log("aaa HotAreaNode align:" + align + "   index of separator " + align.indexOf(SEPARATOR));
        
        int alignLeft =  Integer.parseInt(align.substring(0,align.indexOf(SEPARATOR)));
        int alignTop =  Integer.parseInt(align.substring(align.indexOf(SEPARATOR)+1));
   
        Utils.log("aaa HotAreaNode alignleft:" + alignLeft + "  top:" + alignTop);
        
        this.alignment = alignLeft;
        Utils.log("aaa HotAreaNode alignment1:" + this.alignment);
        // Top values 0, 1 and 2 become TOP, V_CENTER and BOTTOM by multiplying by 4 and are OR-ed
        // onto the left value; e.g. "1;2" gives 1 | 8 = 9, horizontally centred and bottom
        // aligned.
        this.alignment |= alignTop*V_CENTER;
        Utils.log("aaa HotAreaNode alignment2:" + this.alignment);
        
       }
   
    // sometimes spriteids list is longer than max sprites allowed
    // in that case we set max sprites allowed manually 
    // using this method
    private Integer maxSpritesAllowed;
    /**
     * A null num restores the default limit of spriteIds.size().
     */
    public void forceMaxSpritesAllowed(Integer num){
        maxSpritesAllowed = num;
    }
    
    public Vector<SpriteNode> getCurrentSpriteNodes(){
        return currentSpriteNodes;
    }
        
    /**
     * Only ordered hot areas restrict drops, to ids listed in spriteIds; unordered ones accept any
     * sprite and leave extras for check to reject.
     */
    public boolean isSpriteAllowed(SpriteNode sn){
        if(ordered){
            for (String spriteId : spriteIds) {
                if(sn.getId().compareTo(spriteId) == 0){
                    return true;
                }
            }
            return false;
        }else{
            return true;
        }
    }
    
    /**
     * Selects sequence comparison in check and id filtering in isSpriteAllowed; when false, the
     * answer is treated as an unordered set.
     */
    private boolean ordered;
   
    /**
     * Appends at the end, because addSpriteNode clamps any position past the list size.
     */
    public void addSpriteNode(SpriteNode sn){
        addSpriteNode(sn,currentSpriteNodes.size());
    }
    
    /**
     * Returns the index the sprite was inserted at, or -1 when a sprite with the same id is
     * already here; in that case the new sprite is sent home instead. pos must not be negative,
     * since only values above the size are clamped.
     */
    public int addSpriteNode(SpriteNode sn, int pos){
        Utils.log("aaa HotAreaNode:addSpriteNode:" + sn);
        
        for (SpriteNode isn : currentSpriteNodes) {
            if(isn.getId().compareTo(sn.getId()) == 0){
                Utils.log("aaa HotAreaNode:addSpriteNode: found sprite with same id already in the node!!");
                sn.flyHome();
                return -1;
            }
        
        }
        
        
        // too many sprites attached: send the oldest ones home
        // (limit is maxSpritesAllowed if forced, otherwise spriteIds.size)
        while(currentSpriteNodes.size() > (maxSpritesAllowed != null ? (maxSpritesAllowed-1):spriteIds.size()-1) && currentSpriteNodes.size()>0){
            Utils.log("aaa HotAreaNode:addSpriteNode: too many sprites attached removing first one!!");
            SpriteNode oldestSpriteNode = currentSpriteNodes.elementAt(0);
            oldestSpriteNode.flyHome();
            currentSpriteNodes.remove(0);
        }

        
        // Clamps pos to the end of the list, which may have shrunk through eviction above.
        int posi = Math.min(pos, currentSpriteNodes.size());
        currentSpriteNodes.add(posi, sn);
        // Back-reference that attachSprites uses to skip sprites already on a hot area;
        // detachSprite clears it.
        sn.currentHotAreaNode = this;
        return posi;
    }
    
 
    
    /**
     * Removes the sprite without sending it anywhere and re-lays out the rest; callers that want
     * it back home call flyHome themselves, as restoreCurrentAnswer does.
     */
    public void detachSprite(SpriteNode sn){
        Utils.log("aaa HotAreaNode:detachSprite:" + sn);
        currentSpriteNodes.remove(sn);
        sn.currentHotAreaNode = null;
        reorganizeSpritePositions();
   }
    
    /**
     * The view must be a HotArea, or the cast throws ClassCastException; after relayout, Task
     * brings the correct markers forward again.
     */
    public void reorganizeSpritePositions() {
        Utils.log("aaa HotAreaNode:reorganizeSpritePositions");
        ((HotArea)getView()).reorganizeSpritePositions(currentSpriteNodes);
        Task.getInstance().bringCorrectsToFront();
    }
    
    /**
     * Horizontal flags use the low two bits and vertical flags the next two, so one of each can be
     * OR-ed into alignment.
     */
    public static final int LEFT = 0;
    public static final int H_CENTER = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 0;
    public static final int V_CENTER = 4;
    public static final int BOTTOM = 8;
    
    private int alignment;
    public int getAlignment(){
        return alignment;
    } 
    
    // implementation of Correctable interface
    private String correctId;
    @Override
    public String getCorrectId() {
        return correctId;
    }
    
    /**
     * Marker told the result of check and cleared by reset; it may be null, and every use checks
     * for that.
     */
    private Correct correct;
    @Override
    public void setCorrect(Correct correct){
        this.correct = correct;
    }
    
    public Vector<String> getSpriteIds(){
        return spriteIds;
    }
    
    /**
     * Alternates, keyed on answered, between showing the expected answer and clearing the hot
     * area; reset does not bring back a learner's placement, restoreCurrentAnswer does.
     */
    @Override
    public void toggleAnswer() {
        if(answered){
            reset();
        }else{
           showAnswer();
        }
    }
    
    /**
     * Ordered mode needs the same count and the same id at every index, so answer [a,b] matches
     * [a,b] but not [b,a]. Unordered mode maps each answer id to the first sprite found with it.
     * It then requires the map to cover every answer id and to have one entry per attached sprite:
     * [a,b] matches [b,a], while [a,b,c] fails the second size test.
     */
    private boolean checkIfSpritesIdsSameAsAnswer(){
        if(ordered){
            if(currentSpriteNodes.size() == spriteIds.size()){
                // we have the chance!
                // but order may be different!
                for(int i=0;i<spriteIds.size();i++){
                    if(spriteIds.elementAt(i).compareTo(currentSpriteNodes.elementAt(i).getId()) != 0){
                        // ids for this moment are not equal therefore sequence is different
                        return false;
                    }
                }
                // sequence is the same
                return true;
            }
            // too many or too few sprites
            return false;
        }else{
            Hashtable<String,SpriteNode> marker = new Hashtable<String,SpriteNode>();
            for(SpriteNode sn: currentSpriteNodes){
                for(String spriteId: spriteIds){
                    if(sn.getId().compareTo(spriteId) == 0){
                        if(marker.get(spriteId) == null){
                            marker.put(spriteId, sn);
                            break;
                        }
                    }
                }
            }
            
            if(marker.size() !=  spriteIds.size()){
                return false;
            }
            
            if(marker.size() != currentSpriteNodes.size()){
                // we have spurious spritenodes on the hotArea which are not in the original sprite ids
                                return false;
            }
            
            
            return true;
        }
    }
    
    /**
     * Locks only on a match, so a wrong placement can still be changed; the correct marker gets
     * the result either way.
     */
    @Override
    public boolean check() {
        if(checkIfSpritesIdsSameAsAnswer()){
            lock();
            if(correct != null){
                correct.setCorrect();
            }
            return true;
        }else{
            if(correct != null){
                correct.setError();
            }
            return false;
        }
        
    }

    /**
     * Sends every sprite home and empties the list without a relayout.
     */
    public void removeAllSpriteNodes() {
        for (SpriteNode sn : currentSpriteNodes) {
            sn.flyHome();
        }
        currentSpriteNodes.clear();
    
    }
    
    /**
     * Returns each answer id followed by ';', e.g. "a;b;", the same format getState writes.
     */
    public String listSpriteIds(){
        StringBuffer sb = new StringBuffer();
        for (String spriteId:spriteIds) {
            sb.append(spriteId).append(';');
        }
        return sb.toString();
    }

    /**
     * Clears the correct marker, sends attached sprites home, and leaves the hot area unanswered
     * and unlocked.
     */
    @Override
    public void reset() {
        if(correct != null){
            correct.reset();
        }
        for (SpriteNode sn : currentSpriteNodes) {
            sn.flyHome();
        }
        removeAllSpriteNodes();
        answered = false;
        unlock();
    }

    /**
     * Linear scan for an exact id match in sIds.
     */
    private boolean spriteExistsInCurrentSpriteIds(String spriteId, Vector<String> sIds) {
        for (String sid : sIds) {
            if(sid.compareTo(spriteId) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Flies in only those expected sprites that are not already on some hot area; to get the
     * learner's placement back later, call storeCurrentAnswer first, as setState does.
     */
    @Override
    public void showAnswer() {
        answered = true;
        
        log("HotAreaNode showAnswer() start");
        attachSprites(spriteIds,false);
    }

    /**
     * Climbs to the root and collects every SpriteNode in the tree in depth-first pre-order, so
     * the result includes sprites outside this hot area.
     */
    public static Vector<SpriteNode> getAllSpriteNodes(Node n) {
        Vector<SpriteNode> sprites = new Vector<SpriteNode>();
        {
            Node tn = n;
            while(tn.getParent() != null){
                tn = tn.getParent();
            }
            getSprites(tn, sprites);
        }
        return sprites;
    }
    
    /**
     * Moves the free sprites named in sIds to this hot area in sIds order, teleporting instead of
     * flying when teleport is set. Example: sIds [b,a] with free sprites a, b and c found in tree
     * order. Filtering leaves [a,b], reordering gives [b,a], and b is sent first.
     */
    private void attachSprites(Vector<String> sIds, boolean teleport) {
        
        Vector<SpriteNode> sprites = getAllSpriteNodes(this);
        log("HotAreaNode attachSprites() found sprites: " + sprites.size());

        // Only logs the requested ids.
        Iterator<String> spriteIdIterator = sIds.iterator();
        while (spriteIdIterator.hasNext()) {
            String spriteId = spriteIdIterator.next();
            log("HotAreaNode attachSprites() sprite ids:" + spriteId);
        }

        
        // remove already connected sprites
        Iterator<SpriteNode> i = sprites.iterator();
        while(i.hasNext()){
            SpriteNode sprite = i.next();
            log("HotAreaNode attachSprites() iterating: " + sprite.getId() + "   chn " + sprite.currentHotAreaNode + "  cid " + sIds.size()); 
            // A sprite is dropped when it is on any hot area, this one included, or when its id is
            // not requested.
            if(sprite.currentHotAreaNode != null || !spriteExistsInCurrentSpriteIds(sprite.getId(),sIds)){
                i.remove();
            }
        }
        
        // preserve order 
        Vector<SpriteNode> orderedSprites = new Vector<SpriteNode>();
        // For each requested id the first remaining sprite with that id is taken; ids with no free
        // sprite are skipped.
        for(int j=0;j<sIds.size();j++){
            for( int j2=0;j2<sprites.size();j2++){
                if(sIds.get(j).compareTo(sprites.get(j2).getId()) == 0){
                    orderedSprites.add(sprites.get(j2));
                    break;
                }
            }
        }
        sprites = orderedSprites;
        
        i = sprites.iterator();
        while(i.hasNext()){
            SpriteNode sprite = i.next();
            log("HotAreaNode attachSprites() iterating: " + sprite.getId() + "   chn " + sprite.currentHotAreaNode + "  cid " + sIds.size()); 
            if(teleport){
                sprite.teleportToHotArea(this);
            }else{
                sprite.flyHotArea(this);
            }
        }
    
    }

    /**
     * Visits n before its children, adding n itself when it is a SpriteNode.
     */
    private static void getSprites(Node n, Vector<SpriteNode> sprites){
        if(n instanceof SpriteNode){
            sprites.add((SpriteNode) n);
        }
        Iterator<Node> i = n.getChildren().iterator();
        while(i.hasNext()){
            getSprites(i.next(),sprites);
        }
    }

    /**
     * Snapshot taken by storeCurrentAnswer; getState reports it while the answer is shown, and
     * restoreCurrentAnswer empties it.
     */
    private Vector<SpriteNode> savedStateSpriteNodes = new Vector<SpriteNode>();
    @Override
    public void storeCurrentAnswer() {
        savedStateSpriteNodes.clear();
        for (SpriteNode csn : currentSpriteNodes) {
            savedStateSpriteNodes.add(csn);
        }
    }

    @Override
    public void restoreCurrentAnswer() {
        // sprites on the hot area that are not in the saved list fly home;
        // a saved sprite already matched with one on the hot area is marked
        // so that duplicates are not matched twice.
        Hashtable<String,SpriteNode> marker = new Hashtable<String,SpriteNode>();
        // Iterates over a copy because detachSprite removes from currentSpriteNodes inside the
        // loop. Example: saved [a,b] and attached [a,c]. a is matched and marked, c is detached
        // and flies home, then b, unmarked, flies back in.
        for (SpriteNode attachedSpriteNode : new Vector<SpriteNode>(currentSpriteNodes)) {
            boolean currentSpriteNodeExistsInSavedSpriteNodes = false;
            for(SpriteNode spriteFromSavedSprite: savedStateSpriteNodes){
                if((spriteFromSavedSprite).getId().compareTo(attachedSpriteNode.getId()) == 0
                        && (marker.get(spriteFromSavedSprite.getId()) != attachedSpriteNode)){
                    currentSpriteNodeExistsInSavedSpriteNodes = true;
                    marker.put(spriteFromSavedSprite.getId(),attachedSpriteNode);
                    break;
                }
            }
            if(!currentSpriteNodeExistsInSavedSpriteNodes) {
                detachSprite(attachedSpriteNode);
                attachedSpriteNode.flyHome();
            }
        }

       // Saved sprites whose id was not matched above are sent back to this hot area.
       for (SpriteNode spriteThatIsNotRestored : savedStateSpriteNodes) {
           if(marker.get(spriteThatIsNotRestored.getId()) == null){
               spriteThatIsNotRestored.flyHotArea(this);
           }
        }
       
        savedStateSpriteNodes.clear();
    }

    /**
     * Set by showAnswer and cleared by reset; getState uses it to choose which list to report.
     */
    private boolean answered;
    @Override
    public boolean isAnswerVisible() {
        return answered;
    }
    
    /**
     * Set by a successful check and cleared by reset.
     */
    private boolean locked;
    @Override
    public void lock() {
        locked = true;
    }

    @Override
    public void unlock() {
        locked = false;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }
    
    // Node getState setState implementation
    @Override
    public NodeStateBean getState(){
        // While the answer is visible the saved snapshot is reported, so the shown answer is not
        // stored as the learner's placement. Ids are written as "a;b;". The state is checked when
        // locked, else hint when the answer is shown, else normal; locked wins if both hold.
        Utils.log("HotAreaNode: getState(): start");
        String ids = "";
        if(isAnswerVisible()){
            for(SpriteNode sn : savedStateSpriteNodes){
                ids += (sn.getId() + ";");
            }
        }else{
            for(SpriteNode sn : currentSpriteNodes){
                ids += (sn.getId() + ";");
            }
            
        }
        NodeStateBean.State s = NodeStateBean.State.normal;
        if(isLocked()){
            s = NodeStateBean.State.checked;
        }else if (isAnswerVisible()){
            s = NodeStateBean.State.hint;
        }
        
        NodeStateBean nsb = new NodeStateBean(getId(),ids,s);
        Utils.log("HotAreaNode: getState(): end: " + nsb);
        return nsb;
    }
    
    @Override
    public void setState(NodeStateBean nsb){
        // StringTokenizer skips empty tokens, so the trailing ';' that getState writes is
        // harmless; the sprites are then teleported in without animation.
        Utils.log("HotAreaNode: setState(): start " + nsb);
        
        String ids = nsb.getValue();
        StringTokenizer st = new StringTokenizer(ids,";");
        Vector<String> cSpriteIds = new Vector<String>();
        while(st.hasMoreElements()){
            String spriteId = st.nextToken();
            Utils.log("HotAreaNode: setState(): found id in token:" + spriteId);
            cSpriteIds.add(spriteId);
        }

        attachSprites(cSpriteIds, true);
        
        
        // if appropriate set its state
        if(nsb.getState() == NodeStateBean.State.checked)   {
            // A checked state is re-evaluated, so the hot area locks and is marked correct only if
            // the restored sprites still match.
            check();
        }else if(nsb.getState() == NodeStateBean.State.hint){
            // Stores the just-restored sprites before showAnswer, so restoreCurrentAnswer can
            // later bring them back.
            storeCurrentAnswer();
            showAnswer();
        }
       
        Utils.log("HotAreaNode: setState(): end");
    }
    
}
