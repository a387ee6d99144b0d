/*
 * Stand-in for the maker's client library (rhythm.android.epg), written from the app's calls:
 * walks the descendants of a root element depth-first, in document order, yielding those that
 * includeElement accepts. A null root yields nothing.
 */
package rhythm.android.epg;

import java.util.ArrayList;
import java.util.List;

public class ElementWalker {
    private final Element root;
    private final List<Element> parents = new ArrayList<Element>();
    private final List<Integer> positions = new ArrayList<Integer>();
    private int depth;
    private Element pending;

    public ElementWalker(Element root) {
        this.root = root;
        reset();
    }

    public Element getRoot() {
        return root;
    }

    public void reset() {
        parents.clear();
        positions.clear();
        pending = null;
        if (root != null) {
            parents.add(root);
            positions.add(0);
        }
    }

    /** Accepts every element; subclasses filter. */
    protected boolean includeElement(Element e) {
        return true;
    }

    /** Depth below the root of the element being tested: the root's children are at 1. */
    protected int getDepth() {
        return depth;
    }

    public boolean hasNext() {
        while (pending == null && !parents.isEmpty()) {
            int top = parents.size() - 1;
            Element parent = parents.get(top);
            int pos = positions.get(top);
            if (pos >= parent.getElements().size()) {
                parents.remove(top);
                positions.remove(top);
                continue;
            }
            positions.set(top, pos + 1);
            Element e = parent.getElements().get(pos);
            depth = parents.size();
            parents.add(e);
            positions.add(0);
            if (includeElement(e)) {
                pending = e;
            }
        }
        return pending != null;
    }

    public Element next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        Element e = pending;
        pending = null;
        return e;
    }
}
