/*
 * Shows a drop-down field: a single-line text box with a square arrow image pinned to its right
 * edge. Tapping the text opens a dialog listing the node's options, and the chosen option becomes
 * the text. The text box is rebuilt at every scale change so its font tracks the node height. The
 * view-level locked flag blocks opening the list, and clean releases the children and the node.
 */
package pl.evrelia.mbook.task.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.DropListNode;

public class DropDown extends BaseView<DropListNode> implements View.OnClickListener {
  private static final float TEXT_SCALE = 0.65f;
  private TextView et;
  ImageView iv;
  private boolean locked;

  public DropDown(final Context c, final DropListNode dropListNode) {
    super(c, dropListNode);

    final RelativeLayout.LayoutParams rl = new LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    rl.rightMargin = 0;
    rl.topMargin = 0;
    rl.bottomMargin = 0;
    // Overriding onMeasure makes the arrow square, with its width equal to its measured height,
    // which follows the parent height.
    iv = new ImageView(c) {
      @Override
      public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int square = getMeasuredHeight();
        setMeasuredDimension(square, square);
      }
    };
    iv.setImageResource(R.drawable.arrow_down_float);
    iv.setScaleType(ImageView.ScaleType.FIT_XY);
    iv.setLayoutParams(rl);

    // Creates the initial text box at scale 1; setText and getSelectedItemText depend on it
    // existing.
    refreshEdit(1);
  }


  /**
   * The current text is carried over to the new box. The arrow is removed and re-added after the
   * box, which is inserted at index 0, so the arrow stays on top. Font size is node height × scale
   * × 0.65, e.g. 40 × 1.5 × 0.65 = 39 px.
   */
  private void refreshEdit(final double scale) {
    String text = "";
    if (et != null) {
      text = et.getText().toString();
      removeView(et);
    }
    removeView(iv); // add as first
    et = new TextView(getContext());
    final RelativeLayout.LayoutParams rl =
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    et.setLayoutParams(rl);
    et.setBackgroundResource(R.drawable.normal_edit_field_states);
    et.setPadding(3, 0, 2, 2);
    et.setGravity(Gravity.BOTTOM);
    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getNode().getH() * scale) * TEXT_SCALE);
    et.setSingleLine();
    et.setTextColor(Color.BLACK);
    et.setOnClickListener(this);
    et.setText(text);
    addView(et, 0);
    addView(iv);
    et.invalidate();
    iv.invalidate();
    invalidate();
    iv.bringToFront();
  }

  @Override
  public void onClick(final View v) {
    /* click handler */
    if (!isLocked()) {
      // The items array is captured so the dialog callback indexes the same options it displayed.
      final String[] items = getNode().getOptionsAsArray();
      final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
          android.R.layout.simple_spinner_dropdown_item, items);

      final AlertDialog alert = new AlertDialog.Builder(getContext())
          .setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              et.setText(items[which]);
              dialog.dismiss();
            }
          }).create();
      alert.show();
    }
  }

  /**
   * After clean, et is null, so scale skips the rebuild while setText and getSelectedItemText
   * would fail.
   */
  public void clean() {
    if(null != et) {
      et.setOnClickListener(null);
      et = null;
    }
    if(null != iv) {
      iv.setImageResource(0);
      iv = null;
    }
    setBackgroundDrawable(null);
    setOnClickListener(null);

    removeNode();
    removeAllViews();
  }


  public void setText(final String text) {
    log("DropDown setText " + text);
    et.setText(text);
  }

  public String getSelectedItemText() {
    return et.getText().toString();
  }

  @Override
  public void scale(final double scale) {
    super.scale(scale);
    // Rebuilding is skipped once clean has cleared the text box.
    if (null != et)
      refreshEdit(scale);
  }



  /**
   * This flag belongs to the view only; it is separate from any lock state held by the node.
   */
  public void lock() {
    this.locked = true;
  }

  public void unlock() {
    this.locked = false;
  }

  public boolean isLocked() {
    return this.locked;
  }
}
