/*
 * Builds a key bar of Enter, Page Up, Page Down and F1 to F24, and passes each press to a delegate
 * as the button's tag. Each measure pass rebuilds the children for the offered width. The leading
 * function keys that fit go inline and the rest move into a popup panel opened by an extra button,
 * so the same Button objects move between the bar and the popup.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obvavia.Application;

import java.util.ArrayList;

	public class AxesToolbar extends LinearLayout
	{
		private ArrayList<Button> 		mFunctionButtons = new ArrayList<Button>();
		private Button 					mEnter;
		private Button 					mPageUp;
		private Button 					mPageDown;
		private AxesToolbarDelegate		mDelegate;
		private Listener 				mListener = new Listener();
		/**
		 * Natural width of Enter, the unit for deciding how many function keys fit inline.
		 */
		private int 					mButtonMinW;

		private ButtonContainer 		mPopupPanelContentView;
		private PopupWindow 			mPopupPanel;
		private Button 					mShowPopupButton;

		public AxesToolbar(Context context, AxesToolbarDelegate delegate)
		{
			super(context);

			mDelegate = delegate;

			// "Enter" Button
			mEnter = new Button(getContext());
			mEnter.setText("Enter");
			mEnter.setOnClickListener(mListener);
			mEnter.setTag("Enter");

			// "Page Up" Button
			mPageUp = new Button(getContext());
			mPageUp.setText("\u2191");	//0x2191 unicode character
			mPageUp.setOnClickListener(mListener);
			mPageUp.setTag("PageUp");

			// "Page Down" Button
			mPageDown = new Button(getContext());
			mPageDown.setText("\u2193");	//0x2193 unicode character
			mPageDown.setOnClickListener(mListener);
			mPageDown.setTag("PageDown");

			for(int i = 1; i <= 24; ++i)
			{
				Button funcGey = new Button(getContext());
				funcGey.setOnClickListener(mListener);
				funcGey.setText("F" + Integer.toString(i));
				funcGey.setTag(funcGey.getText());
				mFunctionButtons.add(funcGey);
			}

			// A spec of 0 is UNSPECIFIED, so this measures the button's natural width.
			mEnter.measure(0, 0);
			mButtonMinW = mEnter.getMeasuredWidth();
			mPopupPanelContentView = new ButtonContainer(getContext());
			mPopupPanelContentView.setOrientation(VERTICAL);

			mPopupPanel = new PopupWindow(mPopupPanelContentView);
			// The panel is focusable and touchable outside, with a background drawable set, so a
			// touch outside the panel closes it.
			mPopupPanel.setOutsideTouchable(true);
			mPopupPanel.setFocusable(true);
			mPopupPanel.setBackgroundDrawable(new BitmapDrawable(context.getResources()));

			mShowPopupButton = new Button(getContext());
			mShowPopupButton.setOnClickListener(mListener);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			
			// Every mode rebuilds for the offered size before super.onMeasure measures the new
			// children.
			switch (widthMode) {
				case MeasureSpec.UNSPECIFIED:
					arrangeButtons(widthSize);
					break;

				case MeasureSpec.AT_MOST:
					arrangeButtons(widthSize);
					break;

				case MeasureSpec.EXACTLY:
					arrangeButtons(widthSize);
					break;
			}
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
			super.onLayout(changed, l, t, r, b);
		}

		private void 		arrangeButtons(int totalWidth)
		{
			int inlineKeyCount;
			// A zero width, as an UNSPECIFIED spec may give, becomes the screen width.
			if(totalWidth == 0)
			{
				DisplayMetrics metrics = Application.getMainActivity().getResources().getDisplayMetrics();
				totalWidth = metrics.widthPixels;
			}

			// Five units are held back for the fixed keys and the popup button. For example, 1080
			// px with a 120 px unit gives 9 - 5 = 4 inline keys, F1 to F4, and a negative result
			// puts every key in the popup.
			inlineKeyCount = totalWidth / mButtonMinW  - 5;
			if(inlineKeyCount > mFunctionButtons.size())
				inlineKeyCount = mFunctionButtons.size();
			
			// Both containers are emptied first because a view has only one parent and a button
			// may still sit in the other container.
			removeAllViews();
			mPopupPanelContentView.removeAllViews();

			addView(mEnter);
			addView(mPageUp);
			addView(mPageDown);

			LayoutParams buttonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			int i = 0;
			for(; i < inlineKeyCount; ++i)
			{
				addView(mFunctionButtons.get(i), buttonLp);
			}

			if(i < mFunctionButtons.size())
			{
				// add or update popup button
                addView(mShowPopupButton, buttonLp);
				// Here i is the first key that did not fit; with 4 keys inline this reads F5-24.
				mShowPopupButton.setText("F" + Integer.toString(i+1) + "-" + Integer.toString(mFunctionButtons.size()));

				View children[] = new View[mFunctionButtons.size() - i];
				for(int k = 0; k < children.length; ++k)
					children[k] = mFunctionButtons.get(i+k);
				mPopupPanelContentView.addViews(children);
				
				//top level panel
				mPopupPanelContentView.measure(0, 0);
				// The panel was measured unconstrained, so the popup takes its natural width and
				// height.
				mPopupPanel.setWidth(mPopupPanelContentView.getMeasuredWidth());
				mPopupPanel.setHeight(mPopupPanelContentView.getMeasuredHeight());
				// Closes a panel that may still show the previous layout.
				mPopupPanel.dismiss();
			}
			requestLayout();
		}

		///////////////////////////////////////////////////////////////////////////
        private class ButtonContainer extends LinearLayout
        {
            private View[]						_views;
            private ArrayList<LinearLayout> 	_rows  = new ArrayList<LinearLayout>();

            public ButtonContainer(Context context)
            {
                super(context);
                setOrientation(LinearLayout.VERTICAL);
                setBackgroundColor(Color.argb(200, 200, 200, 200));
            }

            /**
             * Empties every row before dropping it, so the buttons lose their row parent and can
             * be added elsewhere.
             */
            @Override
            public void removeAllViews()
            {
                for(int i = 0; i < _rows.size(); ++i)
                    _rows.get(i).removeAllViews();
                _rows.clear();
                super.removeAllViews();
            }

            public void addViews(View[] views)
            {
                _views = views;

                removeAllViews();

                final int maxPerRow = 4;
                int  totalRows = 1;
                if(_views.length > maxPerRow)
                    totalRows = (_views.length / maxPerRow) + (_views.length % maxPerRow);

                int viewIndex = 0;
                for(int i = 0; i < totalRows; ++i)
                {
                    LinearLayout rowLayout = new LinearLayout(getContext());

                    rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Each row takes the next views in order and stops after four or when the
                    // views run out, so the next row continues where this one stopped.
                    for(int col = maxPerRow; viewIndex < _views.length && col > 0; ++viewIndex, --col)
                    {
                        rowLayout.addView(_views[viewIndex]);
                    }
                    super.addView(rowLayout);
                    _rows.add(rowLayout);
                }
            }
        }

	///////////////////////////////////////////////////////////////////////////
    private class Listener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The popup button only toggles the panel and never reaches the delegate.
			if(v == mShowPopupButton)
			{
				if(mPopupPanel.isShowing())
					mPopupPanel.dismiss();
				else
					mPopupPanel.showAsDropDown(mShowPopupButton);
			}
			else if(v instanceof Button)
			{
				Button keyButton = (Button) v;
				// Other buttons send their tag, for example PageUp or F7, and then close the
				// panel; without a delegate nothing happens.
				if(mDelegate != null)
				{
					mDelegate.onButtonClicked((String) keyButton.getTag());
					mPopupPanel.dismiss();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public static interface AxesToolbarDelegate
	{
		/**
		 * Receives the pressed key's tag: Enter, PageUp, PageDown, or F1 to F24.
		 */
		abstract void onButtonClicked(String title);
	}

	}
