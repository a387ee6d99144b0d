/*
 * Builds the "More" tab. It shows an index list of blog sections, followed by fixed labels, and
 * switches among sub-views for favorites, search and most-viewed content. Each switch sets the
 * static type, pushes a new list adapter through setCurrentListAdapter, and sends list name,
 * header and page-id commands to the UI handler through RhythmUtils. Server requests return later
 * through BaseServerHandler callbacks, which then install the content list and set
 * showingListOfContent. initialize must run before show or any click handling, because it supplies
 * ctx, uiHandler and the label strings.
 */
package com.qualara.discovery.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.DiscoMainActivity;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.GenericListItemViewBuilder;
import com.qualara.discovery.IRhythmTabViewHolder;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.SearchEntryActivity;
import com.qualara.discovery.SendFeedbackActivity;
import com.qualara.discovery.SettingsActivity;
import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.epg.LinkItemsWalker;

import java.util.ArrayList;
import java.util.List;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.epg.ParsedXmlResponse;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;
import rhythm.android.widget.ElementAdapter;

public class MoreTabViewHolder implements IRhythmTabViewHolder, View.OnClickListener {
	public static final VideosIndexResourceMap RESOURCE_MAP = new VideosIndexResourceMap();
	
	static final byte INDEX_TYPE = 0;
	public static final byte FAVORITES_TYPE = 1;
	static final byte SEARCH_TYPE = 2;
	static final byte MOST_VIEWED_TYPE = 3;
	/**
	 * This is static, so the current sub-view mode is shared by every instance and survives
	 * re-creation. show() and hide() reset it to INDEX_TYPE.
	 */
	public static byte type = INDEX_TYPE;

	/**
	 * Shared by every instance, like type. null means no list is installed, which isDataAvailable
	 * reports as false. It is only written through setCurrentListAdapter.
	 */
	public static ListAdapter currentAdapter;

	private static final int MAX_RESULTS = 30;

	protected Activity ctx;

	private final Server server;

	protected Handler uiHandler;

	protected EditText searchInput;
	
	private View searchBox;
	
	private final CharSequence listName;

	private BaseServerHandler searchHandler;

	/**
	 * True while the list holds content elements instead of index rows. It decides how goBack,
	 * onListItemClick and onCreateContextMenu behave, and show resets it.
	 */
	private boolean showingListOfContent;

	/**
	 * The first element under the index whose alias attribute is "blogs", or null if none matches.
	 * BlogItemsWalker reads it to build the blog rows.
	 */
	private final Element blogsSection;
	
	// cached label strings of the index list
	private CharSequence[] labels;
	private CharSequence favoritesStr;
	private CharSequence searchStr;
	private CharSequence aboutStr;
	private CharSequence sendFeedbackStr;
	private CharSequence shareAppStr;
	private CharSequence quizzesStr;
	private CharSequence scheduleStr;
	private CharSequence photoGalleriesStr;
	private CharSequence buyFullEpsStr;
	private CharSequence debugStr;
	private CharSequence mostViewedStr;
	
	
	private View aboutContent;
	/**
	 * Filled asynchronously by loadAdUnit's callback, so it stays null until the ad-units section
	 * arrives or if the "Adunits" alias is unknown.
	 */
	private Element adUnitSection;
	private WebView webView;


	/**
	 * The walker stops at the first element with alias "blogs", so a later element with the same
	 * alias is ignored. The ad-unit request starts here, before initialize.
	 */
	public MoreTabViewHolder(Server server, CharSequence name, Element index) {
		this.server = server;
		listName = name;
		ElementWalker walker = new ElementWalker(index);
		Element blogSection = null;
		while (walker.hasNext()) {
			Element e = walker.next();
			if ("blogs".equals(e.getStringAttribute("alias"))) {
				blogSection = e;
				break;
			}
		}
		this.blogsSection = blogSection;
		loadAdUnit();
	}


	@Override
	public boolean goBack() {
	    // Resets the counter on every back press, whether or not this holder handles it.
	    DiscoMainActivity.clickCount = 0;
		// Returns true only when back leads to the index: either from a content list or from a
		// non-index sub-view. On the plain index it returns false, so the caller handles back
		// itself.
		boolean r = false;
		if (showingListOfContent) {
			showingListOfContent = false;
			show();
			r = true;
		} else if (this.type != INDEX_TYPE) {
			show();
			r = true;
		}
		return r;
	}

	@Override
	public void hide() {
		// BaseListItemViewBuilder reads type: the favorites' remove action must not follow to
		// another tab's details.
		type = INDEX_TYPE;
	}

	@Override
	public void initialize(Activity ctx, Handler handler) {
		this.ctx = ctx;
		uiHandler = handler;

		Resources resources = ctx.getResources();
		searchStr = resources.getText(R.string.search);
		favoritesStr = resources.getText(R.string.favorites);
		aboutStr = resources.getText(R.string.about);
		sendFeedbackStr = resources.getText(R.string.send_feedback);
		quizzesStr = resources.getText(R.string.quizzes);
		scheduleStr = resources.getText(R.string.schedule);
		photoGalleriesStr = resources.getText(R.string.photo_galleries);
		buyFullEpsStr = resources.getText(R.string.buy_full_eps);
		shareAppStr = resources.getText(R.string.share_app);
		debugStr = resources.getText(R.string.debug);
		mostViewedStr = resources.getText(R.string.most_viewed);
		
		// The labels order is the order of the fixed rows, which show after the blog rows. Debug
		// builds add the debug row last.
		if (DiscoveryApp.DEBUG_BUILD) {
			labels = new CharSequence[] { 
					mostViewedStr,
					scheduleStr, 
					quizzesStr,
					favoritesStr, 
					sendFeedbackStr, 
					aboutStr,
					buyFullEpsStr,
					shareAppStr,
					debugStr 
				};
		} else {
			labels = new CharSequence[] { 
					mostViewedStr,
					scheduleStr, 
					quizzesStr,
					favoritesStr, 
					sendFeedbackStr, 
					aboutStr,
					buyFullEpsStr,
					shareAppStr
				};
		}
		// prefetch the favorites if they are not cached yet
		if (ServerWrapper.getInstance().getCachedFavorites() == null) {
			ServerWrapper.getInstance().prefetchData();
		}
	}

	@Override
	public boolean isDataAvailable() {
		return currentAdapter != null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id,
			String pageID) {
		// type chooses how a row is read: INDEX_TYPE rows are labels or elements, and the other
		// three sub-views only hold content elements.
		switch (type) {
		case INDEX_TYPE: {
			Object o = currentAdapter.getItem(position);
			if (o instanceof String) {
				String label = (String) o;
				// Identity comparison works because MoreAdapter holds the very objects cached in
				// these fields.
				if (label == favoritesStr) {
					showFavorites();
				} else if (label == sendFeedbackStr) {
					showSendFeedback();
				} else if (label == aboutStr) {
					showAbout();
				} else if (label == searchStr) {
					showSearch();
					RhythmUtils.showSearchBar(uiHandler);
				} else if (label == quizzesStr) {
					showQuizCategoryList();

				} else if (label == scheduleStr) {
					startScheduleView();
				} else if (label == photoGalleriesStr) {
					startPhotoGalleriesView();
				} else if (label == buyFullEpsStr) {
					startBuyFullEps();
				} else if (label == shareAppStr) {
					startShareApp();
				} else if (label == debugStr) {
					startDebug();
				} else if (label == mostViewedStr) {
					startMostViewed();
				}
			}

			else {
				// A non-label row is an element. On the index it is a blog section, so
				// showSelection loads its list. Once that list is showing, a row is a content
				// item, and it opens as a thumbnail.
				EpgEntity e = (EpgEntity) o;
				if (!showingListOfContent) {
					showSelection(e);
					RhythmStatsGatherer.recordStat(70, "200", null, null, null);
				} else {
					// The current adapter's walker is passed along when there is one; otherwise
					// null is passed.
					ElementWalker walker = null;
					if (currentAdapter instanceof ElementAdapter) {
						walker = ((ElementAdapter) currentAdapter)
								.getElementWalker();
					}
					RhythmUtils.handleThumbnailClick((Element) e, ctx,
							uiHandler, walker);
				}
			}
			break;
		}
		case FAVORITES_TYPE:
		case SEARCH_TYPE:
		case MOST_VIEWED_TYPE:
			Element e = (Element) currentAdapter.getItem(position);
			ElementWalker walker = null;
			if (currentAdapter instanceof ElementAdapter) {
				walker = ((ElementAdapter) currentAdapter).getElementWalker();
			}
			RhythmUtils.handleThumbnailClick(e, ctx, uiHandler, walker);
			break;
		}
	}

	/**
	 * Removes the element, rebuilds the favorites list from the updated cache, then sends back.
	 * The list behind the details view is already refreshed when back brings it up.
	 */
	private Runnable getFavoriteBtnClickRunnable(final Element element) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerWrapper.getInstance().removeFromFavorites(element);
				favoritesLoaded(ServerWrapper.getInstance()
						.getCachedFavorites());
				RhythmUtils.sendBackCmd(uiHandler);
			}
		};
		return r;
	}

	private void startDebug() {
		Intent prefsActivity = new Intent(ctx, SettingsActivity.class);
		// The result goes to the activity; this class's onActivityResult only acts on the search
		// request code.
		ctx.startActivityForResult(prefsActivity, 3001);
	}

	private void startMostViewed() {
		type = MOST_VIEWED_TYPE;
		RhythmUtils.sendSetListNameCmd(uiHandler, mostViewedStr);
		// With MAX_RESULTS at 30, the query string becomes
		// "&workflow_state=approved&published=yes&order=content.number_views+desc&v=2&results=30".
		// That asks for approved, published items sorted by view count, highest first.
		StringBuilder q = new StringBuilder();
		q.append('&').append(
				"workflow_state=approved&published=yes&order=content.number_views+desc&v=2");
		q.append("&results=").append(MAX_RESULTS);

		server.doRssQuery(q.toString(), new BaseServerHandler(uiHandler) {
			@Override
			protected void xmlLoaded(ParsedXmlResponse xml) {
				mostViewedLoaded(xml.getContent());
			}
		});

	}

	private Element getMostViewedSection() {
		if (adUnitSection != null) {
			List<Element> elements = adUnitSection.getElements();
			if (elements != null) {
				for (int i = 0; i < elements.size(); i++) {
					Element element = elements.get(i);
					String eAlias = element.getStringAttribute("alias");
					if (eAlias != null && "Most_Viewed".equalsIgnoreCase(eAlias)) {
						return element;
					}
				}
			}
		}
		return null;
	}


	/**
	 * The element gets a "name" attribute so the current section carries the most-viewed label.
	 * Its link items are shown with this class's resource map.
	 */
	private void mostViewedLoaded(Element element) {
		showingListOfContent = true;
		element.getAttributes().put("name", mostViewedStr.toString());

		LinkItemsWalker walker = new LinkItemsWalker(element);

		GenericListItemViewBuilder builder = new GenericListItemViewBuilder(
				RESOURCE_MAP, uiHandler, walker, ctx);
		ElementAdapter adapter = new ElementAdapter(ctx, walker, builder);

		setCurrentListAdapter(adapter);

		DiscoveryApp app = (DiscoveryApp) ctx.getApplicationContext();
		app.setCurrentSection(element);
	}

	public void showSearch() {
		type = SEARCH_TYPE;
		// The search box is inflated once and reused. The handler and touch listener are built
		// with it, so later calls only reset text and list.
		if (searchBox == null) {
			searchBox = LayoutInflater.from(ctx).inflate(R.layout.search_box,
					null);
			searchInput = (EditText) searchBox.findViewById(R.id.search_input);

			searchBox.findViewById(R.id.search_btn).setVisibility(View.GONE);

			searchHandler = new BaseServerHandler(uiHandler) {
				@Override
				@SuppressWarnings("synthetic-access")
				protected void xmlLoaded(ParsedXmlResponse xml) {
					searchResultsLoaded(xml);
				}
			};
			// The field never takes focus. A touch-down opens the search bar instead, and the
			// query returns through onActivityResult.
			searchInput.setFocusable(false);
			searchInput.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent e) {
					boolean r = false;
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						RhythmUtils.showSearchBar(uiHandler);
						r = true;
					}
					return r;
				}
			});
		}
		searchInput.setText(null);
		RhythmUtils.sendSetListHeaderCmd(uiHandler, searchBox);
		RhythmUtils.sendSetListNameCmd(uiHandler, searchStr);
		RhythmUtils.sendSetPageIdCmd(uiHandler, "11");
		// Clearing the adapter removes earlier results until searchResultsLoaded installs new
		// ones.
		setCurrentListAdapter(null);
	}

	public void showQuizCategoryList() {
		RhythmUtils.sendShowQuizCategoriesCmd(uiHandler, null);
	}
	
	public void startScheduleView() {
		RhythmUtils.sendShowScheduleCmd(uiHandler, null);
	}
	
	public void startBuyFullEps() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);	
	}
	
	public void startShareApp() {
		RhythmUtils.sendShareAppIntent(ctx);	
	}

	
	public void startPhotoGalleriesView() {
		RhythmUtils.sendShowPhotoGalleriesCmd(uiHandler);
	}


	protected void searchResultsLoaded(ParsedXmlResponse xml) {
		Element e = xml.getContent();
		ElementWalker walker;
		GenericListItemViewBuilder builder;
		ElementAdapter adapter = null;

		// With no content element the adapter stays null. The current section is still set (to
		// null), the list is cleared, and the no-results toast shows.
		if (e != null) {
			walker = new ContentElementWalker(e);
			builder = new GenericListItemViewBuilder(
					VideosTabViewHolder.RESOURCE_MAP, uiHandler, walker, ctx);
			adapter = new ElementAdapter(ctx, e, builder, walker);

			setCurrentListAdapter(adapter);

		}
		DiscoveryApp app = (DiscoveryApp) ctx.getApplicationContext();
		app.setCurrentSection(e);
		if (e != null) {
			e.getAttributes().put("name", searchStr.toString());
		}

		setCurrentListAdapter(adapter);
		showingListOfContent = true;

		if (adapter == null || adapter.getCount() == 0) {

			// The toast is queued through the view's post, so it runs on that view's thread after
			// the current work finishes.
			searchInput.post(new Runnable() {
				@Override
				public void run() {
					RhythmToast.makeCenteredText(ctx,
							R.string.no_search_results, Toast.LENGTH_LONG)
							.show();

				}
			});
		}
	}

	protected void performSearch() {
		// Whitespace is trimmed. An empty or blank query sends no request and leaves the current
		// list as it is.
		String query = searchInput.getText().toString().trim();
		if (query.length() > 0) {
			server.doSearch(query, -1, false, searchHandler, false);
		}
	}

	/**
	 * The section's name becomes the list title. Its link items use the news tab's resource map,
	 * and banners reload only after the new adapter is set.
	 */
	protected void selectionListDataLoaded(Element section) {
		RhythmUtils.sendSetListNameCmd(uiHandler, section.getName());

		LinkItemsWalker walker = new LinkItemsWalker(section);
		GenericListItemViewBuilder builder = new GenericListItemViewBuilder(
				NewsTabViewHolder.RESOURCE_MAP, uiHandler, walker, ctx);
		ElementAdapter adapter = new ElementAdapter(ctx, walker, builder);

		DiscoveryApp app = (DiscoveryApp) ctx.getApplication();
		app.setCurrentSection(section);

		setCurrentListAdapter(adapter);
		
		RhythmUtils.sendReloadBannersCmd(uiHandler);
	}

	/**
	 * Every list change goes through here, so the static adapter that clicks read and the adapter
	 * the UI shows stay the same.
	 */
	private void setCurrentListAdapter(ListAdapter adapter) {
		currentAdapter = adapter;
		RhythmUtils.sendSetListAdapterCmd(uiHandler, adapter);
	}

	@Override
	public void show() {
		type = INDEX_TYPE;
		showingListOfContent = false;
		RhythmUtils.sendSetListNameCmd(uiHandler, listName);
		RhythmUtils.sendSetListHeaderCmd(uiHandler, null);
		// A new MoreAdapter is built on each show, so the blog rows come from blogsSection again
		// each time.
		setCurrentListAdapter(new MoreAdapter(labels, new BlogItemsWalker(
				blogsSection)));
		RhythmUtils.sendSetPageIdCmd(uiHandler, getPageID());
	}

	private void loadAdUnit() {
		// If the alias has no id, no request is made and adUnitSection stays null.
		String adUnitsId = server.getIdForAlias("Adunits");
		if (adUnitsId != null) {
			server.requestSection(adUnitsId, new BaseServerHandler(uiHandler) {
				@Override
				protected void sectionLoaded(Element section) {
					adUnitSection = RhythmUtils.getAdUnits(section);
				}
			});
		}
	}

	private void showAbout() {
		// The about view is inflated once. Its title is refreshed on every call from the installed
		// package's version name.
		if (aboutContent == null) {
			aboutContent = View.inflate(ctx, R.layout.about, null);
		}
		TextView aboutInfo = (TextView)aboutContent.findViewById(R.id.about_title);
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			if (pi != null) {
				aboutInfo.setText("Acme Network " + pi.versionName);
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			// If the package lookup fails, only a debug log is written and the title keeps its
			// previous text.
			Log.d("MoreTabViewHolder", "getPackageInfo fails", nnfe);
		}
		
		RhythmUtils.sendSetListNameCmd(uiHandler, aboutStr);
		RhythmUtils.sendSetPartialFrameCmd(uiHandler, aboutContent);
		RhythmUtils.sendSetPageIdCmd(uiHandler, "9");
	}

	private void showFavorites() {
		type = FAVORITES_TYPE;
		RhythmUtils.sendSetListNameCmd(uiHandler, favoritesStr);
		if (ServerWrapper.getInstance().getCachedFavorites() == null) {
			// With no cached favorites, the personal playlist is requested. The page id below is
			// sent right away, before the response arrives.
			server.getPersonalPlaylist(new BaseServerHandler(uiHandler) {
				@Override
				@SuppressWarnings("synthetic-access")
				protected void xmlLoaded(ParsedXmlResponse xml) {
					Element contentList = xml.getContent();

					Element favoritesElement = contentList;
					// The response is either a playlist element itself or a wrapper. In a wrapper,
					// the first descendant named "playlist" is used, and if there is none the
					// whole wrapper is kept.
					if (!"playlist".equalsIgnoreCase(contentList
							.getElementName())) {
						ElementWalker walker = new ElementWalker(contentList) {
							@Override
							protected boolean includeElement(Element e) {
								return "playlist".equalsIgnoreCase(e
										.getElementName());
							}
						};

						if (walker.hasNext()) {
							favoritesElement = walker.next();
						}
					}
					// The result is cached before display, so later showFavorites calls and
					// favorite checks skip the request.
					ServerWrapper.getInstance().setCachedFavorites(
							favoritesElement);
					favoritesLoaded(favoritesElement);
				}
			});
		} else {
			favoritesLoaded(ServerWrapper.getInstance().getCachedFavorites());
		}
		RhythmUtils.sendSetPageIdCmd(uiHandler, "6");
	}

	/**
	 * A null list is ignored and leaves the previous adapter in place. An empty list still
	 * installs its adapter and shows a toast.
	 */
	protected void favoritesLoaded(Element contentList) {
		if (contentList != null) {
			showingListOfContent = true;
			ElementWalker walker = new ContentElementWalker(contentList);
			GenericListItemViewBuilder builder = new GenericListItemViewBuilder(
					RESOURCE_MAP, uiHandler, walker, ctx);
			ElementAdapter adapter = new ElementAdapter(ctx, contentList,
					builder, walker);
			setCurrentListAdapter(adapter);
			if (adapter.getCount() == 0) {
				RhythmToast.makeCenteredText(ctx,
						R.string.no_favourties_results, Toast.LENGTH_LONG)
						.show();

			}
			DiscoveryApp app = (DiscoveryApp) ctx.getApplicationContext();
			app.setCurrentSection(contentList);
			// The name attribute is cleared only after the element becomes the current section.
			contentList.getAttributes().put("name", "");
		}

	}

	private void showSelection(EpgEntity e) {
		// The request uses the entity's id, and the response goes to selectionListDataLoaded.
		server.requestSection(e.getId(), new BaseServerHandler(uiHandler) {
			@Override
			protected void sectionLoaded(Element section) {
				// Set with the section's list: until it arrives the index's label rows are shown.
				showingListOfContent = true;
				selectionListDataLoaded(section);
			}
		});
	}

	private void showSendFeedback() {
		RhythmUtils.sendSetPageIdCmd(uiHandler, "8");
		Intent sendFeedbackActivity = new Intent(ctx, SendFeedbackActivity.class);
		ctx.startActivity(sendFeedbackActivity);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built only for content lists, where every row is an Element. A null item
		// clears the menu.
		if (showingListOfContent) {
			final ListView list = (ListView) v;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final Element element = (Element) list
					.getItemAtPosition(info.position);

			if (element == null) {
				menu.clear();
			} else {
				menu.setHeaderTitle(element.getName());
				Resources res = ctx.getResources();
				MenuItem item = menu.add(res.getText(R.string.view));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						ElementWalker walker = null;
						if (list.getAdapter() instanceof ElementAdapter) {
							walker = ((ElementAdapter) list.getAdapter())
									.getElementWalker();
						}

						// In favorites mode the details view receives a removal runnable; other
						// lists pass null.
						if (type == FAVORITES_TYPE) {
							RhythmUtils.showDetailsView(element, ctx, uiHandler,
									walker, getFavoriteBtnClickRunnable(element));
						} else {
							RhythmUtils.showDetailsView(element, ctx, uiHandler,
									walker, null);
						}

						// The list title is set after the details view is requested.
						RhythmUtils.sendSetListNameCmd(uiHandler, "Details");

						return true;
					}
                });

				item = menu.add(res.getText(R.string.share));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						RhythmUtils.shareContent(element, ctx, uiHandler);
						RhythmStatsGatherer.recordStat(90, element.getContentId(), null, "4", null);
						return true;
					}
                });

				// Outside favorites mode, the element's id is compared with each cached favorite.
				// The labeled block exits at the first match. If nothing is cached, the item
				// counts as not a favorite, so "add" is offered.
				if (type != FAVORITES_TYPE) {
					boolean isFav = false;
					// check whether the element is already among the cached favorites
					f: {
						if (element != null
								&& ServerWrapper.getInstance()
										.getCachedFavorites() != null) {
							Element contentList = ServerWrapper.getInstance()
									.getCachedFavorites();
							ElementWalker walker = new ContentElementWalker(
									contentList);
							while (walker.hasNext()) {
								final Element content = walker.next();
								if (content.getId().equals(element.getId())) {
									isFav = true;
									break f;
								}
							}
						}
					}

					if (!isFav) {
						item = menu.add(res.getText(R.string.add_fav));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem arg0) {
								RhythmUtils.addToFavoritesWithToast(element, ctx);
								RhythmStatsGatherer.recordStat(100, element.getContentId(), "4", null, null);
								return true;
							}
                        });
					} else {
						// Here removal only shows a toast; the visible list is not a favorites
						// list, so it is not rebuilt.
						item = menu.add(res.getText(R.string.remove_favorite));
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem arg0) {
								ServerWrapper.getInstance().removeFromFavorites(
										element);
								RhythmToast
										.makeCenteredText(
												ctx,
												R.string.removed_from_favorites,
												Toast.LENGTH_SHORT).show();
								return true;
							}
                        });
					}
				}

				// In favorites mode, removal also rebuilds the list from the updated cache so the
				// row disappears.
				if (type == FAVORITES_TYPE) {
					item = menu.add(res.getText(R.string.remove));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem arg0) {
							ServerWrapper.getInstance().removeFromFavorites(
									element);
							RhythmToast
									.makeCenteredText(ctx,
											R.string.removed_from_favorites,
											Toast.LENGTH_SHORT).show();
							favoritesLoaded(ServerWrapper.getInstance()
									.getCachedFavorites());
							return true;
						}
                    });
				}

			}
		}
	}

	private class BlogItemsWalker extends ElementWalker {
		public BlogItemsWalker(Element root) {
			super(root);
		}

		@Override
		protected boolean includeElement(Element e) {
			// Only "section" elements exactly two levels below blogsSection count as blog rows;
			// deeper or shallower sections are skipped.
			return getDepth() == 2 && "section".equals(e.getElementName());
		}
	}

private class MoreAdapter extends BaseAdapter {

		/**
		 * 24 is only the starting capacity; the list grows as needed.
		 */
		ArrayList<Object> list = new ArrayList<Object>(24);

		/**
		 * Blog section elements are added first, then the labels, so label rows always come after
		 * every blog row.
		 */
		MoreAdapter(CharSequence[] labels, ElementWalker walker) {
			while (walker.hasNext()) {
				Element e = walker.next();
				list.add(e);
			}
			for (CharSequence l : labels) {
				list.add(l);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item;
			// A recycled row view is reused and only its text is replaced.
			if (convertView != null) {
				item = convertView;
			} else {
				item = LayoutInflater.from(ctx).inflate(
						R.layout.channel_name_item, null);
			}
			TextView txt = (TextView) item.findViewById(R.id.channel_name);
			Object obj = list.get(position);
			if (obj instanceof String) {
				txt.setText((String) obj);
			} else {
				Element e = (Element) obj;
				txt.setText(e.getName());
			}
			return item;
		}

	}

	public static class VideosIndexResourceMap extends NewsTabViewHolder.ResourceMap {
		/**
		 * The constructor is private, so RESOURCE_MAP is the only instance. It only changes the
		 * chevron view ids.
		 */
		private VideosIndexResourceMap() {
			super();
		}
		@Override
		public int getChevronId() {
			return R.id.chevron;
		}

		@Override
		public int getChevronHolderId() {
			return R.id.chevron_holder;
		}
	}


	//------ Implement OnClickListener -----//
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the search-entry request is handled. A confirmed query is searched right away, and
		// the search view is shown afterwards if it is not already up. That clears the field and
		// list until the asynchronous results arrive. A cancelled entry returns to the index.
		if (requestCode == SearchEntryActivity.REQUEST_CODE_SEARCH_INPUT) {
			if (resultCode == Activity.RESULT_OK) {
				String query = data.getStringExtra(SearchEntryActivity.SEARCH_QUERY_KEY);
				searchInput.setText(query);
				performSearch();
				if (type != SEARCH_TYPE) {
					showSearch();
				}
			} else {
				show();
			}
		}
	}


	@Override
	public String getAdSpotName() {
		return "eo_android_app_more_blogs_all_top";
	}
	
	@Override
	public String getPageID() {
		return "99";
	}

	@Override
	public String getName() {
		return listName.toString();
	}

	public void setCurrentSection() {
		// The ad-units section may still be null here if loadAdUnit's request has not finished.
		DiscoveryApp app = (DiscoveryApp) ctx.getApplication();
		app.setCurrentSection(adUnitSection);
	}

	@Override
	public Element getCurrentSectionForAd() {
		Element adSection;
		// The current sub-view picks which ad unit alias is looked up; for example, FAVORITES_TYPE
		// gives "Favorites", and the index or any other value gives "More".
		switch (type) {
		case MoreTabViewHolder.MOST_VIEWED_TYPE:
			adSection = RhythmUtils.getAdSectionFromAdUnits(adUnitSection, "Most_Viewed");
			break;
		case MoreTabViewHolder.SEARCH_TYPE:
			adSection = RhythmUtils.getAdSectionFromAdUnits(adUnitSection, "Search");
			break;
		case MoreTabViewHolder.FAVORITES_TYPE:
			adSection = RhythmUtils.getAdSectionFromAdUnits(adUnitSection, "Favorites");
			break;
		default:
			adSection = RhythmUtils.getAdSectionFromAdUnits(adUnitSection, "More");
			break;
		}
		return adSection;
	}

}
