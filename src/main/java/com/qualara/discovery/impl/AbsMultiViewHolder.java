package com.qualara.discovery.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.qualara.discovery.DiscoveryApp;

import java.util.ArrayList;

import rhythm.android.epg.Element;

/**
 * A screen of the main activity that keeps its own stack of views in the frame the activity gives
 * it: the initial view, with detail views pushed on top and popped by back. When back finds only
 * the initial view, the holder is left: it takes its views out of the frame and destroys itself.
 */
public abstract class AbsMultiViewHolder {

	private final Context ctx;
	private final ViewGroup frame;
	private final Element adUnits;
	/**
	 * Views this holder added to the frame, bottom first. Only the last is visible, and the first
	 * is the initial view, possibly inside a ScrollView.
	 */
	private final ArrayList<View> views = new ArrayList<View>();
	private View initialView;

	public AbsMultiViewHolder(Context ctx, ViewGroup externalFrame, Element adUnits) {
		this.ctx = ctx;
		this.frame = externalFrame;
		this.adUnits = adUnits;
	}

	public Context getContext() {
		return ctx;
	}

	/**
	 * @return the initial view, also after destroy()
	 */
	protected View getView() {
		return initialView;
	}

	protected Element getAdUnitsSection() {
		return adUnits;
	}

	/**
	 * @return true while a view is pushed above the initial view
	 */
	protected boolean hasChildren() {
		return views.size() > 1;
	}

	protected void setInitialView(View v) {
		setInitialView(v, true);
	}

	/**
	 * @param scrollsItself false for a page that does not scroll by itself; it is put in a
	 * ScrollView
	 */
	protected void setInitialView(View v, boolean scrollsItself) {
		initialView = v;
		pushView(v, scrollsItself);
	}

	protected void pushView(View v, boolean scrollsItself) {
		// The wrapper is what is stacked and later removed; getView() still returns the unwrapped
		// view.
		if (!scrollsItself) {
			ScrollView scroll = new ScrollView(ctx);
			scroll.addView(v);
			v = scroll;
		}
		if (!views.isEmpty()) {
			views.get(views.size() - 1).setVisibility(View.GONE);
		}
		views.add(v);
		frame.addView(v);
	}

	/**
	 * Pops the top view and returns true; with only the initial view left, leaves the holder and
	 * returns false.
	 */
	public boolean handleBack() {
		if (hasChildren()) {
			frame.removeView(views.remove(views.size() - 1));
			views.get(views.size() - 1).setVisibility(View.VISIBLE);
			// The view shown again belongs to this holder, so the app's current section is pointed
			// back at it.
			setCurrentSection();
			return true;
		}
		for (View v : views) {
			// The frame itself stays; whoever gave it removes it.
			frame.removeView(v);
		}
		destroy();
		return false;
	}

	/**
	 * Points the app's current section at this holder's section.
	 */
	protected abstract void setCurrentSection();

	/**
	 * @return the app's current section, which the pushed view's code may have set
	 */
	public Element getCurrentSectionForAd() {
		return (Element) ((DiscoveryApp) ctx.getApplicationContext()).getCurrentSection();
	}

	protected void destroy() {
		// With the list empty, hasChildren() is false and a further handleBack removes nothing.
		views.clear();
	}
}
