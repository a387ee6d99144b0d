/*
 * Handles the clicks that list-item views built over EPG elements share: opening a details view,
 * playing or viewing a tapped thumbnail, and rebuilding the favorites list after a removal.
 * Subclasses supply buildView and call the protected click handlers. Results reach the UI through
 * RhythmUtils commands posted to uiHandler. The adapter it installs is stored both here and in
 * MoreTabViewHolder's static field.
 */
package com.qualara.discovery;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.impl.MoreTabViewHolder;
import com.qualara.discovery.impl.ServerWrapper;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;
import rhythm.android.widget.ElementAdapter;

public abstract class BaseListItemViewBuilder implements ElementAdapter.ViewBuilder {
    private final Handler uiHandler;
    private final Context ctx;
    private final ElementWalker walker;
    public ListAdapter currentAdapter;
    private CharSequence detailsTxt;

    public BaseListItemViewBuilder(Handler uiHandler, ElementWalker walker, Context ctx) {
        this.uiHandler = uiHandler;
        this.walker = walker;
        this.ctx = ctx;
        // Loaded once here and sent as the list title each time a details view opens.
        detailsTxt = ctx.getResources().getText(R.string.details);
    }

    public abstract View buildView(int position, EpgEntity item, View convertView, View parentView);

    /**
     * e must be an Element: the cast is unchecked, and any other EpgEntity throws
     * ClassCastException.
     */
    protected void detailsClicked(EpgEntity e) {
        // the favorites list gets a remove-from-favorites action in the details view
        if (MoreTabViewHolder.type == MoreTabViewHolder.FAVORITES_TYPE){
            RhythmUtils.showDetailsView((Element) e, ctx, uiHandler, walker, getFavoriteBtnClickRunnable((Element) e));
        } else {
            RhythmUtils.showDetailsView((Element) e, ctx, uiHandler, walker, null);
        }

        RhythmUtils.sendSetListNameCmd(uiHandler, detailsTxt);
    }

    /**
     * The returned action removes the element, rebuilds the list from the cached favorites, then
     * sends a back command to leave the details view.
     */
    private Runnable getFavoriteBtnClickRunnable(final Element element) {
        Runnable r = new Runnable() {
            public void run() {
                ServerWrapper.getInstance().removeFromFavorites(element);
                favoritesLoaded(ServerWrapper.getInstance().getCachedFavorites());
                RhythmUtils.sendBackCmd(uiHandler);
            }
        };
        return r;
    }

    protected void favoritesLoaded(Element contentList) {
        // A null list is ignored, which leaves the current adapter in place.
        if (contentList != null) {
            ElementWalker walker = new ContentElementWalker(contentList);
            GenericListItemViewBuilder builder = new GenericListItemViewBuilder(MoreTabViewHolder.RESOURCE_MAP, uiHandler, walker, ctx);
            ElementAdapter adapter = new ElementAdapter(ctx, contentList, builder, walker);
            setCurrentListAdapter(adapter);
            if (adapter.getCount() == 0) {
                RhythmToast.makeCenteredText(ctx, R.string.no_favourties_results, Toast.LENGTH_LONG).show();
            }

            DiscoveryApp app = (DiscoveryApp) ctx.getApplicationContext();
            app.setCurrentSection(contentList);

            // The section's name attribute is emptied after the list has been made the current
            // section.
            contentList.getAttributes().put("name", "");
            RhythmUtils.sendReloadBannersCmd(uiHandler);
        }
    }

    private void setCurrentListAdapter(ListAdapter adapter) {
        currentAdapter = adapter;
        // the More tab's clicks read its own static copy
        MoreTabViewHolder.currentAdapter = adapter;
        RhythmUtils.sendSetListAdapterCmd(uiHandler, adapter);
    }

    protected void thumbnailClicked(EpgEntity e) {
        // Three cases are tried in order: a video link starts playback; otherwise a non-empty
        // thumbnail URL opens the photo gallery; otherwise the generic thumbnail handler runs.
        // Stats are recorded only for the first two.
        if (RhythmUtils.isLinkVideo((Element) e)) {
            // The link is stored on the application before the start-video command is sent.
            DiscoveryApp app = (DiscoveryApp) ctx.getApplicationContext();
            app.setCurrentLink(e);
            RhythmUtils.sendStartVideoCmd(uiHandler);

            RhythmStatsGatherer.recordStat(40, e.getContentId(), "0", null, null);
        } else if (e.getThumbnailUrl() != null && e.getThumbnailUrl().length() > 0) {
            RhythmUtils.showPhotoGallery((Element) e, ctx, uiHandler);

            RhythmStatsGatherer.recordStat(51, e.getContentId(), "2", null, null);
        } else {
            RhythmUtils.handleThumbnailClick((Element) e, ctx, uiHandler, walker);
        }
    }

}
