/*
 * Container view for a CrosswordNode; clean detaches the node and removes its child views.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;

import pl.evrelia.mbook.task.node.CrosswordNode;

public class Crossword extends BaseView<CrosswordNode> {

    public Crossword(Context c, CrosswordNode crosswordNode) {
        super(c, crosswordNode);
    }

    @Override
    public void clean() {
        removeNode();
        removeAllViews();

    }

}
