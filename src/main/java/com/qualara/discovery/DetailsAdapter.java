/*
 * Supplies full-page detail views for a gallery of EPG elements, one LinkDetailsController per
 * page. The nested builder copies the walker's elements into a list once. buildView then fills
 * each new or recycled page from that list by position.
 */
package com.qualara.discovery;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.qualara.discovery.impl.LinkDetailsController;

import java.util.ArrayList;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.widget.ElementAdapter;
import rhythm.android.widget.Gallery;

public class DetailsAdapter extends ElementAdapter {

    public DetailsAdapter(Context context, ElementWalker walker, Handler uiHandler, ElementAdapter.ViewBuilder viewBuilder) {
        super(context, walker, viewBuilder);
    }

    public static class DetailsViewBuilder implements ElementAdapter.ViewBuilder {
        private Context ctx;
        private ArrayList<Element> elements;
        private Handler uiHandler;

        DetailsViewBuilder(Context ctx, Handler uiHandler, ElementWalker walker) {
            this.ctx = ctx;
            elements = new ArrayList<Element>();
            // Reset before and after the copy, so the copy starts at the first element and the
            // walker is left at its start for later users.
            walker.reset();
            while (walker.hasNext()) {
                Element e = walker.next();
                elements.add(e);
            }
            walker.reset();
            this.uiHandler = uiHandler;
        }

        public View buildView(int position, EpgEntity e, View convertView, View parentView) {
            LinkDetailsController detailsController;
            // A new page is inflated with its controller stored as the view's tag; a recycled view
            // gets its controller back from that tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.linkdetail, null);
                Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
                convertView.setLayoutParams(params);
                detailsController = new LinkDetailsController(convertView, uiHandler);
                convertView.setTag(detailsController);
            } else {
                detailsController = (LinkDetailsController) convertView.getTag();
            }

            // The page comes from the snapshot by position, not from the e argument, so position
            // must be below the number of elements the walker held at construction.
            detailsController.init(elements.get(position));
            return convertView;
        }
    }
}
