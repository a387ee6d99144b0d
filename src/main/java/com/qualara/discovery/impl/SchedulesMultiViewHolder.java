/*
 * Builds the TV schedule screen: a gallery of day buttons above a list of that day's episodes,
 * with an optional show-name filter. The schedule loads asynchronously through SchedulesHolder,
 * and the day buttons are built only once it reports ready. Each button carries a ButtonInfoHolder
 * tag that holds its day and its own DayListAdapter. Selecting a button sets the header and swaps
 * that adapter into the shared list. Clicking an episode row opens a details page, gated by a
 * one-second window and a static click counter. Progress and title commands go out through the
 * handler passed in, and destroy saves the schedules and detaches both adapters.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.discovery.DiscoMainActivity;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.schedules.SchedulesHolder;
import com.qualara.discovery.utils.Delay;

import java.util.ArrayList;

import rhythm.android.epg.Element;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.AdapterView;
import rhythm.android.widget.Gallery;

public class SchedulesMultiViewHolder extends AbsMultiViewHolder 
implements AdapterView.OnItemSelectedListener {
  /**
   * Receives the progress and list-name commands that RhythmUtils sends; it is used before the
   * constructor returns.
   */
  private Handler handler;
  private SchedulesHolder schedulesHolder;
  private Gallery gallery;
  private ListView list;
  /**
   * When non-null, it filters every day's episode list and picks which day is selected first; when
   * null, all episodes show and the first day is selected.
   */
  private String showName;
  private Element myAdUnit;
  /**
   * Time in milliseconds of the last details page that opened; starting at 0 lets the first click
   * through.
   */
  private long lLastClickTime;
  
  private static final long CLICK_WAIT_TIME = 1 * 1000L;

  public SchedulesMultiViewHolder(final Context ctx, final ViewGroup externalFrame, final SchedulesHolder sh, final String showName, Handler handler,
          Element adUnits) {
	super(ctx, externalFrame, adUnits);
    schedulesHolder = sh;
    this.showName = showName;
    this.handler = handler;
    myAdUnit = RhythmUtils.getAdSectionFromAdUnits(adUnits, "TV_Schedule");
    lLastClickTime = 0;
    // This must come last, because createInitialView and setupInitialHeader read schedulesHolder,
    // handler and showName, which are assigned above.
    setInitialView(createInitialView(ctx));
  }

  @Override
  protected void setCurrentSection() {
      ((DiscoveryApp)getContext().getApplicationContext()).setCurrentSection(myAdUnit);
  }

  @Override
  public Element getCurrentSectionForAd() {
      
      // While hasChildren reports false, the schedule section is looked up again from the ad
      // units; once views exist on top, the base class decides.
      if (!hasChildren()) {
          
          return RhythmUtils.getAdSectionFromAdUnits(getAdUnitsSection(), "TV_Schedule");
      }
      
      return super.getCurrentSectionForAd();
  }

  
  private View createInitialView(final Context ctx) {

    final LayoutInflater inflater = LayoutInflater.from(ctx);
    final View v = inflater.inflate(R.layout.schedule_view, null);

    setupInitialHeader(v);
    
    gallery = (Gallery) v.findViewById(R.id.gallery);
    gallery.setClearAdapterOnDetatch(false);
    list = (ListView) v.findViewById(R.id.list_view);
    final TextView header = (TextView) v.findViewById(R.id.day_header);
    // Nothing fills the gallery until MSG_SCHEDULES_READY arrives; a long load first starts the
    // progress indicator, and the ready message stops it before the views are set up.
    schedulesHolder.getSchedule(new Handler() {
      @Override
      public void handleMessage(final Message msg) {
        switch (msg.what) {
          case SchedulesHolder.MSG_SCHEDULES_READY:
            RhythmUtils.sendStopProgressCmd(handler);
            setupInitialViews(inflater, gallery, list, header);
            break;
          case SchedulesHolder.MSG_SCHEDULE_LONG_LOAD_STARTS:
            RhythmUtils.sendStartProgressCmd(handler);
            break;
          default:
            break;
        }
      }
    });

    return v;
  }
  
  private void setupInitialHeader(final View v) {
    RhythmUtils.sendSetListNameCmd(handler, "TV Schedule");
    RhythmStatsGatherer.recordStat(70, "103", "10", "1", null);
    
  }
  
  /**
   * Returns the index of the first day that holds the very episode object getNextPrimetimeEp
   * returned, or 0 if none does. For example, with days Mon, Tue and Wed and that episode listed
   * under Tue, the result is 1.
   */
  private int getInitialDaySelection() {
    final ArrayList<SchedulesHolder.Day> days = schedulesHolder.getAllDays();
    final SchedulesHolder.Episode nextPrime = schedulesHolder.getNextPrimetimeEp(showName);
    for (int i = 0; i < days.size(); i++) {
      final SchedulesHolder.Day d = days.get(i);
      for (int j = 0; j < d.getNumEpisodes(); j++) {
        final SchedulesHolder.Episode ep = d.getEpisode(j);
        // This is an identity comparison, so an equal but separate Episode object would not match.
        if (ep == nextPrime) {
          return i;
        }
      }
    }
    return 0;
  }

  private void setupInitialViews(final LayoutInflater inflater, final Gallery g, final ListView lv, final TextView hdr) {
    //only day of week + day of month in buttons, no space between them
    g.setSpacing(0);
    final ArrayList<SchedulesHolder.Day> days = schedulesHolder.getAllDays();
    g.setAdapter(new ScheduleButtonAdapter(getContext(), days, lv, hdr));
    // The listener is attached before setSelection so that the chosen day can reach
    // onItemSelected, which fills the header and the list.
    g.setOnItemSelectedListener(this);
    int selection = 0;
    // Without a show filter, the first day is selected.
    if (showName != null) {
      selection = getInitialDaySelection();
    }
    g.setSelection(selection);
  }

  @Override
  public void onNothingSelected(final AdapterView<?> parent) {
    //do nothing
  }

  private void showDetailsPage(final SchedulesHolder.Episode ep) {
      
    // Clicks closer together than CLICK_WAIT_TIME are dropped. If the last accepted click was at
    // 5000 ms, a click at 5600 is ignored and one at 6000 opens the page.
    if (System.currentTimeMillis() - lLastClickTime >=  CLICK_WAIT_TIME) {
        
        lLastClickTime = System.currentTimeMillis();
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.episode_details_page, null);
        setupDetailsHeader(v);
        final TextView title = (TextView) v.findViewById(R.id.episode_title);
        final TextView desc = (TextView) v.findViewById(R.id.episode_description);
        final String strTitle;
        
        // The title is prefixed with the show name only when that name is non-blank, giving "Show:
        // Episode" or just "Episode".
        if (ep.getShowName() != null && !ep.getShowName().trim().equals("")) {
            
          strTitle = ep.getShowName() + ": " + ep.getEpisodeTitle();
        }
        else {
            
          strTitle = ep.getEpisodeTitle();
        }
        
        title.setText(strTitle);
        desc.setText(ep.getDescription());
        pushView(v, true);
        RhythmStatsGatherer.recordStat(70, "505", "10", "1", null);
        
    }
    
  }
  
  private void setupDetailsHeader(final View v) {
    RhythmUtils.sendSetListNameCmd(handler, "Show Times");
  }
  
  /**
   * Lists one day's episodes, filtered by show name when a filter is given. When nothing is left
   * to show, a single placeholder row appears instead.
   */
  private class DayListAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener {

    private Context ctx;
    private SchedulesHolder.Day day;
    private String showNameFilter;
    private ArrayList<SchedulesHolder.Episode> filteredList;
    /**
     * Computed once in the constructor, so later changes to the day's episodes are not reflected
     * in the row layout.
     */
    private boolean isEmpty;

    public DayListAdapter(final Context ctx, final SchedulesHolder.Day d, final String showNameFilter) {
      day = d;
      this.ctx = ctx;
      this.showNameFilter = showNameFilter;
      if (this.showNameFilter != null) {
        performFilter();
        isEmpty = (filteredList.size() == 0) ? true : false;
      } else {
        isEmpty = (day.getNumEpisodes() == 0) ? true : false;
      }
    }

    /**
     * Filters the episodes by a certain showname
     */
    private void performFilter() {
      filteredList = new ArrayList<SchedulesHolder.Episode>();
      for (int i = 0; i < day.getNumEpisodes(); i++) {
        final SchedulesHolder.Episode ep = day.getEpisode(i);
        // An episode without a show name matches no filter.
        if (showNameFilter.equalsIgnoreCase(ep.getShowName())) {
          filteredList.add(ep);
        }
      }
    }

    @Override
    public int getCount() {
      if (showNameFilter != null) {
        // An empty result still reports one row so the placeholder can show: 0 matches gives 1
        // row, and 3 matches give 3.
        return (filteredList.size() == 0) ? 1 : filteredList.size();
      } else {
        return (day.getNumEpisodes() == 0) ? 1 : day.getNumEpisodes();
      }
    }

    @Override
    public Object getItem(final int position) {
      return null;
    }

    @Override
    public long getItemId(final int position) {
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      // Two view types keep the list from handing a recycled placeholder row to an episode row, or
      // the other way round.
      return 2;
    }

    @Override
    public int getItemViewType(final int position) {
      // Every row shares one type, because the whole adapter is either empty or not.
      return isEmpty ? 1 : 0;
    }

    /**
     * One layout is used for episodes, and another gets
     * shown when there are no episodes for a day
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      final LayoutInflater inflater = LayoutInflater.from(ctx);
      if (isEmpty) {
        convertView = (convertView == null) ? inflater.inflate(R.layout.empty_day, null) : convertView;
      } else {

        if (convertView == null) {
          convertView = inflater.inflate(R.layout.ep_list_item, null);
          // The four TextViews are cached in the row's tag, so a recycled row skips the
          // findViewById lookups.
          final ViewHolder vh = new ViewHolder();
          vh.episodeTime = (TextView) convertView.findViewById(R.id.ep_time);
          vh.showName = (TextView) convertView.findViewById(R.id.show_name);
          vh.episodeName = (TextView) convertView.findViewById(R.id.ep_name);
          vh.episodeDescription = (TextView) convertView.findViewById(R.id.ep_description);
          convertView.setTag(vh);
        }
        final ViewHolder vh = (ViewHolder) convertView.getTag();
        final SchedulesHolder.Episode ep;
        // The position indexes filteredList while filtering and the day's own episodes otherwise,
        // matching the source getCount used.
        if (showNameFilter != null) {
          ep = filteredList.get(position);
        } else {
          ep = day.getEpisode(position);
        }
        vh.episodeDescription.setText(ep.getDescription());
        vh.episodeName.setText(ep.getEpisodeTitle());
        vh.episodeTime.setText(ep.getAirTime());
        vh.showName.setText(ep.getShowName());
      }
      return convertView;
    }

    @Override
    public void onItemClick(final android.widget.AdapterView<?> parent, final View view, final int position, final long id) {
      // clickCount is a static counter shared through DiscoMainActivity. The page opens only when
      // this click brings it to exactly 1, and nothing in this class resets it.
      DiscoMainActivity.clickCount += 1;
      if (DiscoMainActivity.clickCount == 1) {
        new Delay().execute(500);    
        // Clicking the placeholder row of an empty day does nothing.
        if (!isEmpty) {
          if (showNameFilter != null) {
            final SchedulesHolder.Episode ep = filteredList.get(position);
            showDetailsPage(ep);
          } else {
            final SchedulesHolder.Episode ep = day.getEpisode(position);
            showDetailsPage(ep);
          }
        }
      }
      
    }

    private class ViewHolder {
      TextView episodeName;
      TextView showName;
      TextView episodeTime;
      TextView episodeDescription;
    }

  }

  /**
   * Per-button state stored as the day button's tag. onItemSelected reads it to set the shared
   * header and to swap the day's adapter into the shared list.
   */
  private class ButtonInfoHolder {
    SchedulesHolder.Day day;
    DayListAdapter adapter;
    ListView listview;
    TextView header;
  }

  /**
   * Supplies one button per day, showing a short weekday and the day of the month. Each button's
   * tag ties it to that day's list adapter.
   */
  private class ScheduleButtonAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<SchedulesHolder.Day> days;
    private ListView listView;
    private TextView header;

    public ScheduleButtonAdapter(final Context ctx, final ArrayList<SchedulesHolder.Day> days, final ListView lv, final TextView tv) {
      this.ctx = ctx;
      this.days = days;
      listView = lv;
      header = tv;
    }

    @Override
    public int getCount() {
      return days.size();
    }

    @Override
    public Object getItem(final int position) {
      return null;
    }

    @Override
    public long getItemId(final int position) {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      final SchedulesHolder.Day d = days.get(position);
      // Tags are set on fresh views; a recycled view built for another day gets this day's.
      if (convertView == null) {
        convertView = LayoutInflater.from(ctx).inflate(R.layout.schedule_day_button, null);
        final TextView btn = (TextView) convertView.findViewById(R.id.btn_day);
        final ButtonInfoHolder bih = new ButtonInfoHolder();
        bih.header = header;
        bih.listview = listView;
        bih.day = d;
        // Each day's adapter is built with the outer showName, so the filter applies to every day
        // alike.
        bih.adapter = new DayListAdapter(getContext(), d, showName);
        btn.setTag(bih);
        btn.setClickable(false);
      }
      final TextView btn = (TextView) convertView.findViewById(R.id.btn_day);
      final ButtonInfoHolder bih = (ButtonInfoHolder) btn.getTag();
      // A recycled button still carries the previous day's holder, so its day and adapter are
      // replaced here. The header and list stay, since one of each is shared by all buttons.
      if (bih.day != d) {
        bih.day = d;
        bih.adapter = new DayListAdapter(getContext(), d, showName);
      }
      // The short weekday and the day number are placed on two lines, for example "Mon" above
      // "14".
      final String text = d.getShortDayOfWeek() + "\n" + d.getDayOfMonth();
      btn.setText(text);
      return convertView;
    }

  }

  @Override
  public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
    // The selected view must be one built by ScheduleButtonAdapter, because its tag is cast to
    // ButtonInfoHolder.
    final TextView btn = (TextView) view.findViewById(R.id.btn_day);
    final ButtonInfoHolder bih = (ButtonInfoHolder) btn.getTag();
    // The header reads as the long weekday, the month, the day of the month, a comma and the year.
    final String hdrText = bih.day.getLongDayOfWeek() + " " + bih.day.getMonth() + " " + bih.day.getDayOfMonth()
            + ", " + bih.day.getYear();
    bih.header.setText(hdrText);
    // The same adapter serves as both the data source and the click listener, so a clicked
    // position indexes the episodes that are shown.
    bih.listview.setAdapter(bih.adapter);
    bih.listview.setOnItemClickListener(bih.adapter);
  }
  
  @Override
  protected void destroy() {
    super.destroy();
    // The schedules are serialized after the base class teardown. The view fields are then nulled,
    // so a second destroy skips the adapter cleanup.
    schedulesHolder.serialize();
    if (gallery != null) {
      gallery.destroyDrawingCache();
      gallery.setAdapter(null);
      gallery = null;
    }
    
    if (list != null) {
      list.destroyDrawingCache();
      list.setAdapter(null);
      list = null;
    }
  }

}
