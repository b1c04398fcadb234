/*
 * Builds a tree of UI widgets linked through parent, firstChild and nextSibling. Each update
 * recomputes a widget's absolute position from its parent before updating its children, and draw
 * multiplies the shared static drawAlpha down the tree and restores it afterwards. Hit tests pass
 * points in parent-local coordinates, since bounds are relative to the parent. Flag bits: 1
 * visible, 2 selectable, 4 destroyed when removed, 8 excluded from hit tests. clickAt sends a hit
 * widget's clickId to a ScriptRunner.
 */
import java.awt.Point;
import java.awt.Rectangle;

public class Widget {
    static Texture overlayTexture = null;
    static Texture focusTexture = null;
    static Rect dragArea = null;
    static Rect lastArea = null;
    static boolean hoverFound = false;
    private static int nextIndex = 0;
    private static int childCapacity = 0;
    private static int[] childStore = null;
    /**
     * 256 means fully opaque; during draw it holds the product of the alpha values of the widget
     * and all its ancestors.
     */
    public static int drawAlpha = 256;
    Point size = null;
    Rect bounds = null;
    Point position = null;
    Rect clip = null;
    Widget parent = null;
    Widget firstChild = null;
    Widget nextSibling = null;
    /**
     * A negative clickId means the widget is not clickable.
     */
    short clickId = -1;
    /**
     * When zero, the first click clears clickId, so the widget reacts only once.
     */
    short repeatable = 0;
    short flags = 0;
    short id = 0;
    short cooldown = 0;
    int alpha = 256;

    static void resetStatics() {
        overlayTexture = null;
        focusTexture = null;
        lastArea = null;
        childCapacity = 8;
        nextIndex = 0;
        childStore = new int[childCapacity];
        drawAlpha = 256;
    }

    Widget(Rect bounds) {
        this.bounds = bounds;
        size = new Point(bounds.width, bounds.height);
        position = new Point();
        clip = null;
        parent = null;
        firstChild = null;
        nextSibling = null;
        clickId = -1;
        // Starts visible and selectable (bits 1 and 2).
        flags = 3;
        id = 0;
    }

    /**
     * Adds the child at the front of the list. A child already belonging to this widget stays
     * where it is and gives true; a child of another widget gives false.
     */
    boolean attachChild(Widget child) {
        boolean ok = true;

        if (child.parent != null) {
            ok = child.parent == this;
        } else {
            child.nextSibling = firstChild;
            firstChild = child;
            child.parent = this;
        }

        return ok;
    }

    /**
     * A child already in this widget is unlinked first and moved to the end; with flag 4 set, that
     * unlinking also calls destroy on it.
     */
    boolean appendChild(Widget child) {
        Widget node;

        if (child.parent != null) {
            if (child.parent != this) {
                return false;
            }

            removeChild(child);
        }

        child.nextSibling = null;
        if (firstChild != null) {
            for (node = firstChild; node.nextSibling != null; node = node.nextSibling) {
            }

            node.nextSibling = child;
        } else {
            firstChild = child;
        }

        child.parent = this;
        return true;
    }

    boolean removeChild(Widget child) {
        Widget node = firstChild;
        Widget prev = null;

        // Walks the list with a trailing pointer so the child can be spliced out while keeping the
        // order of the rest; it returns false if the child is not a direct child.
        for (; node != null; node = node.nextSibling) {
            if (node == child) {
                if (prev != null) {
                    prev.nextSibling = child.nextSibling;
                } else {
                    firstChild = child.nextSibling;
                }

                child.parent = null;
                child.nextSibling = null;
                if ((child.flags & 4) != 0) {
                    child.destroy();
                }

                return true;
            }

            prev = node;
        }

        return false;
    }

    /**
     * Destroys the whole subtree depth first, but leaves the links in place.
     */
    void destroy() {
        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            child.destroy();
        }
    }

    boolean detach() {
        if (parent != null) {
            return parent.removeChild(this);
        }

        return false;
    }

    void update(int delta) {
        if (cooldown > 0) {
            cooldown -= delta;
        }

        // Only a root does the hover check. hoverFound is static and is not cleared here, so the
        // check stops once any selectable widget has matched.
        if (parent == null && !hoverFound) {
            Widget hit = findById(AppletState.input.hoverId);
            if (hit != null && (hit.flags & 2) != 0) {
                hoverFound = true;
            }
        }

        // The position is set before the children update, because they read this widget's fresh
        // position.
        if (parent != null) {
            position.x = parent.position.x + bounds.x;
            position.y = parent.position.y + bounds.y;
        } else {
            position.x = bounds.x;
            position.y = bounds.y;
        }

        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            child.update(delta);
        }
    }

    void onDraw(Canvas canvas) {
    }

    void draw(Canvas canvas) {
        int savedAlpha;
        Rectangle previousClip;

        // A hidden widget skips both itself and its whole subtree.
        if ((flags & 1) != 0) {
            savedAlpha = drawAlpha;
            // Alpha multiplies down the tree: 256 times a widget alpha of 128 gives 128, and a
            // child at 128 then draws at 64.
            drawAlpha = drawAlpha * alpha >> 8;
            canvas.setAlpha(drawAlpha);
            previousClip = null;
            if (clip != null) {
                previousClip = canvas.getClip();
                // The clip rectangle is local to the widget and offset by its absolute position;
                // the previous clip comes back after the children are drawn.
                canvas.setClip(clip.x + position.x, clip.y + position.y, clip.width, clip.height);
            }

            if (drawAlpha > 0) {
                onDraw(canvas);
            }

            for (Widget child = firstChild; child != null; child = child.nextSibling) {
                child.draw(canvas);
            }

            if (previousClip != null) {
                canvas.setClip(previousClip.x, previousClip.y, previousClip.width, previousClip.height);
            }

            // Restoring the saved value keeps this subtree's fade from spreading to its siblings.
            drawAlpha = savedAlpha;
            canvas.setAlpha(drawAlpha);
        }
    }

    short clickAt(Point point, ScriptRunner listener) {
        Widget hit = findAt(point);
        // Uses findAt, so the point must be in the root's parent coordinates.
        if (hit != null && hit.clickId >= 0 && hit.canInteract()) {
            short collected = hit.clickId;
            if (hit.repeatable == 0) {
                hit.clickId = -1;
            }

            // Each click sets a 250 cooldown, which update counts down.
            hit.cooldown = 250;
            // Ids of 28672 and above go out as commands, and lower ids run as scripts.
            if (collected >= 28672) {
                listener.sendCommand(collected);
            } else {
                listener.runScript(collected);
            }

            return collected;
        }

        return -1;
    }

    /**
     * True for the widget itself and for any widget in its chain of ancestors.
     */
    boolean isDescendantOf(Widget other) {
        if (other == this) {
            return true;
        }

        for (Widget node = this; node.parent != null; node = node.parent) {
            if (node.parent == other) {
                return true;
            }
        }

        return false;
    }

    Widget findAt(Point point) {
        Widget found;
        // Needs both the visible and selectable bits and no bit 8.
        if ((flags & 8) != 0) {
            return null;
        } else if ((flags & 3) != 3) {
            return null;
        } else if (point.x >= bounds.x && point.x < bounds.x + bounds.width
                && point.y >= bounds.y && point.y < bounds.y + bounds.height) {
            Point local = new Point();
            Widget child;

            // Each child gets the point relative to this widget. When several children return a
            // clickable hit, the later one in list order wins.
            for (found = null, child = firstChild; child != null; child = child.nextSibling) {
                local.x = point.x - bounds.x;
                local.y = point.y - bounds.y;
                Widget hit = child.findAt(local);
                if (hit != null && hit.clickId >= 0) {
                    found = hit;
                }
            }

            if (found != null) {
                return found;
            } else if (clickId >= 0) {
                return this;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Like findAt but ignores clickId: it returns the deepest visible, selectable widget under the
     * point, or this widget if no child matches.
     */
    Widget findHit(Point point) {
        Widget found;
        if ((flags & 8) != 0) {
            return null;
        } else if ((flags & 1) == 0) {
            return null;
        } else if ((flags & 2) == 0) {
            return null;
        } else if (point.x >= bounds.x && point.x < bounds.x + bounds.width
                && point.y >= bounds.y && point.y < bounds.y + bounds.height) {
            Point local = new Point();
            Widget child;

            found = null;
            local.x = point.x - bounds.x;
            local.y = point.y - bounds.y;

            for (child = firstChild; child != null; child = child.nextSibling) {
                Widget hit = child.findHit(local);
                if (hit != null) {
                    found = hit;
                }
            }

            if (found != null) {
                return found;
            } else {
                return this;
            }
        } else {
            return null;
        }
    }

    /**
     * Searches depth first with this widget checked before its children, returning the first
     * match; ids default to 0, so findById(0) matches any widget whose id is still 0.
     */
    Widget findById(int targetId) {
        Widget found = null;

        if (targetId == id) {
            found = this;
        } else {
            for (Widget child = firstChild; child != null; child = child.nextSibling) {
                found = child.findById(targetId);
                if (found != null) {
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Applies the same value to the whole subtree.
     */
    void setSelectable(boolean selectable) {
        if (selectable) {
            flags |= 2;
        } else {
            flags &= ~2;
        }

        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            child.setSelectable(selectable);
        }
    }

    /**
     * Counts all descendants but not the widget itself.
     */
    int countChildren() {
        int count = 0;

        for (Widget child = firstChild; child != null; child = child.nextSibling) {
            count += child.countChildren() + 1;
        }

        return count;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    boolean canInteract() {
        return true;
    }

    static float abs(float value) {
        return value >= 0.0F ? value : -value;
    }

    /**
     * The centre comes from bounds but the extent from size: with position.x 100 and width 40 the
     * centre is 120, so x 135 gives dx 30, inside a size.x of 40, while x 141 gives 42, outside.
     */
    boolean isNear(float x, float y) {
        float dx = abs((position.x + bounds.width * 0.5F - x) * 2.0F);
        float dy = abs((position.y + bounds.height * 0.5F - y) * 2.0F);
        return dx < size.x && dy < size.y;
    }
}
