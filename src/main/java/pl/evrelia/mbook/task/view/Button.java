/*
 * Clickable image button for a ButtonNode whose background switches between the node's normal and
 * pressed images through a StateBackground; the click listener comes from the caller.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.view.View;

import java.io.IOException;

import pl.evrelia.mbook.task.node.ButtonNode;

public class Button extends BaseView<ButtonNode> {

    public Button(Context c, ButtonNode buttonNode,
                  View.OnClickListener listener) throws IOException {
        super(c, buttonNode);
        setBackgroundDrawable(new StateBackground(c,
                buttonNode.getBackgroundPath(),
                buttonNode.getBackgroundPressedPath(),
                PRESSED_ENABLED_STATE_SET));
        setOnClickListener(listener);
    }

    public ButtonNode.ButtonTypes getType() {
        return getNode().getType();
    }

    @Override
    public void clean() {
        setBackgroundDrawable(null);
        setOnClickListener(null);
        removeNode();
    }

    public void hide() {
        // INVISIBLE keeps the button's layout space, so surrounding views do not shift.
        setVisibility(View.INVISIBLE);

    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

}
