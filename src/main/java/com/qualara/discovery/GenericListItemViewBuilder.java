package com.qualara.discovery;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualara.discovery.cache.ImgFromCacheView;
import com.qualara.discovery.utils.Delay;

import java.util.List;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;

/**
 * holds visual data for a list item
 * There is a Java interface defined as {@link GenericListItemResourceMap} that maps your xml view
 * to corresponding typed attributes for displaying the items data, so the layout can change
 * without changing this code.
 */
public class GenericListItemViewBuilder extends BaseListItemViewBuilder {

	/**
	 * Lets each layout supply its own view ids, so the builder does not depend on a fixed layout.
	 */
	public interface GenericListItemResourceMap {
		int getThumbnailId();
		int getThumbnailOverlayId();
		int getDescriptionId();
		int getTitleId();
		int getChevronId();
		int getChevronHolderId();
		int getRatingBarId();
		boolean allowThumbnailClick();
		int getLayoutId();

		/**
		 * @return the height of the displayed thumbnail item
		 */
		float getThumbnailHeight();
		/**
		 * @return the width of the displayed thumbnail item
		 */
		float getThumbnailWidth();
	}

	protected GenericListItemResourceMap resourcesMap;

	private LayoutInflater viewInflater;

	public GenericListItemViewBuilder(GenericListItemResourceMap aMap, Handler aHandler, ElementWalker walker, Context ctx) {
		super(aHandler, walker, ctx);

		this.viewInflater = LayoutInflater.from(ctx);
		resourcesMap = aMap;
	}

	public static class ViewHolder {
		public ImgFromCacheView thumbnail;
		public ImageView thumbnailOverlay;
		public TextView title;
		public TextView description;
		public RatingBar ratingbar;
		public String id;
		public ImageView chevron;
		public View chevronHolder;
	}

	/**
	 * Returns null when the wrapper is null, the id is missing or the view has another type, so
	 * every holder field must be null-checked before use.
	 */
	private static <T> T performSafeTypeCast(View wrapper, int id, Class<T> klazz) {
		T ret = null;

		if(wrapper != null) {
			View v = wrapper.findViewById(id);
			if(v != null && klazz.isInstance(v)) {
				ret = (T) v;
			}
		}
		return ret;
	}

	/**
	 * @param e
	 *            the entity that we are converting into a view
	 * @param convertView
	 * @param parentLayout
	 * @return the list item view
	 */
	@Override
	public View buildView(int position, final EpgEntity e, View convertView, View parentLayout) {

		// If this item doesnt have a pubdate it may have it in its content
		// entities, see if it does and use it if so
		if (e.getPubdate() == null) {
			// The pubdate parsed here is cached on the entity, so parsing runs only once per
			// entity.
			String rfcPubDate = e.getStringAttribute("pubdate");
			if(rfcPubDate == null) {
				// also try the camel-case spelling
				rfcPubDate = e.getStringAttribute("pubDate");

			}

			if (rfcPubDate == null) {
				List<EpgEntity> contentEntities = e.getContentEntities();
				if (contentEntities != null && !contentEntities.isEmpty()) {
					// Only the first content entity is consulted, and only under the lowercase
					// key.
					EpgEntity contentEntity = contentEntities.get(0);
					rfcPubDate = contentEntity.getStringAttribute("pubdate");
				}
			}

			if(rfcPubDate != null) {
				String pubDate = DiscoveryUtilities.parsePubDateFromRFC1123(rfcPubDate);

				e.setPubdate(pubDate);
			}
		}
		String name = e.getName();
		String description = null;
		String linkId = e.getId();
		String thumbUrl = e.getThumbnailUrl();
		Double rating = null;

		if (thumbUrl == null || thumbUrl.equals("")) {
			// pick the first thumb nail in the content list (so for a package,
			// the thumbnail used will be the one of the first item in the package)
			for (EpgEntity member : e.getContentEntities()) {
				if (member.getThumbnailUrl() != null && !member.getThumbnailUrl().equals("")) {
					thumbUrl = member.getThumbnailUrl();
					break;
				}
			}
		}
		EpgEntity content = null;
		if (RhythmUtils.isContent((Element) e)) {
			content = e;
		} else if (e.getContentEntities().size() > 0) {
			content = e.getContentEntities().get(0);
		}

		boolean expired = RhythmUtils.isExpired(e);

		// this builds views for both link and content entities, so the
		// pubdate comes from the entity itself or else from its first content
		String pubDt = null;
		if (content != null) {
			if (e.getPubdate() != null) {
				pubDt = e.getPubdate();
			} else {
				pubDt = content.getPubdate();
			}
		} else {
			pubDt = e.getPubdate();
		}

		ViewHolder holder = null;
		ViewGroup viewWrapper = null;
		if (convertView == null) {

			viewWrapper = (ViewGroup) viewInflater.inflate(resourcesMap.getLayoutId(), null);

			holder = new ViewHolder();

			// Unlike the other fields this is an unchecked cast, so a view of another type with
			// this id throws ClassCastException.
			holder.thumbnail = (ImgFromCacheView) viewWrapper.findViewById(resourcesMap.getThumbnailId());

			holder.thumbnailOverlay = performSafeTypeCast(viewWrapper, resourcesMap.getThumbnailOverlayId(), ImageView.class);
			holder.title = performSafeTypeCast(viewWrapper, resourcesMap.getTitleId(), TextView.class);
			holder.description = performSafeTypeCast(viewWrapper, resourcesMap.getDescriptionId(), TextView.class);
			holder.ratingbar = performSafeTypeCast(viewWrapper, resourcesMap.getRatingBarId(), RatingBar.class);
			holder.chevron = performSafeTypeCast(viewWrapper, resourcesMap.getChevronId(), ImageView.class);
			holder.chevronHolder = performSafeTypeCast(viewWrapper, resourcesMap.getChevronHolderId(), View.class);

			// first time though we enable the chevron, after that we don't have
			// to worry since this always rewires the listener
			if (holder.chevron != null) {
				holder.chevron.setVisibility(View.VISIBLE);
			}

			viewWrapper.setTag(holder);

		} else {
			/*
			 * the recycled view keeps its holder; the thumbnail
			 * is just recycled below to swap in the image
			 */
			viewWrapper = (ViewGroup) convertView;
			// A recycled view must carry the ViewHolder set by this builder, or the cast fails.
			holder = (ViewHolder) viewWrapper.getTag();
		}

		if (expired) {
			viewWrapper.setBackgroundResource(R.drawable.expired_background_color);
		} else {
			// Clears any expired background left on a recycled row.
			viewWrapper.setBackgroundDrawable(null);
		}

		if (holder.thumbnail != null) {

			if(expired) {
				holder.thumbnail.recycle(R.drawable.thumbnail_spinner_expired);
			} else {
				holder.thumbnail.recycle(thumbUrl);
				if(resourcesMap.allowThumbnailClick() && thumbUrl != null && thumbUrl.trim().length() > 0) {
				}

			}
		}

		// An expired row's chevron does nothing, also on a recycled row view.
		if ((holder.chevron != null) && !expired) {
			// every time through
			holder.chevron.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The counter is shared across all rows, so only the first click opens details
					// until the counter is reset elsewhere.
					DiscoMainActivity.clickCount++;
					if (DiscoMainActivity.clickCount == 1) {
						detailsClicked(e);
						// handle only the first click, then start the Delay task with 1500
						Delay d = new Delay();
						d.execute(1500);
					}
				}
			});
		} else if (holder.chevron != null) {
			holder.chevron.setOnClickListener(null);
		}

		holder.id = linkId;

		if (holder.title != null) {
			holder.title.setText(name);
		}

		// description is never assigned above, so this branch never runs and the pubdate line is
		// shown instead.
		if (holder.description != null && description != null) {
			holder.description.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			holder.description.setText(Html.fromHtml(description));
		} else if (pubDt != null && holder.description != null) {
			holder.description.setText("Posted: " + pubDt);
		} else if (holder.description != null) {
			holder.description.setText(null);
		}

		if (holder.ratingbar != null && rating != null) {
			holder.ratingbar.setRating((rating != null) ? rating.floatValue() : 0);
		}

		// Every branch sets the visibility explicitly, so a recycled row never shows a stale
		// overlay.
		if (holder.thumbnailOverlay != null) {
			if (RhythmUtils.isLinkVideo((Element) e)) {
				holder.thumbnailOverlay.setVisibility(View.VISIBLE);
				holder.thumbnailOverlay.setImageResource(R.drawable.video_overlay);
			} else if (RhythmUtils.isLinkPhoto((Element) e)) {
				if (thumbUrl != null && thumbUrl.length() > 0) {
					holder.thumbnailOverlay.setVisibility(View.VISIBLE);
					holder.thumbnailOverlay.setImageResource(R.drawable.photo_overlay);
				} else {
					holder.thumbnailOverlay.setVisibility(View.GONE);
				}
			} else {
				holder.thumbnailOverlay.setVisibility(View.GONE);
			}
		}

		// size the text views to the screen width minus the thumbnail and chevron
		if(holder.title != null && holder.description != null) {
			Context ctx = viewWrapper.getContext();
			int w = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

			int availableW = w;
			int padding = 0;
			int padding2 = 0;
			if(holder.chevron != null) {
				padding += (holder.chevron.getPaddingLeft() + holder.chevron.getPaddingRight());
			}
			if(holder.chevronHolder != null) {
				padding2 += (holder.chevronHolder.getPaddingLeft() + holder.chevronHolder.getPaddingRight());
			}
			Resources res = ctx.getResources();
			// start from the display width and subtract the widths of the other view components
			availableW -= res.getDimensionPixelSize(R.dimen.thumbnail_width);
			availableW -= res.getDimensionPixelSize(R.dimen.chevron_width);
			availableW -= padding;
			availableW -= padding2;

			holder.title.setWidth(availableW);
			holder.description.setWidth(availableW);
		}

		viewWrapper.setEnabled(!expired);
		return viewWrapper;
	}

}
