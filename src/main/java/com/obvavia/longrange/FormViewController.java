/*
 * Hosts a form whose data lives in native objects. It stacks a tab strip on top, the form's own
 * view in the middle and a command toolbar at the bottom, in a vertical LinearLayout. The tab
 * strip is either a wrapping multi-row widget or a standard TabHost. Commands and tabs are read
 * through NVFormController and NVMenuItem using the handle given to setFormController, so that
 * handle must be set before refresh or any NI_ callback. refresh rebuilds the toolbar, the command
 * lists and the tab bar, and NI_endVisualiseForm swaps in the form's current view. Pressing a
 * toolbar button or picking a tab runs the matching menu item through Sys.executeMenuItem; images
 * for both are acquired under mImageTracker and released on refresh and dispose.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.Disposable;
import com.obvavia.MultipleReferenceCountedObjectTracker;
import com.obvavia.PassByRef;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.ReferenceToNativeObject;
import com.obvavia.StringUtil;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Image;
import com.obvavia.longrange.forms.FormCommandDisplayStyle;
import com.obvavia.longrange.forms.FormCommandPlacement;
import com.obvavia.longrange.forms.LRContainer;
import com.obvavia.longrange.forms.LRElement;
import com.obvavia.ui.SingleViewLayout;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;

import java.util.ArrayList;

public class FormViewController extends LinearLayout implements Disposable
{
   /**
    * Every NVFormController call in this class passes this handle, including those made by
    * refresh, setupCommands, setupTabBar and the NI_ callbacks.
    */
   public void setFormController(long formController)
   {
      this.mFormController = formController;
   }

   /**
    * When false, setupCommands moves commands with the primary or overflow placement into the
    * toolbar instead of mPrimaryCommands.
    */
   public void supportPrimaryActions(boolean supportPrimaryActions)
   {
      this.mSupportPrimaryActions = supportPrimaryActions;
   }

   /**
    * Filled by setupCommands with commands whose placement is primary or overflow; the list is
    * cleared and refilled on each refresh.
    */
   public LongList getPrimaryCommands()
   {
      return mPrimaryCommands;
   }

   public LongList getSearchCommands()
   {
      return mSearchCommands;
   }

   /**
    * Returns either the command found with the back-button placement or the default one that
    * configureBackCommand creates natively.
    */
   public long getBackCommand()
   {
      return mBackCommand.nativeObject();
   }

   public long getFormController()
   {
      return mFormController;
   }

   public FormViewController(Context context)
   {
      super(context);

      // Children are added in this order, so from top to bottom they are the wrapped tabs, the
      // standard tabs, the form content and the toolbar.
      this.setOrientation(LinearLayout.VERTICAL);

      mContainerView = new ContainerView(context);
      mToolbar = new Toolbar(context);
      mTabView = new TabHost(context, null);
      mWrappedTabView = new WrappedTabWidget(context);

      // TabHost.setup finds its parts by the ids android.R.id.tabs and android.R.id.tabcontent, so
      // both ids are set before setup is called.
      TabWidget tabWidget = new TabWidget(getContext());
      tabWidget.setId(android.R.id.tabs);
      FrameLayout contentView = new FrameLayout(getContext());
      contentView.setId(android.R.id.tabcontent);
      // The content frame is given zero size; tab selection runs commands through
      // OnCommandSelectedListener instead of showing tab content.
      contentView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

      mTabView.addView (tabWidget);
      mTabView.addView(contentView);

      mTabView.setup();

      // Although INVISIBLE keeps layout space, WrappedTabWidget measures itself as 0x0 while it
      // has no tabs, so it takes no room until tabs are added.
      mWrappedTabView.setVisibility(View.INVISIBLE);

      addView(mWrappedTabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
      addView(mTabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
      // A zero height with weight 1 gives the form content all the height left after the tabs and
      // the toolbar.
      addView(mContainerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
      addView(mToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
   }

   protected void NI_beginVisualiseForm()
   {
   }

   /**
    * Asks native code for the form's current container and hosts its outer view. The hosted child
    * is replaced only when the view object differs, so a repeated call with the same view just
    * requests a layout.
    */
   protected void NI_endVisualiseForm()
   {
      View formView = null;
      LRContainer lrFormViewOwner = NVFormController.getFormView(mFormController);

      if (lrFormViewOwner != null)
      {
         formView = lrFormViewOwner.getOuterView();
      }

      // Stored even when null, so that fireOnSizeChange returns false once no form is present.
      mFormViewOwner = lrFormViewOwner;

      if (this.mFormView != formView)
      {
         mFormView = formView;
         mContainerView.setChildView(mFormView);
      }

      if (mFormView != null)
      {
         mFormView.requestLayout();
      }
   }

   protected void NI_processReconfigureAsyncCompletionData(Object data)
   {
   }

   protected void NI_doVisualiseForm (long visualiseFormInfo)
   {
      // Pass the focus request on to the LongRange form view
      LRContainer formView = NVFormController.getFormView(mFormController);

      if (formView != null)
      {
         // The focus fields are written only when a form view exists; with no form the request is
         // dropped.
         formView.formInfo().focusRequest = _getFocusRequestInVisualiseFormInfo(visualiseFormInfo);
         formView.formInfo().focusRequestTarget = _getFocusRequestTargetInVisualiseFormInfo(visualiseFormInfo);
      }
   }

   private native int _getFocusRequestInVisualiseFormInfo(long visualiseFormInfo);
   private native LRElement _getFocusRequestTargetInVisualiseFormInfo(long visualiseFormInfo);

   protected void NI_endEditing()
   {
   }

   @Override
   public void dispose()
   {
      mImageTracker.releaseAllObjects();
      mBackCommand.setToNull();
   }

   public void refresh()
   {
      mToolbar.clearItems();

      // Listeners are detached before the current tab is reset and the tabs are cleared, so these
      // resets cannot run a command through OnCommandSelectedListener.
      mTabView.setOnTabChangedListener(null);
      mTabView.setCurrentTab(0);
      mTabView.clearAllTabs();

      mWrappedTabView.removeAllViews();
      mWrappedTabView.setCurrentTab(0);
      mWrappedTabView.setOnTabChangedListener(null);

      // Images are released only after the toolbar and tabs that showed them are cleared;
      // setupCommands and setupTabBar then acquire fresh ones under the same tracker.
      mImageTracker.releaseAllObjects();

      setupCommands();
      setupTabBar();

      this.requestLayout();
   }

   public String getTitle()
   {
      return "";
   }

   public boolean fireOnSizeChange()
   {
      // Delegates to the owner saved by NI_endVisualiseForm.
      if (mFormViewOwner != null)
      {
         return mFormViewOwner.fireOnSizeChange();
      }
      else
      {
         return false;
      }
   }

   /**
    * Walks the native command set and skips hidden items. Each command is routed by its effective
    * placement: primary and overflow go to mPrimaryCommands, search to mSearchCommands and
    * back-button to mBackCommand, while default and secondary become toolbar buttons.
    */
   private void setupCommands()
   {
      NVFormController.adjustCommandPlacementsOnSmallDevices(mFormController);
      long menuItem = NVFormController.getFormCommandSet(mFormController);

      // Cleared first so that configureBackCommand creates the default back command when this
      // command set holds none.
      mBackCommand.setToNull();

      mPrimaryCommands.clear();
      mSearchCommands.clear();

      // A zero handle means there is no command set; the loop is skipped and the toolbar ends up
      // GONE.
      int commands = (menuItem != 0) ? NVMenuItem.getChildCount(menuItem) : 0;

      boolean buttonsAdded = false;

      if (commands > 0)
      {
         ArrayList<Toolbar.Item> buttonItems = new ArrayList<Toolbar.Item>();
         LongList commandIds = new LongList();

         // A style of 1 tints the icons with toolbarIconColor. A style of 2 shows button text and
         // aligns the buttons left, and any other value centres them without text.
         int effectiveSecondaryCommandAreaDisplayStyle = NVFormController.effectiveSecondaryCommandAreaDisplayStyle(mFormController);

         for (int i = 0; i < commands; i++)
         {
            long command = NVMenuItem.getChildAtIndex(menuItem, i);

            if (NVMenuItem.isHidden(command))
               continue;

            int commandPlacement = NVFormController.effectiveCommandPlacementForMenuItem(mFormController, command);

            // Placements 1 and 3 go to the primary commands; without primary actions they become toolbar buttons (2)
            if (!mSupportPrimaryActions)
            {
               if (commandPlacement == FormCommandPlacement.PRIMARY_AREA || commandPlacement == FormCommandPlacement.OVERFLOW_AREA)
                  commandPlacement = FormCommandPlacement.SECONDARY_AREA;
            }

            switch (commandPlacement)
            {
               case FormCommandPlacement.PRIMARY_AREA:
                  mPrimaryCommands.add(command);
                  break;

               case FormCommandPlacement.DEFAULT:
               case FormCommandPlacement.SECONDARY_AREA:
               {
                  String imagePath = NVMenuItem.getImage(command);
                  Image image = Sys.getResourceManager().getCountedObject(imagePath, mImageTracker);

                  String text = NVMenuItem.getText(command);
                  // The button id is the button's position in commandIds, not the loop index,
                  // because hidden and non-toolbar commands are skipped. For example, if commands
                  // 0 and 1 are primary and command 2 is secondary, command 2's button gets id 0,
                  // and action(0) maps it back to command 2.
                  int commandId = commandIds.size();
                  Toolbar.ButtonItem buttonItem = new Toolbar.ButtonItem(commandId);

                  int effectiveCommandDisplayStyle = NVFormController.effectiveCommandDisplayStyleForMenuItem(mFormController, command);

                  commandIds.add(command);

                  if (effectiveSecondaryCommandAreaDisplayStyle == 1)
                  {
                     // The tinted result is read back from ref.value, so image may now be a
                     // different object from the one acquired above.
                     PassByRef<Image> ref = new PassByRef<Image>(image);
                     BitmapUtil.monochromeUsingColorFromAttr(ref, R.attr.toolbarIconColor, mImageTracker);
                     image = ref.value;
                  }

                  buttonItem.setText(text);
                  buttonItem.setImage(image != null ? image.getDrawable() : null);
                  // With the text-only style the image is still set on the button but marked
                  // hidden.
                  buttonItem.setHideImage(effectiveCommandDisplayStyle == FormCommandDisplayStyle.TEXTONLY);

                  buttonItems.add(buttonItem);
                  buttonsAdded = true;

                  break;
               }
               case FormCommandPlacement.OVERFLOW_AREA:
               {
                  mPrimaryCommands.add(command);
                  break;
               }
               case FormCommandPlacement.SEARCH_AREA:
               {
                  mSearchCommands.add(command);
                  break;
               }
               case FormCommandPlacement.BACK_BUTTON:
                  // Each command with this placement overwrites the previous one, so the last such
                  // command in the set wins.
                  mBackCommand.setWeak(command);
                  break;
            }
         }

         Toolbar.Item[] buttons = buttonItems.toArray(new Toolbar.Item[buttonItems.size()]);

         mToolbar.setDisplayText(effectiveSecondaryCommandAreaDisplayStyle == 2);
         mToolbar.setItems(buttons);
         // The listener holds a snapshot of commandIds as they are now; the button ids index
         // straight into it.
         mToolbar.setOnActionListener(new OnCommandSelectedListener(commandIds.toArray()));

         if (effectiveSecondaryCommandAreaDisplayStyle == 2)
         {
            mToolbar.setAlignment(HorizontalAlignment.LEFT);
         }
         else
         {
            mToolbar.setAlignment(HorizontalAlignment.CENTER);
         }
      }

      configureBackCommand();
      // The toolbar is shown only if at least one button was added; primary, search and back
      // commands alone leave it GONE.
      mToolbar.setVisibility(buttonsAdded ? View.VISIBLE : View.GONE);
   }

   /**
    * Serves the toolbar and both tab bars. The button index or tab tag picks a native menu-item
    * handle from mCommands, and that item is then executed.
    */
   private class OnCommandSelectedListener implements Toolbar.OnActionListener, TabHost.OnTabChangeListener
   {
      private final long[] mCommands;

      public OnCommandSelectedListener(long[] commands)
      {
         this.mCommands = commands;
      }

      @Override
      public void action(int index)
      {
            if (mCommands != null)
            {
               Sys.executeMenuItem(mCommands[index]);
            }
      }

      @Override
      public void onTabChanged(String s)
      {
         // Tab tags are decimal indices into the full tab array, hidden tabs included, so they
         // index mCommands directly. For example, with tabs [A, hidden B, C], tab C has the tag
         // "2" and mCommands[2] is C.
         int index = Integer.parseInt(s);
         action(index);
      }
   }

   private void configureBackCommand()
   {
      // A default back command is created natively only when setupCommands found none among the
      // commands.
      if (mBackCommand.isNull())
      {
         NVFormController.createDefaultBackCommandMenuItem(mBackCommand, mFormController);
      }
   }

   /**
    * Lays tabs out left to right and starts a new row when the width runs out, leaving mMargin
    * pixels between tabs and at the edges. Each tab is a horizontal LinearLayout holding an image
    * and then a text view, and it is tagged with the tab name.
    */
   private class WrappedTabWidget extends ViewGroup
   {
      private final int mMargin = 2;
      private int mCurrentTabIndex;
      private TabHost.OnTabChangeListener mOnTabChangedListener;

      public WrappedTabWidget(Context context)
      {
         super(context);
      }

      public void addTab(String tag, String text, Drawable image)
      {
         TextView textView = new TextView(getContext());
         ImageView imageView = new ImageView(getContext());

         if (text != null)
         {
            textView.setText(text);
         }

         if (image != null)
         {
            imageView.setImageDrawable(image);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         }

         LinearLayout container = new LinearLayout(getContext());
         container.setTag(tag);
         container.setOrientation(LinearLayout.HORIZONTAL);
         // The image goes in as child 0 and the text as child 1; onMeasure reads the text view
         // from index 1.
         container.addView(imageView);
         container.addView(textView);
         container.setHorizontalGravity(Gravity.CENTER);
         container.setVerticalGravity(Gravity.CENTER);
         container.setPadding(10, 10, 10, 10);

         container.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               // The tag is passed on only when the clicked container is a child other than the
               // one at mCurrentTabIndex; clicking the current tab does nothing.
               if (mOnTabChangedListener != null)
               {
                  String tag = (String) view.getTag();

                  for (int i = 0; i < getChildCount(); i++)
                  {
                     if (i != mCurrentTabIndex)
                     {
                        View v = getChildAt(i);
                        if (view.equals(v))
                        {
                           mOnTabChangedListener.onTabChanged(tag);
                        }
                     }
                  }
               }
            }
         });

         addView(container);
      }

      public void setCurrentTab(int index)
      {
         mCurrentTabIndex = index;
      }

      public void setOnTabChangedListener(TabHost.OnTabChangeListener listener)
      {
         mOnTabChangedListener = listener;
      }

      /**
       * Works in two passes. The first colours each tab and measures it against the full width
       * minus the margins. The second packs the tabs into rows and measures each tab again at its
       * row's exact height, so that all tabs in a row line up.
       */
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
         int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
         int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

         int childCount = getChildCount();

         if (childCount > 0 && availableWidth > 0)
         {
            int[] widths = new int[childCount];
            int[] heights = new int[childCount];

            for (int i = 0;i < childCount; i++)
            {
               LinearLayout tabView = (LinearLayout)getChildAt(i);

               TextView textView = (TextView)tabView.getChildAt(1);

               if (textView != null)
               {
                  textView.setTextColor(AppResourceManager.getIntValueFromAttribute(R.attr.tabTextColor));
                  textView.setGravity(Gravity.FILL_HORIZONTAL);
                  textView.setMaxLines(100);
                  boolean isCurrentTab = mCurrentTabIndex == i;
                  int backgroundColor = AppResourceManager.getIntValueFromAttribute(isCurrentTab ? R.attr.tabSelectedBackgroundColor : R.attr.tabNormalBackgroundColor);
                  tabView.setBackgroundColor(backgroundColor);

                  tabView.measure(MeasureSpec.makeMeasureSpec(availableWidth - (mMargin * 2), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight - (mMargin * 2), MeasureSpec.AT_MOST));
                  widths[i] = tabView.getMeasuredWidth();
                  heights[i] = tabView.getMeasuredHeight();
               }
            }

            ArrayList<Integer> tabCountPerRow = new ArrayList<Integer>();
            ArrayList<Integer> rowHeights = new ArrayList<Integer>();

            int remainingWidth = availableWidth;
            int tabsPerRow = 0;
            int maxHeightPerRow = 0;

            for (int i = 0; i < childCount; i++)
            {
               // For example, with a width of 300 and three tabs each 120 wide: the first leaves
               // 178 and the second leaves 56, so the third (124 > 56) starts row two. Each tab
               // was measured to at most the available width minus 2·mMargin, so the first tab of
               // a fresh row always fits and no empty row is recorded.
               if ((widths[i] + (mMargin * 2)) > remainingWidth)
               {
                  tabCountPerRow.add(tabsPerRow);
                  rowHeights.add(maxHeightPerRow);

                  remainingWidth = availableWidth;
                  tabsPerRow = 0;
                  maxHeightPerRow = 0;
               }

               remainingWidth -= (widths[i] + mMargin);
               maxHeightPerRow = Math.max(heights[i], maxHeightPerRow);
               tabsPerRow++;

               // The last row is recorded here because no later tab will trigger a break that
               // would close it.
               if (i == (childCount - 1))
               {
                  tabCountPerRow.add(tabsPerRow);
                  rowHeights.add(maxHeightPerRow);
               }
            }

            int rows = tabCountPerRow.size();
            int tabIndex = 0;
            int totalHeight = 0;

            for (int rowIndex = 0; rowIndex < rows; rowIndex++)
            {
               int rowTabCount = tabCountPerRow.get(rowIndex);
               int rowHeight = rowHeights.get(rowIndex);
               totalHeight += rowHeight;

               for (int j = 0; j < rowTabCount; j++)
               {
                  View child = getChildAt(tabIndex++);
                  child.measure(MeasureSpec.makeMeasureSpec(availableWidth - (mMargin * 2), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
               }
            }

            // The height is the sum of the row heights plus one margin above, between and below
            // the rows; for example, rows of 40 and 30 give 70 + 3·2 = 76.
            setMeasuredDimension(availableWidth, totalHeight + ((rows + 1) * mMargin));
         }
         else
         {
            // With no tabs or no width the widget measures as 0x0.
            setMeasuredDimension(0, 0);
         }
      }

      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b)
      {
         int availableWidth = r - l;

         int childCount = getChildCount();

         int left = mMargin;
         int top = mMargin;
         int maxRowHeight = 0;

         for (int i = 0; i < childCount; i++)
         {
            View childView = getChildAt(i);

            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();

            if (left != 0 && (left + childWidth) > availableWidth)
            {
               left = mMargin;
               top += (maxRowHeight + mMargin);
               maxRowHeight = 0;
            }

            childView.layout(left, top, left + childWidth, top + childHeight);
            left += (childWidth + mMargin);

            maxRowHeight = Math.max(childHeight, maxRowHeight);

            if ((i + 1) < childCount)
            {
               int nextChildWidth = getChildAt(i + 1).getMeasuredWidth();

               // Last tab of a row stretches to the right edge
               if ((left + nextChildWidth) > availableWidth)
               {
                  // The last tab before a break is stretched to availableWidth - mMargin. For
                  // example, with a width of 300, a tab placed at 124..244 is widened to 124..298
                  // when the next tab cannot fit.
                  childView.layout(left - childWidth - mMargin, top, availableWidth - mMargin, top + childHeight);
               }
            }
            else
            {
               // Since left has already moved past this tab, these bounds equal the ones just set,
               // so the final tab keeps its own width.
               childView.layout(left - childWidth - mMargin, top, left - mMargin, top + childHeight);
            }
         }
      }
   }

   /**
    * Gives every tab an empty View as content; it sits in the zero-size content frame.
    */
   private class TabContentViewFactory implements TabHost.TabContentFactory
   {
      @Override
      public View createTabContent(String s)
      {
         return new View(getContext());
      }
   }

   /**
    * Styles each tab indicator before measuring: no padding, a minimum height of 60, full-height
    * layout params, and centred multi-line text in tabTextColor at the default or tiny size. The
    * background comes from the selected or normal colour attribute.
    */
   private class TabWidget extends android.widget.TabWidget
   {
      private boolean mUsingTinyText;
      private final float mDefaultTextSize;
      private final float mTinyTextSize;

      public TabWidget(Context context)
      {
         super(context);

         TextView textView = new TextView(getContext());
         // getTextSize returns pixels and setTextSize(float) takes scaled pixels, so the default
         // size is divided by the display density; tiny text is half of it.
         mDefaultTextSize = textView.getTextSize() / getResources().getDisplayMetrics().density;
         mTinyTextSize = mDefaultTextSize / 2f;
      }

      public void enableTinyText(boolean state)
      {
         mUsingTinyText = state;
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
         // When the reported OS version is below 11, a text view held in RelativeLayout params is
         // stretched to fill its indicator.
         boolean isUsingVerticalText = Application.getOSVersion() < 11;

         int currentTabIndex = -1;

         int tabCount = getTabCount();

         if (getParent() instanceof TabHost)
         {
            // Outside a TabHost, currentTabIndex stays -1, so every tab gets the normal background
            // colour.
            currentTabIndex = ((TabHost) getParent()).getCurrentTab();
         }

         for (int i = 0; i < tabCount; i++)
         {
            View tabView = getChildTabViewAt(i);
            tabView.setPadding(0, 0, 0, 0);
            tabView.setMinimumHeight(60);

            if (tabView.getLayoutParams() != null)
            {
               tabView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            TextView tabTextView = UIUtil.findFirstChildOfType(tabView, TextView.class);

            if (tabTextView != null)
            {

               ViewGroup.LayoutParams origParams = tabTextView.getLayoutParams();
               RelativeLayout.LayoutParams textRelativeParams = null;
               if (origParams instanceof RelativeLayout.LayoutParams)
               {
                  textRelativeParams = (RelativeLayout.LayoutParams) origParams;
               }

               tabTextView.setTextColor(AppResourceManager.getIntValueFromAttribute(R.attr.tabTextColor));
               tabTextView.setGravity(Gravity.CENTER);
               tabTextView.setMaxLines(100);
               tabTextView.setTextSize(mUsingTinyText ? mTinyTextSize : mDefaultTextSize);

               if (textRelativeParams != null)
               {
                  if (isUsingVerticalText)
                  {
                     tabTextView.setGravity(Gravity.CENTER);
                     textRelativeParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                     textRelativeParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                  }
               }

               boolean isCurrentTab = currentTabIndex == i;
               int backgroundColor = AppResourceManager.getIntValueFromAttribute(isCurrentTab ? R.attr.tabSelectedBackgroundColor : R.attr.tabNormalBackgroundColor);
               tabView.setBackgroundColor(backgroundColor);
            }
         }

         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }

   private ContainerView mContainerView;
   private Toolbar mToolbar;
   private TabHost mTabView;
   private WrappedTabWidget mWrappedTabView;
   private View mFormView;
   /**
    * Native form controller handle, passed unchanged to every NVFormController call.
    */
   private long mFormController;
   /**
    * The container saved by the last NI_endVisualiseForm, used by fireOnSizeChange.
    */
   private LRContainer mFormViewOwner;
   private boolean mSupportPrimaryActions;

   private final ReferenceToNativeObject mBackCommand = ReferenceToNativeObject.createNull();
   private final LongList mPrimaryCommands = new LongList();
   private final LongList mSearchCommands = new LongList();
   /**
    * Holds counted bitmaps for toolbar and tab images, so that a single releaseAllObjects frees
    * them all.
    */
   private final ReferenceCountedObjectTracker<Bitmap> mImageTracker = new MultipleReferenceCountedObjectTracker<Bitmap>();

   /**
    * Reads the tab set and the tab-bar mode string. "wrap_tab" selects the wrapping widget, and
    * "tiny_text" halves the text size on the standard widget. Any other value, null or empty, uses
    * the standard widget at the default size.
    */
   private void setupTabBar()
   {
      mTabView.setOnTabChangedListener(null);

      long menuItem = NVFormController.getFormTabSet(mFormController);
      long[] tabs = menuItem != 0 ? NVMenuItem.getChildren(menuItem) : null;

      boolean tabsAvailable = false;
      String tabBarDisplay = NVFormController.getFormTabBarMode(mFormController);
      boolean useWrappedTabBar = !StringUtil.isNullOrEmpty(tabBarDisplay, true) && tabBarDisplay.equalsIgnoreCase("wrap_tab");
      boolean useTinyText = !StringUtil.isNullOrEmpty(tabBarDisplay, true) && tabBarDisplay.equalsIgnoreCase("tiny_text");

      if (!useTinyText)
         useTinyText = useWrappedTabBar;

      int currentTab = 0;

      if (tabs != null && tabs.length > 0)
      {
         int realTabIndex = 0;

         for (int i = 0; i < tabs.length; i++)
         {
            long tab = tabs[i];

            if (NVMenuItem.isHidden(tab))
               continue;

            String imagePath = NVMenuItem.getImage(tab);
            Drawable tabImage = Sys.getResourceManager().getDrawableForDensity(imagePath, Application.getDensityDPI(), mImageTracker);

            // The tab name is the index into all tabs, hidden ones included
            String name = Integer.toString(i);
            // currentTab counts only visible tabs, matching the tab's position in the widget,
            // while the tag counts all tabs. For example, with [A, hidden B, C] and C current, the
            // tag is "2" and currentTab is 1.
            if (tab == NVFormController.getCurrentTab(mFormController))
            {
               currentTab = realTabIndex;
            }

            if (!useWrappedTabBar)
            {
               TabHost.TabSpec tabSpec = mTabView.newTabSpec(name);
               tabSpec.setIndicator(NVMenuItem.getText(tab), tabImage);
               tabSpec.setContent(mTabViewFactory);
               mTabView.addTab(tabSpec);
               // The cast relies on the widget created in the constructor being this class's
               // TabWidget subclass.
               TabWidget tabWidget = (TabWidget) mTabView.getTabWidget();
               tabWidget.enableTinyText(useTinyText);
            }
            else
            {
               mWrappedTabView.addTab(name, NVMenuItem.getText(tab), tabImage);
            }

            tabsAvailable = true;
            realTabIndex++;
         }

         if (!useWrappedTabBar)
         {
            // The current tab is set before the listener is attached, so restoring the selection
            // does not execute that tab's command.
            mTabView.setCurrentTab(currentTab);
            mTabView.setOnTabChangedListener(new OnCommandSelectedListener(tabs));
         }
         else
         {
            mTabView.setVisibility(View.INVISIBLE);
            mWrappedTabView.setVisibility(View.VISIBLE);
            mWrappedTabView.setCurrentTab(currentTab);
            mWrappedTabView.setOnTabChangedListener(new OnCommandSelectedListener(tabs));
         }
      }

      // The standard tab view is GONE when no visible tab was added.
      mTabView.setVisibility(tabsAvailable ? View.VISIBLE : View.GONE);
   }

   /**
    * A single factory instance is shared by every tab spec.
    */
   private final TabContentViewFactory mTabViewFactory = new TabContentViewFactory();

   /**
    * Holds the form's outer view, which NI_endVisualiseForm passes in through setChildView.
    */
   class ContainerView extends SingleViewLayout
   {
      public ContainerView(Context context)
      {
         super(context);
      }
   }
}
