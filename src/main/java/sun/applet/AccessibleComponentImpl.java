package sun.applet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusListener;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

/**
 * <code>AccessibleComponentImpl</code> implements the
 * accessibility contract for a <code>Component</code> by passing
 * the calls through to that component.
 */

public class AccessibleComponentImpl extends AccessibleContext
						implements AccessibleComponent {

	private Component _component;
	private ContainerListener _accessibleContainerHandler;

	/**
	 * Handles keeping track of components added to or removed from
	 * a given container by firing the appropriate property change
	 * events.
	 */
	private class AccessibleContainerHandler implements ContainerListener {

		/**
		 * Only Accessible children fire. An added child is sent as the new value and a removed
		 * child as the old value.
		 */
		public void componentAdded(ContainerEvent e) {
			Component c = e.getChild();
			if (c instanceof Accessible) {
			    firePropertyChange(AccessibleContext.ACCESSIBLE_CHILD_PROPERTY,
			                       null, ((Accessible) c).getAccessibleContext());
			}
		}

		public void componentRemoved(ContainerEvent e) {
			Component c = e.getChild();
			if (c instanceof Accessible) {
			    firePropertyChange(AccessibleContext.ACCESSIBLE_CHILD_PROPERTY,
			                       ((Accessible) c).getAccessibleContext(), null);
			}
		}

	}

	/**
	 * Creates an <code>AccessibleComponentImpl</code> object.
	 * @param c the Component associated with this AccessibleComponentImpl
	 */
	public AccessibleComponentImpl(Component c) {
		_component = c;
		// Only a Container can report children being added or removed, so the listener exists only
		// then and stays null otherwise.
		if (_component instanceof Container) {
			_accessibleContainerHandler = new AccessibleContainerHandler();
			((Container)_component).addContainerListener
				(_accessibleContainerHandler);
		}
	}


	/**
	 * Returns the accessible role for user interface components.
	 */
	public AccessibleRole getAccessibleRole() {
		return AccessibleRole.AWT_COMPONENT;
	}


	/**
	 * <p>Returns the current state of the user interface components.
	 * For components which support additional properties, this method should
	 * be overridden to reflect the properties.
	 */
	public AccessibleStateSet getAccessibleStateSet() {
		Component c = _component;
		AccessibleStateSet aStateSet = new AccessibleStateSet();
		if (c.isEnabled()) {
			aStateSet.add(AccessibleState.ENABLED);
		}
		if (c.isFocusTraversable()) {
			aStateSet.add(AccessibleState.FOCUSABLE);
		}
		if (c.isVisible()) {
			aStateSet.add(AccessibleState.VISIBLE);
			// SHOWING is added only together with VISIBLE.
			if (c.isShowing()) {
				aStateSet.add(AccessibleState.SHOWING);
			}
		}
		// add a check for components that are also Accessible
		if (c instanceof Accessible) {
			// SELECTABLE needs an AccessibleSelection on the parent's context, and SELECTED also
			// needs a non-negative index that the selection reports as selected. A null at any
			// link ends the check.
			Accessible a = (Accessible) c;
			AccessibleContext ac = a.getAccessibleContext();
			if (ac != null) {
				Accessible ap = ac.getAccessibleParent();
				if (ap != null) {
					AccessibleContext apc = ap.getAccessibleContext();
					if (apc != null) {
						AccessibleSelection as = apc.getAccessibleSelection();
						if (as != null) {
							aStateSet.add(AccessibleState.SELECTABLE);
							int i = ac.getAccessibleIndexInParent();
							if (i >= 0) {
								if (as.isAccessibleChildSelected(i)) {
									aStateSet.add(AccessibleState.SELECTED);
								}
							}
						}
					}
				}
			}
		}
		return aStateSet;
	}

	/**
	 * <p>Returns the <code>Accessible</code> parent of this
	 * <code>AccessibleComponent</code>.
	 * If the parent of this object implements <code>Accessible</code>,
	 * this method should simply return <code>getParent</code>.
	 */
	public Accessible getAccessibleParent() {
		// A parent set explicitly on this context comes before the AWT parent, and an AWT parent
		// that is not Accessible gives null.
		if (accessibleParent != null) {
			return accessibleParent;
		} else {
			Container c = _component.getParent();
			if (c instanceof Accessible) {
				return (Accessible) c;
			}
		}
		return null;
	}

	/**
	 * Returns the 0-based index of this object in its accessible parent.
	 */
	public int getAccessibleIndexInParent() {
		// Only Accessible siblings are counted: with children [A, n, this], where n is not
		// Accessible, the result is 1. If this component is not Accessible itself, the result is
		// the index of the last Accessible sibling before it, or -1.
		Component c = _component;
		int index = -1;
		Container p = c.getParent();
		if (p instanceof Accessible) {
			Component[] ca = p.getComponents();
			for (int i = 0; i < ca.length; i++) {
				// only Accessible children are counted
				if (ca[i] instanceof Accessible) {
					index++;
				}
				if (c == ca[i]) {
					return index;
				}
			}
		}
		// -1 means either that the parent is not Accessible or that the component is not among its
		// children.
		return -1;
	}

	/**
	 * Returns the number of accessible children in the object.  If all
	 * of the children of this object implement <code>Accessible</code>,
	 * this method should return the number of children of this object.
	 */
	public int getAccessibleChildrenCount() {
		Component c = _component;
		if (c instanceof Container) {
			// Children that are not Accessible are skipped, the same way as in getAccessibleChild
			// and getAccessibleIndexInParent, so indexes and counts agree.
			Component[] ca = ((Container)c).getComponents();
			int count = 0;
			for (int i = 0; i < ca.length; i++) {
				if (ca[i] instanceof Accessible) {
					count++;
				}
			}
			return count;
		}
		return 0;
	}

	/**
	 * Returns the nth Accessible child of the object.
	 * The ordering of the children is the same as the ordering in which
	 * accessible objects are requested from the java components.
	 */
	public Accessible getAccessibleChild(int i) {
		Component c = _component;
		// i counts only Accessible children, and any i out of range gives null.
		int count = 0;
		if (c instanceof Container) {
			Component[] ca = ((Container)c).getComponents();
			for (int j = 0; j < ca.length; j++) {
				c = ca[j];
				if (c instanceof Accessible) {
					if (count == i) {
						return (Accessible) c;
					} else {
						count++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the locale of the component. If the component
	 * does not have a locale, then the locale of its parent is
	 * returned.
	 *
	 * @return this component's locale.  If this component does
	 * not have a locale, the locale of its parent is returned.
	 *
	 * @exception IllegalComponentStateException If the
	 * <code>Component</code> does not have its own locale and has
	 * not yet been added to a containment hierarchy such that the
	 * locale can be determined from the containing parent.
	 */
	public Locale getLocale() {
		return _component.getLocale();
	}

	/**
	 * <p>Gets the <code>AccessibleComponent</code> of this object.
	 *
	 * @return this object
	 * @see AccessibleComponent
	 */
	public AccessibleComponent getAccessibleComponent() {
		return this;
	}


	/**
	 * Gets the background color of this object.
	 *
	 * @return the background color, if supported, of the object;
	 * otherwise, null
	 */
	public Color getBackground() {
		return _component.getBackground();
	}

	/**
	 * Sets the background color of this object.
	 *
	 * @param c the new <code>Color</code> for the background
	 */
	public void setBackground(Color c) {
		_component.setBackground(c);
	}

	/**
	 * Gets the foreground color of this object.
	 *
	 * @return the foreground color, if supported, of the object;
	 * otherwise, null
	 */
	public Color getForeground() {
		return _component.getForeground();
	}

	/**
	 * Sets the foreground color of this object.
	 * @param c the new <code>Color</code> for the foreground
	 */
	public void setForeground(Color c) {
		_component.setForeground(c);
	}

	/**
	 * Gets the <code>Cursor</code> of this object.
	 *
	 * @return the <code>Cursor</code> of the object, or the default
	 * cursor if the component has none
	 */
	public Cursor getCursor() {
		// The result is never null and falls back to the default cursor.
		Cursor c = _component.getCursor();
		if (c == null) {
			return Cursor.getDefaultCursor();
		} else {
			return c;
		}
	}

	/**
	 * Sets the <code>Cursor</code> of this object.
	 *
	 * The method may have no visual effect if the Java platform
	 * implementation and/or the native system do not support
	 * changing the mouse cursor shape.
	 * @param cursor the new <code>Cursor</code> for the object
	 */
	public void setCursor(Cursor cursor) {
		_component.setCursor(cursor);
	}

	/**
	 * Gets the <code>Font</code> of this object.
	 *
	 * @return the <code>Font</code>,if supported,
	 * for the object; otherwise, null
	 */
	public Font getFont() {
		return _component.getFont();
	}

	/**
	 * Sets the <code>Font</code> of this object.
	 *
	 * @param f the new <code>Font</code> for the object
	 */
	public void setFont(Font f) {
		_component.setFont(f);
	}

	/**
	 * Gets the <code>FontMetrics</code> of this object.
	 *
	 * @return the <code>FontMetrics</code>, if supported,
	 * of the object; otherwise, null
	 * @see #getFont
	 */
	public FontMetrics getFontMetrics(Font f) {
		return _component.getFontMetrics(f);
	}

	/**
	 * Determines if the object is enabled.
	 *
	 * @return true if object is enabled; otherwise, false
	 */
	public boolean isEnabled() {
		return _component.isEnabled();
	}

	/**
	 * Sets the enabled state of the object.
	 *
	 * @param b if true, enables this object; otherwise, disables it
	 */
	public void setEnabled(boolean b) {
		// The old state is read before the change, so an event fires only on a real transition,
		// and setting the same value fires nothing.
		boolean old = isEnabled();
		_component.setEnabled(b);
		if (b != old) {
			_firePropertyChange(b, AccessibleState.ENABLED);
		}
	}

	/**
	 * Determines if the object is visible.  Note: this means that the
	 * object intends to be visible; however, it may not be
	 * showing on the screen because one of the objects that this object
	 * is contained by is not visible.  To determine if an object is
	 * showing on the screen, use isShowing().
	 *
	 * @return true if object is visible; otherwise, false
	 */
	public boolean isVisible() {
		return _component.isVisible();
	}

	/**
	 * Sets the visible state of the object.
	 *
	 * @param b if true, shows this object; otherwise, hides it
	 */
	public void setVisible(boolean b) {
		boolean old = isVisible();
		_component.setVisible(b);
		if (b != old) {
			_firePropertyChange(b, AccessibleState.VISIBLE);
		}
	}

	/**
	 * Determines if the object is showing.  This is determined by checking
	 * the visibility of the object and ancestors of the object.  Note:
	 * this will return true
	 * even if the object is obscured by another (for example,
	 * it happens to be underneath a menu that was pulled down).
	 *
	 * @return true if object is showing; otherwise, false
	 */
	public boolean isShowing() {
		return _component.isShowing();
	}

	/**
	 * Checks whether the specified point is within this object's bounds,
	 * where the point's x and y coordinates are defined to be relative
	 * to the coordinate system of the object.
	 *
	 * @param p the <code>Point</code> relative to the coordinate system of the object
	 * @return true if object contains <code>Point</code>; otherwise false
	 * @see #getBounds
	 */
	public boolean contains(Point p) {
		return _component.contains(p);
	}

	/**
	 * @return the location of the object on the screen, or null if
	 * the object is not showing.
	 *
	 * @see #getBounds
	 * @see #getLocation
	 */
	public Point getLocationOnScreen() {
		// AWT throws IllegalComponentStateException for a component that is not showing, so null
		// is returned instead.
		if (_component.isShowing()) {
			return _component.getLocationOnScreen();
		}
		return null;
	}

	/**
	 * Gets the location of the object relative to the parent in the form
	 * of a point specifying the object's top-left corner.
	 * @return An <code>Point</code>
	 * indicating the <code>Component</code>'s top-left
	 * corner
	 * @see #getBounds
	 * @see #getLocationOnScreen
	 */
	public Point getLocation() {
		return _component.getLocation();
	}

	/**
	 * Moves the object to the given top-left corner in the
	 * coordinate system of the parent.
	 *
	 * @param p the <code>Point</code> defining the top-left corner
	 * of the <code>Component</code>'s new position
	 * @see #getBounds
	 * @see #getLocationOnScreen
	 */
	public void setLocation(Point p) {
		_component.setLocation(p);
	}

	/**
	 * Gets the bounds of this object in the form of a Rectangle object.
	 * The bounds specify this object's width, height, and location
	 * relative to its parent.
	 *
	 * @return A rectangle indicating this component's
	 * bounds.
	 *
	 * @see #contains
	 */
	public Rectangle getBounds() {
		return _component.getBounds();
	}

	/**
	 * Sets the bounds of this object in the form of a Rectangle object.
	 * The bounds specify this object's width, height, and location
	 * relative to its parent.
	 *
	 * @param r  A rectangle indicating this component's
	 * bounds.
	 *
	 * @see #contains
	 */
	public void setBounds(Rectangle r) {
		_component.setBounds(r);
	}

	/**
	 * Returns the size of the object.
	 *
	 * @return the dimensions of the object.
	 * @see #setSize
	 */
	public Dimension getSize() {
		return _component.getSize();
	}

	/**
	 * Resizes the object so that it has the specified size.
	 *
	 * @param d the dimensions of the object
	 * @see #getSize
	 */
	public void setSize(Dimension d) {
		_component.setSize(d);
	}

	/**
	 * Returns the <code>Accessible</code> child, if one exists,
	 * contained at the local coordinate <code>Point</code>.
	 *
	 * @param p point in local coordinates of this Accessible
	 * @return the <code>Accessible</code>, if it exists,
	 * at the specified location; else null
	 */
	public Accessible getAccessibleAt(Point p) {
		// For an Accessible component, its accessible children are tried in index order and the
		// first showing one that contains the point wins. Otherwise the component itself is
		// returned, without checking that it contains p.
		Component c = _component;

		// Accessible cases.
		if (c instanceof Accessible) { // accessible directly.
			Accessible a = (Accessible) c;
			AccessibleContext ac = a.getAccessibleContext();
			if (ac != null) {
				int nchildren = ac.getAccessibleChildrenCount();
				for (int i = 0; i < nchildren; i++) {

					a = ac.getAccessibleChild(i);
					if (a != null) {
						AccessibleContext childContext = a.getAccessibleContext();
						if (childContext != null) {
							AccessibleComponent acmp = childContext.getAccessibleComponent();
							if (acmp != null) {
								if (acmp.isShowing()) {
									Point pg = acmp.getLocation();
									// The point is moved into the child's own coordinates: p
									// (10,10) with the child at (4,3) gives (6,7).
									Point np = new Point(p.x - pg.x,
																			 p.y - pg.y);
									if (acmp.contains(np)) {
										return a;
									}
								}
							}
						}
					}
				}
			}

			return (Accessible) c;
		} else {
			// non-accessible case
			if (!c.contains(p.x, p.y)) {
				return null;
			}
		}

		// Then the last showing child that contains the point replaces c. If none does, c becomes
		// null and the result is null even when p lies inside the container, and a non-Accessible
		// hit also gives null.
		if (c instanceof Container) {
			Container container = (Container) c;
			int ncomponents = container.getComponentCount();
			c = null;

			for (int i = 0; i < ncomponents; i++) {
				// invisible components aren't considered.
				Component sc = container.getComponent(i);
				if (sc.isShowing()) {
					Point pg = sc.getLocation();
					// the last child containing the point wins
					if (sc.contains(p.x - pg.x, p.y - pg.y)) {
						c = sc;
					}
				}
			}
		}

		// if accessible yet
		if (c instanceof Accessible) {
			return (Accessible) c;
		}

		return null;
	}

	/**
	 * Returns whether this object can accept focus or not.  Objects that
	 * can accept focus will also have the AccessibleState.FOCUSABLE state
	 * set in their AccessibleStateSets.
	 * @return true if object can accept focus; otherwise false
	 * @see AccessibleContext#getAccessibleStateSet
	 * @see AccessibleState#FOCUSABLE
	 * @see AccessibleState#FOCUSED
	 * @see AccessibleStateSet
	 */
	public boolean isFocusTraversable() {
		return _component.isFocusTraversable();
	}

	/**
	 * Requests focus for this object.  If this object cannot accept focus,
	 * nothing will happen.  Otherwise, the object will attempt to take
	 * focus.
	 * @see #isFocusTraversable
	 */
	public void requestFocus() {
		_component.requestFocus();
	}

	/**
	 * Adds the specified focus listener to receive focus events from this
	 * component.
	 *
	 * @param l the focus listener
	 * @see #removeFocusListener
	 */
	public void addFocusListener(FocusListener l) {
		_component.addFocusListener(l);
	}

	/**
	 * Removes the specified focus listener so it no longer receives focus
	 * events from this component.
	 *
	 * @param l the focus listener
	 * @see #addFocusListener
	 */
	public void removeFocusListener(FocusListener l) {
		_component.removeFocusListener(l);
	}

	/**
	 * Gets the <code>Component</code> for this
	 * <code>AccessibleComponentImpl</code>.
	 *
	 * @return <code>Component</code> for this <code>AccessibleComponentImpl</code>
	 */
	protected Component getComponent() {
		return _component;
	}

	// fire a state change given the new value of the state and
	// the state
	private void _firePropertyChange(boolean b, Object o) {
		// A gained state is sent as the new value and a lost state as the old value, with null on
		// the other side.
		firePropertyChange (AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
							b ? null : o,
							b ? o : null);
	}
}
