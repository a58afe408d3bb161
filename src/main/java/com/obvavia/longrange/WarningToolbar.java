/*
 * Shows a row of warning labels for trial mode, client logging, server logging and the developer
 * console, and hides the whole bar whenever none of them is visible. All four labels start hidden,
 * and so does the bar. Each show method changes one label and then recomputes the bar's own
 * visibility. Tapping the developer console label pushes a DeveloperConsoleViewController onto the
 * main activity.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.obvavia.Application;
import com.obvavia.ui.SingleViewLayout;

public class WarningToolbar extends SingleViewLayout {

	private final WarningToolbarItemView mTrialMessageView;
	private final WarningToolbarItemView mDeveloperConsoleView;
	/**
	 * Holds the four labels so that adjustMyVisibility can scan them in one loop.
	 */
	private final WarningToolbarItemView[] mItems;
	private final WarningToolbarItemView mClientLogView;
	private final WarningToolbarItemView mServerLogView;

	public WarningToolbar(Context context) {
		super(context, null, R.attr.warningToolbarStyle);
		LinearLayout panel = new LinearLayout(context);
		
		mTrialMessageView       = new WarningToolbarItemView(context, R.string.main_trial_statusbarmessage);
		mClientLogView          = new WarningToolbarItemView(context, R.string.main_main_indicator_clientlogenabled);
		mServerLogView          = new WarningToolbarItemView(context, R.string.main_main_indicator_serverlogenabled);
		mDeveloperConsoleView   = new WarningToolbarItemView(context, R.string.main_devsettings_text_consoleenabled);
		
		mDeveloperConsoleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeveloperConsoleViewController vc = new DeveloperConsoleViewController();
				Application.getMainActivity().pushViewController(vc);
			}
		});
		
		// This array order is the order in which the labels appear in the panel, because the loop
		// below adds them in sequence.
		mItems = new WarningToolbarItemView[] {
			mTrialMessageView,
			mClientLogView,
			mServerLogView,
			mDeveloperConsoleView
		};
		
		for(WarningToolbarItemView item : mItems) {
			item.setVisibility(View.GONE);
			panel.addView(item);
		}
		
		setChildView(panel);
		setVisibility(View.GONE);
	}
	
	private void adjustMyVisibility() {
		// Hide this toolbar if all of its items are hidden.
		boolean visible = false;
		// The loop stops at the first visible item. If no item is visible, visible ends false and
		// the bar becomes GONE. For example, with only the server log label shown, the loop breaks
		// at the third item and the bar becomes VISIBLE.
		for(WarningToolbarItemView item : mItems) {
			visible = isVisible(item.getVisibility());
			if(visible)
				break;
		}
		setVisibility(visibility(visible));
	}
	
	public void showTrialMessage(boolean value) {
		// Returns early when the label already has the requested state, which skips recomputing
		// the bar.
		if(value == isVisible(mTrialMessageView.getVisibility()))
			return;
		mTrialMessageView.setVisibility(visibility(value));
		adjustMyVisibility();
	}
	
	public void showClientLogIndicator(boolean value) {
		if(value == isVisible(mClientLogView.getVisibility()))
			return;
		mClientLogView.setVisibility(visibility(value));
		adjustMyVisibility();
	}
	
	public void showServerLogIndicator(boolean value) {
		if(value == isVisible(mServerLogView.getVisibility()))
			return;
		mServerLogView.setVisibility(visibility(value));
		adjustMyVisibility();
	}
	
	public void showDeveloperConsoleIndicator(boolean value) {
		if(value == isVisible(mDeveloperConsoleView.getVisibility()))
			return;
		mDeveloperConsoleView.setVisibility(visibility(value));
		adjustMyVisibility();
	}
	
	/**
	 * Only VISIBLE counts as shown, so an INVISIBLE label would count as hidden.
	 */
	private static boolean isVisible(int visibility) {
		return visibility == View.VISIBLE;
	}
	
	private static int visibility(boolean value) {
		// Hidden labels use GONE, so they take no space in the panel.
		return value? View.VISIBLE : View.GONE;
	}
}
