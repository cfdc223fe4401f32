/*
 * Hosts drag-and-drop for a task screen: it hit-tests touches against a help overlay, sprites and
 * source points, moves a dragged sprite or help view under the finger, and draws connection lines
 * between points. ACTION_DOWN picks the dragged view through startDrag and ACTION_MOVE moves it.
 * ACTION_UP or ACTION_CANCEL ends the drag through endDrag, which snaps a sprite to the nearest
 * eligible hot area or sends it home, links a source point to a destination point, or puts help
 * back into the main layout. The field view holds the dragged item and is null when no drag is in
 * progress. The sprite, point and hot-area vectors are shared with whoever passes them in.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.Vector;

import pl.evrelia.mbook.task.node.DestinationPointNode;
import pl.evrelia.mbook.task.node.SourcePointNode;

public class DragView extends RelativeLayout implements Offsetable {

  /**
   * Indices into the two-element array returned by getDistanceFromSpriteToHotArea.
   */
  private static final int DIST = 0;
  private static final int SIDE = 1;

  Paint paint = new Paint();

  {
    paint.setColor(0xffffaa00);
    paint.setStrokeWidth(0);
    setWillNotDraw(false);
  }

  Vector<Sprite> sprites = new Vector<Sprite>();
  Vector<PointImage> points = new Vector<PointImage>();
  Vector<HotArea> hotAreas = new Vector<HotArea>();

  TaskView taskView;
  private BaseView<?> view;
  private float lineStartX, lineStartY, lineX, lineY;

  public DragView(final Context context) {
    super(context);
  }

  public DragView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public DragView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Must be set before touch events arrive, because ACTION_DOWN reads the help view from taskView.
   */
  public void setTaskView(final TaskView task) {
    this.taskView = task;
  }

  /**
   * Drops all references and the task view, and invalidates so onDraw no longer draws any
   * connection lines.
   */
  public void clean() {
    hotAreas.clear();
    sprites.clear();
    points.clear();
    taskView = null;
    view = null;
    invalidate();
  }

  public void sendSpritesHome() {
    for (final Sprite s : sprites) {
      s.flyHome();
    }
  }

  /**
   * Keeps the caller's vector itself rather than a copy, so later changes by the caller are seen
   * here; the same holds for applyPoints and applyHotAreas.
   */
  public void applySprites(final Vector<Sprite> sprites) {
    this.sprites = sprites;
  }

  public void applyPoints(final Vector<PointImage> points) {
    this.points = points;
  }

  /**
   * Appends to whichever vector is current, which may be one passed to applyPoints.
   */
  public void addPoint(final PointImage point) {
    points.add(point);
  }

  public void applyHotAreas(final Vector<HotArea> hotAreas) {
    this.hotAreas = hotAreas;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    final int eventaction = event.getAction();

    switch (eventaction) {
      case MotionEvent.ACTION_DOWN : {
        final Rect rect = new Rect();
        // check for help:
        final Help help = taskView.getHelp();
        // Help is tested first because it sits on top of everything else. A hit starts dragging it
        // even while another drag is in progress.
        if (null != help && help.getVisibility() == View.VISIBLE
            && help.getGlobalVisibleRect(rect) && rect.contains((int) event.getX(), (int) event.getY())) {

          startDrag(help, event.getX(), event.getY());
          return true; // help on top
        }
        // check for sprites
        if (null == view) {

          for (final Sprite s : sprites) {
            log("ACTION_DOWN iterating sprite: " + s + " id " + s.getNode().getId());
            if (s.getGlobalVisibleRect(rect)) {
              log("ACTION_DOWN rect: " + rect.left + " " + rect.top + " " + rect.right + " "
                  + rect.bottom + "   point:" + event.getX() + " " + event.getY());
              // A sprite can be picked up if it is not resting in a hot area, or if that area is
              // unlocked. Of overlapping sprites, the first in the vector wins.
              if (rect.contains((int) event.getX(), (int) event.getY())
                  && (null == s.getNode().currentHotAreaNode
                      || false == s.getNode().currentHotAreaNode.isLocked())) {
                startDrag(s, event.getX(), event.getY());
                log("ACTION_DOWN returning true");
                return true;
              } else {
                log("ACTION_DOWN out of bounds");
              }
            } else {
              log("ACTION_DOWN no rectangle returned!");
            }
          }
          // check for points
          for (final PointImage pi : points) {
            log("ACTION_DOWN iterating point: " + pi + " id " + pi.getNode().getId());
            if (pi.getGlobalVisibleRect(rect)) {
              log("ACTION_DOWN rect: " + rect.left + " " + rect.top + " " + rect.right + " "
                  + rect.bottom + "   point:" + event.getX() + " " + event.getY());
              // Only source points start a line; destination points are accepted only as drop
              // targets in endDrag.
              if (rect.contains((int) event.getX(), (int) event.getY())
                  && pi.getNode() instanceof SourcePointNode) {
                log("PI get node " + pi.getNode() + "  SourcePointNode?"
                    + (pi.getNode() instanceof SourcePointNode));
                if (!((SourcePointNode) pi.getNode()).isLocked()) {
                  startDrag(pi, event.getX(), event.getY());
                  log("ACTION_DOWN returning true");
                  return true;
                } else {
                  log("SourcePointNode is locked!");
                }
              } else {
                log("ACTION_DOWN out of bounds");
              }
            } else {
              log("ACTION_DOWN no rectangle returned!");
            }
          }
        } else {
          log("ACTION_DOWN view != null :" + view);
        }
        log("ACTION_DOWN returning false");
        break;
      }
      case MotionEvent.ACTION_UP :
      case MotionEvent.ACTION_CANCEL :
        if (null != view) {
          endDrag(event.getX(), event.getY());
        }
        break;
      case MotionEvent.ACTION_MOVE :
        if (null != view) {
          // Sprites and help follow the finger centred on it. A point drag instead moves only the
          // free end of the rubber-band line and redraws it.
          if (view instanceof Sprite || view instanceof Help) {
            if (view instanceof Sprite)
              ((Sprite) view).position(event.getX(), event.getY(), true);
            else
              ((Help) view).position(event.getX(), event.getY(), true);
          } else if (view instanceof PointImage) {
            lineX = event.getX();
            lineY = event.getY();
            invalidate();
          }
        }
        break;
      default :
        log("DEFAULT ACTRION");
    }
    return false;
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    // Each connected pair is drawn centre to centre in global coordinates, with a stroke of 6
    // times the source point's scale, e.g. 9 px at scale 1.5.
    for (final PointImage pi : points) {
      if (pi.getNode() instanceof SourcePointNode) {
        final SourcePointNode spn = (SourcePointNode) pi.getNode();
        for (final DestinationPointNode dpn : spn.getDestinationsConnected()) {
          final float x1 = (float) (BaseView.getGlobalXOffset(pi, 0) + pi.getWidth() / 2);
          final float y1 = (float) (BaseView.getGlobalYOffset(pi, 0) + pi.getHeight() / 2);
          final float x2 = (float) (BaseView.getGlobalXOffset(dpn.getView(), 0) + dpn.getView().getWidth() / 2);
          final float y2 = (float) (BaseView.getGlobalYOffset(dpn.getView(), 0) + dpn.getView().getHeight() / 2);
          paint.setStrokeWidth((float) (6 * pi.getScale()));
          canvas.drawLine(x1, y1, x2, y2, paint);
        }
      }
    }
    // Draws the rubber-band line of a point drag in progress from its fixed start to the last
    // touch position.
    if (null != view && view instanceof PointImage) {
      paint.setStrokeWidth((float) (6 * view.getScale()));
      canvas.drawLine(lineStartX, lineStartY, lineX, lineY, paint);
    }
  }

  public void startDrag(final BaseView<?> view, final double x, final double y) {
    log("START DRAG " + view.getId());
    if (view instanceof Sprite || view instanceof Help) {
      // Sprites and help are handed from their current offsetable parent to this layout while
      // dragged; endDrag does the reverse for help. A sprite also leaves the node it rested on
      // before it is moved under the finger.
      BaseView.convertBetweenParents(view, view.getOffsetableParent(), this);
      if (view instanceof Sprite)
        ((Sprite) view).detachFromCurrentNode();
      this.view = view;
      if (view instanceof Sprite)
        ((Sprite) view).position(x, y, true);
      else
        ((Help) view).position(x, y, true);
    } else {
      this.view = view;
      // The line starts at the point's centre, and its end starts there too, so the first draw is
      // zero length until ACTION_MOVE moves the end.
      lineStartX = lineX = (float) (BaseView.getGlobalXOffset(view, 0) + view.getWidth() / 2);
      lineStartY = lineY = (float) (BaseView.getGlobalYOffset(view, 0) + view.getHeight() / 2);
    }
  }

  public void endDrag(final double x, final double y) {
    log("END DRAG " + view.getId());
    if (view instanceof Sprite) {
      final Sprite sprite = (Sprite) view;
      // minD starts as a large sentinel. If no hot area qualifies, the sprite goes home unless its
      // home distance is at least 1E08, and then flyHotArea gets a null area.
      double minD = 1E08;
      double side = 0;
      HotArea closestHotArea = null;
      // Only visible, unlocked areas that accept this sprite's node are candidates. The strict
      // comparison keeps the first of equally close areas.
      for (final HotArea ha : hotAreas) {
        if (ha.getGlobalVisibleRect(new Rect()) && ha.getNode().isLocked() == false
            && ha.getNode().isSpriteAllowed(sprite.getNode())) {
          final double[] result = getDistanceFromSpriteToHotArea(sprite, ha);
          final double newDistance = result[DIST];
          if (newDistance < minD) {
            minD = newDistance;
            closestHotArea = ha;
            side = result[SIDE];
          }
        }
      }
      // The sprite flies home only when home is strictly nearer than the best area; on a tie it
      // goes to the area.
      if (sprite.distanceToHome() < minD) {
        sprite.flyHome();
      } else {
        sprite.flyHotArea(closestHotArea, side);
      }
    } else if (view instanceof PointImage) {
      final Rect rect = new Rect();
      // The first destination point whose visible rectangle contains the release point gets
      // connected. The cast of the dragged node is sound because startDrag is only reached for
      // unlocked source points from ACTION_DOWN.
      final Iterator<PointImage> it = points.iterator();
      while (it.hasNext()) {
        final PointImage pi = it.next();
        if (pi.getGlobalVisibleRect(rect)) {
          if (rect.contains((int) x, (int) y) && pi.getNode() instanceof DestinationPointNode) {
            final SourcePointNode spn = (SourcePointNode) view.getNode();
            spn.addDestination((DestinationPointNode) pi.getNode());
            log("ACTION_UP done");
            view = null;
            invalidate();
            return;
          } else {
            log("ACTION_UP out of bounds");
          }
        } else {
          log("ACTION_UP no rectangle returned!");
        }
      }
      // A release away from every destination clears the drag and redraws, which erases the
      // rubber-band line.
      view = null;
      invalidate();
    } else if (view instanceof Help) {
      ((Help) view).position(x, y, true);
      // The release position is applied first, then help is moved into the main layout's
      // offsetable wrapper, and positionFromLayout stores the resulting margins back into the
      // node.
      BaseView.convertBetweenParents(view, this,
          Help.createOffsetableForRelativeLayout(taskView.getMainLayout()));
      ((Help) view).positionFromLayout();
      view = null;
    }
    view = null;
  }

  /**
   * Returns {distance, side}. side is the position along the area in the range 0..1: 0 left of it, 1
   * right of it, otherwise a fraction. E.g. haL=100, haR=300, sprite center x=150 gives side 0.25,
   * with distance only |spriteCenterY-haY|.
   */
  public double[] getDistanceFromSpriteToHotArea(final Sprite s, final HotArea ha) {
    final double spriteCenterX = BaseView.getGlobalXOffset(s, s.getLayoutParams().width / 2);
    final double spriteCenterY = BaseView.getGlobalYOffset(s, s.getLayoutParams().height / 2);
    final double haL = BaseView.getGlobalXOffset(ha.getOffsetableParent(),
        ha.getDestinationXLeft(0));
    final double haR = BaseView.getGlobalXOffset(ha.getOffsetableParent(),
        ha.getDestinationXRight(0));
    // The target height is the area's destination y for this sprite's height, plus half the sprite
    // height, so it lines up with spriteCenterY.
    final double haY = BaseView.getGlobalYOffset(ha.getOffsetableParent(),
        ha.getDestinationY(s.getRelativeLayoutParams().height) + s.getLayoutParams().height / 2);

    if (spriteCenterX < haL) {
      return new double[]{Math.sqrt(
          (spriteCenterX - haL) * (spriteCenterX - haL) + (spriteCenterY - haY) * (spriteCenterY - haY)), 0};
    } else if (spriteCenterX > haR) {
      return new double[]{Math.sqrt(
          (spriteCenterX - haR) * (spriteCenterX - haR) + (spriteCenterY - haY) * (spriteCenterY - haY)), 1};
    } else {
      // A zero-width area yields side 0 instead of dividing by zero.
      final double side = haR - haL > 0 ? (spriteCenterX - haL) / (haR - haL) : 0;
      return new double[]{Math.sqrt((spriteCenterY - haY) * (spriteCenterY - haY)), side};
    }
  }

  /**
   * This layout is the root of the offset chain: zero offsets and no offsetable parent.
   */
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
    return null;
  }

  @Override
  public void addOffsetableChild(final Offsetable offsetable) {
    // Offsetable children are assumed to be Views; a non-View would fail the cast.
    addView((View) offsetable);
  }

  @Override
  public void removeOffsetableChild(final Offsetable offsetable) {
    removeView((View) offsetable);
  }

    private void log(final String message) {
        Utils.log(message);
    }
}
