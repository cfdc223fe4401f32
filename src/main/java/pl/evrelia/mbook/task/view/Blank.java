/*
 * Text input view for a BlankNode: a single-line EditText fills the view, its text size follows
 * the node's height, and the keyboard's next action moves focus to the next blank chosen by the
 * Task singleton, or closes the keyboard when none is left. lock and unlock decide whether the
 * field can take focus.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.BlankNode;
import pl.evrelia.mbook.task.node.Task;

public class Blank extends BaseView<BlankNode> implements
        TextView.OnEditorActionListener {

    private boolean locked;

    /**
     * Text height as a fraction of the field height, e.g. a 40 px field gets 26 px text.
     */
    private static final float TEXT_SCALE = 0.65f;

    public Blank(Context c, BlankNode blankNode) {
        super(c, blankNode);

        et = new EditText(c) {

        };
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setOnEditorActionListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        et.setLayoutParams(params);
        et.setBackgroundResource(R.drawable.normal_edit_field_states);
        et.setPadding(3, 0, 2, 2);
        et.setGravity(Gravity.BOTTOM);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getNode().getH() * TEXT_SCALE);

        et.setSingleLine();

        // Makes the keyboard offer a next action, which onEditorAction handles.
        et.setImeOptions(EditorInfo.IME_FLAG_NAVIGATE_NEXT | EditorInfo.IME_ACTION_NEXT);

        addView(et);
    }

    EditText et;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true for every action consumes it, so the editor's default handling never
        // runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            Task task = Task.getInstance();
            // The next blank's view is assumed to be a Blank.
            BlankNode nextBlank = task.getNextFocusableBlankNode(getNode());
            if (nextBlank != null) {
                Blank target = (Blank) nextBlank.getView();
                target.focusOnMe();
            } else {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }

        }
        return true;
    }

    public void focusOnMe() {
        et.requestFocus();
    }

    @Override
    public void clean() {
        // After clean, et is null, so setText, getCurrentText, lock and unlock must not be called.
        removeAllViews();

        et = null;
        removeNode();

    }

    public void setText(String text) {
        et.setText(text);
    }

    public String getCurrentText() {
        return et.getText().toString();
    }

    @Override
    public void scale(double scale) {
        super.scale(scale);
        if (et != null)
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getNode().getH() * scale) * TEXT_SCALE);

    }

    /**
     * The flag is only reported through isLocked; unlock restores focus through
     * setFocusableInTouchMode, which also makes the field focusable again.
     */
    public void lock() {
        locked = true;
        et.setFocusable(false);

    }

    public void unlock() {
        locked = false;
        et.setFocusableInTouchMode(true);
    }

    public boolean isLocked() {
        return locked;
    }

}
