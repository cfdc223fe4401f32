/*
 * Single crossword cell: an EditText that fills the view, with a red index number drawn over it
 * when the node's pass index is positive. Inactive cells show the node's answer and are disabled;
 * active cells take one upper-case character, and the keyboard's next action moves focus to the
 * next cell chosen by the parent CrosswordNode or closes the keyboard after the last one. Text
 * sizes are the node's text size times the layout scale.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.text.InputFilter;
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
import pl.evrelia.mbook.task.node.CrossFieldNode;
import pl.evrelia.mbook.task.node.CrosswordNode;

/**
 * EditText based field for crossword
 */
public class CrossField extends BaseView<CrossFieldNode> implements
        TextView.OnEditorActionListener {
    private boolean locked;

    /**
     * Both factors multiply the node's text size, e.g. text size 20 at scale 1.5 gives 30 px
     * letters and a 15 px index.
     */
    private static final float TEXT_SCALE = 1.0f;
    private static final float INDEX_TEXT_SCALE = 0.5f;

    public CrossField(Context c, CrossFieldNode crossFieldNode) {
        super(c, crossFieldNode);

        et = new EditText(c) {

        };
        et.setOnEditorActionListener(this);
        // CAP_CHARACTERS asks the keyboard for capital letters.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        et.setLayoutParams(params);
        et.setBackgroundResource(R.drawable.cross_field_states);
        et.setPadding(0, 0, 0, 0);
        // Inactive cells display the node's answer and, being disabled, take no input or focus.
        if (!crossFieldNode.isActive()) {
            et.setText(crossFieldNode.getAnswer());
            et.setEnabled(false);
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        } else {

            // Active cells hold at most one character, and only they get the next action.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});

            et.setImeOptions(EditorInfo.IME_FLAG_NAVIGATE_NEXT | EditorInfo.IME_ACTION_NEXT);
        }
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SCALE * (float) crossFieldNode.getTextSize());
        et.setSingleLine();
        et.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        addView(et);
        // A pass index of 0 or less shows no number and leaves indexTextView null, which scale
        // checks.
        if (crossFieldNode.getPassIndex() > 0) {
            indexTextView = new TextView(c);
            RelativeLayout.LayoutParams indexParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // Both children fill the cell and the index is added last, so it draws above the
            // letter at the top-left with 2 px of left padding.
            indexTextView.setLayoutParams(indexParams);
            indexTextView.setPadding(2, 0, 0, 0);
            indexTextView.setText("" + crossFieldNode.getPassIndex());
            indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, INDEX_TEXT_SCALE * (float) crossFieldNode.getTextSize());
            indexTextView.setTextColor(getResources().getColor(R.color.red));
            addView(indexTextView);
        }

    }

    TextView indexTextView;
    private EditText et;

    public void focusOnMe() {
        et.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // The parent node must be a CrosswordNode, or the cast fails; true is returned for
            // every action so the event is consumed.
            CrosswordNode cn = (CrosswordNode) getNode().getParent();
            CrossFieldNode cfn = cn.getNextFocusable(getNode());
            if (cfn != null) {
                ((CrossField) cfn.getView()).focusOnMe();
            } else {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }

        }
        return true;
    }

    @Override
    public void clean() {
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
        // Skipped once clean has set et to null.
        if (et != null) {
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SCALE * (float) (getNode().getTextSize() * scale));
            if (indexTextView != null)
                indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, INDEX_TEXT_SCALE * (float) (getNode().getTextSize() * scale));
        }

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
