package com.obtera.ds.qr.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.<p>
 * <p>
 * Supports scaling and mirroring of the graphics relative the camera's preview properties.  The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored in the case of the front-facing camera.<p>
 * <p>
 * Associated {@link Graphic} items should use the following methods to convert to view
 * coordinates for the graphics that are drawn:<p>
 * <p>
 * <ol>
 * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
 * the supplied value from the preview scale to the view scale.</li>
 * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
 * coordinate from the preview's coordinate system to the view coordinate system.</li>
 * </ol>
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

  /**
   * Guards the graphics set and the reference size and facing, so the camera thread can add or
   * remove graphics while the UI thread draws.
   */
  private final Object lock = new Object();
  private int referenceWidth;
  private int referenceHeight;
  /**
   * Stays at 1.0 until onDraw has seen a nonzero reference size, so graphics drawn before
   * setSourceInfo come out in raw preview coordinates.
   */
  private float widthScaleFactor = 1.0f;
  private float heightScaleFactor = 1.0f;
  private int facing = 0;
  /**
   * A HashSet: adding the same graphic twice keeps one copy, and the draw order follows the set's
   * iteration order, not the order of adding.
   */
  private Set<T> graphics = new HashSet<>();

  /**
   * Base class for a custom graphics object to be rendered within the graphic overlay.  Subclass
   * this and implement the {@link Graphic#draw(android.graphics.Canvas)} method to define the
   * graphics element.  Add instances to the overlay using {@link GraphicOverlay#add(Graphic)}.
   */
  public static abstract class Graphic {
    private GraphicOverlay overlay;

    public Graphic(GraphicOverlay overlay) {
      this.overlay = overlay;
    }

    /**
     * Draw the graphic on the supplied canvas.  Drawing should use the following methods to
     * convert to view coordinates for the graphics that are drawn:
     * <ol>
     * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
     * the supplied value from the preview scale to the view scale.</li>
     * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
     * coordinate from the preview's coordinate system to the view coordinate system.</li>
     * </ol>
     *
     * @param canvas drawing canvas
     */
    public abstract void draw(Canvas canvas);

    /**
     * Adjusts a horizontal value of the supplied value from the preview scale to the view
     * scale.
     */
    public float scaleX(float horizontal) {
      return horizontal * overlay.widthScaleFactor;
    }

    /**
     * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
     */
    public float scaleY(float vertical) {
      return vertical * overlay.heightScaleFactor;
    }

    /**
     * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
     * system.
     */
    public float translateX(float x) {
      // facing 1 is the front camera, whose image is mirrored horizontally
      if (overlay.facing == 1) {
        // Mirrors around the view width. With a view 1080 wide and a scale of 2.25, preview x =
        // 100 maps to 1080 - 225 = 855.
        return overlay.getWidth() - scaleX(x);
      } else {
        return scaleX(x);
      }
    }

    /**
     * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
     * system.
     */
    public float translateY(float y) {
      return scaleY(y);
    }

    public void invalidate() {
      // Posts rather than calling invalidate directly, so graphics may call this from a non-UI
      // thread.
      overlay.postInvalidate();
    }
  }

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Removes all graphics from the overlay.
   */
  public void clear() {
    synchronized (lock) {
      graphics.clear();
    }
    // Called outside the lock, so the redraw request never waits on a draw that holds it.
    postInvalidate();
  }

  /**
   * Adds a graphic to the overlay.
   */
  public void add(T graphic) {
    synchronized (lock) {
      graphics.add(graphic);
    }
    postInvalidate();
  }

  /**
   * Removes a graphic from the overlay.
   */
  public void remove(T graphic) {
    synchronized (lock) {
      graphics.remove(graphic);
    }
    postInvalidate();
  }

  /**
   * Returns a list of all the graphics in the overlay.
   */
  public List<T> getGraphics() {
    synchronized (lock) {
      // Returns a snapshot copy, so callers can iterate it without the lock while graphics change.
      return new Vector<>(graphics);
    }
  }

  /**
   * Returns the horizontal scale factor.
   */
  public float getWidthScaleFactor() {
    return widthScaleFactor;
  }

  /**
   * Returns the vertical scale factor.
   */
  public float getHeightScaleFactor() {
    return heightScaleFactor;
  }

  /**
   * Sets the camera attributes for size and facing direction, which informs how to transform
   * image coordinates later.
   */
  public void setSourceInfo(int width, int height, int facing) {
    // Width, height and facing change together under the lock, so onDraw never sees a mix of old
    // and new values.
    synchronized (lock) {
      this.referenceWidth = width;
      this.referenceHeight = height;
      this.facing = facing;
    }
    postInvalidate();
  }

  /**
   * Draws the overlay with its associated graphic objects.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    synchronized (lock) {
      // A zero reference size would divide by zero, so the previous factors are kept until a size
      // is set. Example: a 1080x1920 canvas over a 480x640 preview gives factors of 2.25 and 3.0.
      if ((referenceWidth != 0) && (referenceHeight != 0)) {
        widthScaleFactor = (float) canvas.getWidth() / (float) referenceWidth;
        heightScaleFactor = (float) canvas.getHeight() / (float) referenceHeight;
      }

      // Drawing inside the lock keeps the set from changing mid-iteration; a graphic's draw must
      // not call add, remove or clear on this thread, since those would change the set during the
      // loop.
      for (Graphic graphic : graphics) {
        graphic.draw(canvas);
      }
    }
  }
}
