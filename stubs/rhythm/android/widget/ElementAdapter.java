/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * an adapter over the elements a walker yields (read once, in order), whose views come from a
 * ViewBuilder.
 */
package rhythm.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;

public class ElementAdapter extends BaseAdapter {

    public interface ViewBuilder {
        View buildView(int position, EpgEntity item, View convertView, View parentView);
    }

    private final ElementWalker walker;
    private final ViewBuilder viewBuilder;
    private final List<Element> elements = new ArrayList<Element>();

    public ElementAdapter(Context context, ElementWalker walker, ViewBuilder viewBuilder) {
        this(context, walker.getRoot(), viewBuilder, walker);
    }

    /** root is the element the walker walks. The walker is left reset for other users. */
    public ElementAdapter(Context context, Element root, ViewBuilder viewBuilder, ElementWalker walker) {
        this.walker = walker;
        this.viewBuilder = viewBuilder;
        walker.reset();
        while (walker.hasNext()) {
            elements.add(walker.next());
        }
        walker.reset();
    }

    public ElementWalker getElementWalker() {
        return walker;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewBuilder.buildView(position, elements.get(position), convertView, parent);
    }
}
