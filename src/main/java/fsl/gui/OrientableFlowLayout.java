package fsl.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * This class is like its ancestor <code>java.awt.FlowLayout</code>, but in it, as components are
 * laid out, their orientation may be either horizontal, which is what the ancestor is doing, or
 * vertical, in which components are laid out top to bottom in columns. The horizontal orientation
 * is the default. In the vertical orientation, each component is centered horizontally within the
 * width of the widest component of its column.
 */
public class OrientableFlowLayout extends FlowLayout {

  /**
   * The horizontal arrangement is the default and the same as that provided by FlowLayout
   **/
  public static final int HORIZONTAL = 0;
  /**
   * The vertical arrangement lays out components top to bottom, starting a new column when
   * the current one is full
   **/
  public static final int VERTICAL = 1;
  /**
   * The current orientation
   **/
  protected int orientation;

  /**
   * Instantiate an instance
   **/
  public OrientableFlowLayout() {
    orientation = HORIZONTAL;
  }

  /**
   * Instantiate an instance
   *
   * @param align The alignment of the components within the orientable flow layout
   **/
  public OrientableFlowLayout(int align) {
    super(align);
    orientation = HORIZONTAL;
  }

  /**
   * Instantiate an instance
   *
   * @param align The alignment of the components within the orientable flow layout
   * @param hgap  The horizontal gap between components within the orientable flow layout
   * @param vgap  The vertical gap between components within the orientable flow layout
   **/
  public OrientableFlowLayout(int align, int hgap, int vgap) {
    super(align, hgap, vgap);
    orientation = HORIZONTAL;
  }

  /**
   * Instantiate an instance
   *
   * @param align The alignment of the components within the orientable flow layout
   * @param hgap  The horizontal gap between components within the orientable flow layout
   * @param vgap  The vertical gap between components within the orientable flow layout
   * @param orientation The orientation in which components are laid out
   **/
  public OrientableFlowLayout(int align, int hgap, int vgap, int orientation) {
    super(align, hgap, vgap);
    this.orientation = orientation;
  }

  /**
   * Get the orientation
   *
   * @return The orientation
   **/
  public int getOrientation() {
    return orientation;
  }

  /**
   * Set the orientation
   *
   * @param orientation The orientation
   **/
  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  /**
   * Get the preferred size
   *
   * @param target The target container
   *
   * @return The size of this layout's container if it revealed everything
   **/
  public Dimension preferredLayoutSize(Container target) {
    Dimension size, dim;
    Component component;

    if (orientation == HORIZONTAL) {
      return super.preferredLayoutSize(target);
    }
    // The tree lock keeps the component list stable while it is being measured.
    synchronized (target.getTreeLock()) {
      size = new Dimension(0, 0);
      for (int i=0; i<target.getComponentCount(); i++) {
        component = target.getComponent(i);
        if (component.isVisible()) {
          dim = component.getPreferredSize();
          size.width = Math.max(size.width, dim.width);
          // The gap is added only between components, never before the first at index 0.
          if (i > 0) {
	    size.height += getVgap();
          }
          size.height += dim.height;
        }
      }
      Insets insets = target.getInsets();
      // The insets are added, plus one gap on each side, to match what layoutContainer reserves.
      size.width += insets.left + insets.right + getHgap()*2;
      size.height += insets.top + insets.bottom + getVgap()*2;
    }
    return size;
  }

  /**
   * Get the minimum size
   *
   * @param target The target container
   *
   * @return The size needed by this layout's container in order to lay out components without
   *       impairment
   **/
  public Dimension minimumLayoutSize(Container target) {
    Dimension size, dim;
    Component component;

    if (orientation == HORIZONTAL) {
      return super.minimumLayoutSize(target);
    }
    synchronized (target.getTreeLock()) {
      size = new Dimension(0, 0);
      for (int i=0; i<target.getComponentCount(); i++) {
        component = target.getComponent(i);
        if (component.isVisible()) {
          dim = component.getMinimumSize();
          size.width = Math.max(size.width, dim.width);
          if (i > 0) {
            size.height += getVgap();
          }
          size.height += dim.height;
        }
      }
      Insets insets = target.getInsets();
      size.width += insets.left + insets.right + getHgap()*2;
      size.height += insets.top + insets.bottom + getVgap()*2;
    }
    return size;
  }

  /**
   * Lay out the components
   *
   * @param target The target container
   **/
  public void layoutContainer(Container target) {
    Component component;
    Dimension dim;
    int start, maxDim, x, y, width, numComponents;
    Insets insets;

    if (orientation == HORIZONTAL) {
      super.layoutContainer(target);
      return;
    }
    synchronized (target.getTreeLock()) {
      insets = target.getInsets();
      // This is the usable column height: the container height minus the insets and a vertical gap
      // at top and bottom.
      maxDim = target.getBounds().height - (insets.top + insets.bottom + getVgap()*2);
      start = 0;
      x = insets.left + getVgap();
      numComponents = target.getComponentCount();
      y = 0;
      // Width of the widest component in the current column
      width = 0;
      for (int i=0; i<numComponents; i++) {
        component = target.getComponent(i);
        if (component.isVisible()) {
          dim = component.getPreferredSize();
          // The size must be set before moveVerticalComponents runs, because that method reads
          // each component's bounds to center it and to step down the column.
          component.setSize(dim.width, dim.height);
          // A column is wrapped only when it already holds something (y != 0), so a component
          // taller than the usable height still gets a column of its own rather than looping or
          // being skipped.
          if ((y != 0) && ((y + dim.height) > maxDim)) {
            // The height passed is the space left unused at the bottom of the finished column.
            // moveVerticalComponents uses it to shift the column for bottom or center alignment.
            moveVerticalComponents(target, x, insets.top + getVgap(), width, maxDim - y, start, i);
            // The component that did not fit starts the new column, so y becomes its height
            // without a leading gap.
            y = dim.height;
            x += getHgap() + width;
            width = dim.width;
            start = i;
          } else {
            if (y > 0) {
   	      y += getVgap();
            }
            y += dim.height;
            width = Math.max(width, dim.width);
          }
        }
      }
      // The last column is never closed inside the loop, so it is placed here, ending at the
      // component count.
      moveVerticalComponents(target, x, insets.top + getVgap(), width, maxDim - y, start,
                             numComponents);
    }
  }

  /**
   * Get a string representation of this object
   *
   * @return A string representation of this object
   **/
  public String toString() {
    String s = "";
    String orientation = "";

    // Alignments other than LEFT, CENTER and RIGHT leave the alignment text empty.
    switch (getAlignment()) {
      case FlowLayout.LEFT :
        s = ",align=left";
        break;

      case FlowLayout.CENTER :
        s = ",align=center";
        break;

      case FlowLayout.RIGHT :
        s = ",align=right";
        break;
    }
    // The local variable hides the field, so the field is read through this.
    orientation = (this.orientation == HORIZONTAL) ? s + ",orient=horizontal" :
	  s + ",orient=vertical";
    return getClass().getName() + "[hgap=" + getHgap() + ",vgap=" + getVgap() + orientation + "]";
  }

  /**
   * Move components vertically. This is just like <code>FlowLayout.moveComponents()</code>, only
   * the components are moved vertically within the column.
   *
   * @param target   The containers to move components in
   * @param x        Left horizontal coordinate of the column in which to move these components
   * @param y        The vertical coordinate of the top of these components
   * @param width    The width of the column
   * @param height   The unused vertical space in the column
   * @param colStart The first index into the container of the first component
   * @param colEnd   The index after the last component
   **/
  protected void moveVerticalComponents(Container target, int x, int y, int width, int height,
                                        int colStart, int colEnd) {
    synchronized (target.getTreeLock()) {
      switch (getAlignment()) {
        // In the vertical orientation, RIGHT means bottom and CENTER means middle. Any other
        // alignment leaves the column at the top.
        case RIGHT:
	  y += height;
	  break;

        case CENTER:
	  // For example, 50 pixels of unused space moves the column down by 25.
	  y += height / 2;
	  break;
      }
      for (int i=colStart; i<colEnd; i++) {
        Component component = target.getComponent(i);
        if (component.isVisible()) {
          // Each component is centered in the column width. For example, a 60-wide component in a
          // 100-wide column is offset 20 from x.
          component.setLocation(x + (width - component.getBounds().width) / 2, y);
          y += getVgap() + component.getBounds().height;
        }
      }
    }
  }
}
