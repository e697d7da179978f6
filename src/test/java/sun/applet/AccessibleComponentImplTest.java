/*
 * Checks AccessibleComponentImpl against a small AWT tree in a frame with no layout managers. The
 * tree is a Selecting panel holding two accessible Parts around a plain Component, and a plain
 * Container holding one Part. JUnit makes a new instance for each test, so the tree is rebuilt
 * every time and the frame is disposed afterwards. The tests cover child counting and indexing,
 * the state set before and after the frame is shown, hit testing by point, and which setters and
 * child changes fire property changes.
 */
package sun.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AccessibleComponentImplTest {

    // An AWT panel with an AccessibleComponentImpl as its accessible context
    static class Part extends Panel {
        /**
         * The context is a field rather than built per call, so tests can read it directly. The
         * initializer runs before a subclass constructor body, which lets Selecting replace it.
         */
        AccessibleContext context = new AccessibleComponentImpl(this);

        public AccessibleContext getAccessibleContext() {
            return context;
        }
    }

    // Its context has a selection in which child 1 is selected.
    static class Selecting extends Part {
        Selecting() {
            // Only child index 1 reports as selected. Among parent's accessible children that
            // index is b, since plain is skipped, so b comes out SELECTED and a does not.
            context = new AccessibleComponentImpl(this) {
                public AccessibleSelection getAccessibleSelection() {
                    return new AccessibleSelection() {
                        public boolean isAccessibleChildSelected(int i) {
                            return i == 1;
                        }
                        public int getAccessibleSelectionCount() { return 1; }
                        public Accessible getAccessibleSelection(int i) { return null; }
                        public void addAccessibleSelection(int i) { }
                        public void removeAccessibleSelection(int i) { }
                        public void clearAccessibleSelection() { }
                        public void selectAllAccessibleSelection() { }
                    };
                }
            };
        }
    }

    Frame frame = new Frame();
    /**
     * parent is a Selecting, so its children's SELECTABLE and SELECTED states are checked against
     * that selection.
     */
    Part parent = new Selecting(), a = new Part(), b = new Part();
    Component plain = new Component() { };
    Container plainParent = new Container();
    Part inPlain = new Part();

    AccessibleComponentImplTest() {
        // Null layouts keep the bounds set below. A layout manager could move the children when
        // the frame is shown and change what getAccessibleAt finds.
        frame.setLayout(null);
        parent.setLayout(null);
        plainParent.setLayout(null);
        // Bounds are in parent coordinates: a covers x 0 to 49, plain 50 to 99 and b 100 to 149,
        // all in the top 50 pixels. plainParent sits below parent in the frame, with inPlain at
        // its top left.
        parent.setBounds(0, 0, 200, 100);
        plainParent.setBounds(0, 100, 200, 100);
        a.setBounds(0, 0, 50, 50);
        plain.setBounds(50, 0, 50, 50);
        b.setBounds(100, 0, 50, 50);
        inPlain.setBounds(0, 0, 50, 50);
        // Adding order sets the component order a, plain, b, which the accessible indexes follow
        // with plain left out.
        parent.add(a);
        parent.add(plain);
        parent.add(b);
        plainParent.add(inPlain);
        frame.add(parent);
        frame.add(plainParent);
        frame.setSize(300, 300);
    }

    @AfterEach
    void dispose() {
        // Releases the native window that tests calling setVisible(true) create.
        frame.dispose();
    }

    @Test
    void countsOnlyAccessibleChildren() {
        AccessibleContext p = parent.context;
        assertEquals(AccessibleRole.AWT_COMPONENT, p.getAccessibleRole());
        // plain has no accessible context, so only a and b count: 2 children, b at index 1, and
        // index 2 out of range gives null.
        assertEquals(2, p.getAccessibleChildrenCount());
        assertSame(b, p.getAccessibleChild(1));
        assertNull(p.getAccessibleChild(2));
        assertSame(parent, b.context.getAccessibleParent());
        assertEquals(1, b.context.getAccessibleIndexInParent());
        // a plain component gets the index of the last accessible one before it
        assertEquals(0, new AccessibleComponentImpl(plain).getAccessibleIndexInParent());
        // inPlain's parent is a plain Container, which is not Accessible, so there is no
        // accessible parent.
        assertNull(inPlain.context.getAccessibleParent());
    }

    @Test
    void statesFollowComponentAndParentSelection() {
        AccessibleComponentImpl impl = (AccessibleComponentImpl) b.context;
        // Opposite focusability lets FOCUSABLE tell a and b apart.
        a.setFocusable(false);
        b.setFocusable(true);
        // Before the frame is shown the component has no screen location, so null is expected; a
        // cursor is available either way.
        assertNull(impl.getLocationOnScreen());
        assertNotNull(impl.getCursor());
        frame.setVisible(true);
        AccessibleStateSet states = impl.getAccessibleStateSet();
        for (AccessibleState s : new AccessibleState[] {AccessibleState.ENABLED, AccessibleState.FOCUSABLE,
                AccessibleState.VISIBLE, AccessibleState.SHOWING, AccessibleState.SELECTABLE,
                AccessibleState.SELECTED}) {
            // The state's name is the failure message, so a failure tells which state is missing.
            assertEquals(true, states.contains(s), s.toString());
        }
        assertNotNull(impl.getLocationOnScreen());
        // a is SELECTABLE as the child of a context with a selection, but not SELECTED, since only
        // index 1 is.
        states = a.context.getAccessibleStateSet();
        assertEquals(false, states.contains(AccessibleState.FOCUSABLE));
        assertEquals(true, states.contains(AccessibleState.SELECTABLE));
        assertEquals(false, states.contains(AccessibleState.SELECTED));
        // Hiding b alone drops SHOWING even though the frame is still visible.
        b.setVisible(false);
        assertEquals(false, impl.getAccessibleStateSet().contains(AccessibleState.SHOWING));
    }

    @Test
    void findsAccessibleChildAtPoint() {
        frame.setVisible(true);
        AccessibleComponentImpl p = (AccessibleComponentImpl) parent.context;
        // (110, 10) lies inside b, which spans x 100 to 149.
        assertSame(b, p.getAccessibleAt(new Point(110, 10)));
        // no accessible child there: the component itself
        assertSame(parent, p.getAccessibleAt(new Point(60, 10)));
        // plainParent has no context of its own, so one is made here. At (60, 10) the result is
        // null rather than plainParent, because a plain Container can't be returned as an
        // Accessible. (300, 10) lies outside its 200 pixel width.
        AccessibleComponentImpl q = new AccessibleComponentImpl(plainParent);
        assertSame(inPlain, q.getAccessibleAt(new Point(10, 10)));
        assertNull(q.getAccessibleAt(new Point(60, 10)));
        assertNull(q.getAccessibleAt(new Point(300, 10)));
    }

    @Test
    void firesChangesOnlyForRealChanges() {
        List<PropertyChangeEvent> events = new ArrayList<>();
        AccessibleComponentImpl p = (AccessibleComponentImpl) parent.context;
        // Events are kept in firing order, so each index checked below depends on every earlier
        // event.
        p.addPropertyChangeListener(events::add);
        // The component is already enabled and visible, so these calls change nothing and must
        // fire nothing.
        p.setEnabled(true);
        p.setVisible(true);
        assertEquals(0, events.size());
        // Each real change fires one event, with the lost state as old value and null as new
        // value, as checked for VISIBLE.
        p.setEnabled(false);
        p.setVisible(false);
        assertEquals(AccessibleState.ENABLED, events.get(0).getOldValue());
        assertEquals(AccessibleState.VISIBLE, events.get(1).getOldValue());
        assertNull(events.get(1).getNewValue());

        Part child = new Part();
        // The plain component has no accessible context and fires no child event. So adding and
        // removing child gives only events 2 and 3: first with the child's context as new value,
        // then as old value.
        parent.add(new Component() { });
        parent.add(child);
        parent.remove(child);
        assertEquals(4, events.size());
        assertSame(child.context, events.get(2).getNewValue());
        assertSame(child.context, events.get(3).getOldValue());
        assertEquals(AccessibleContext.ACCESSIBLE_CHILD_PROPERTY, events.get(3).getPropertyName());
    }
}
