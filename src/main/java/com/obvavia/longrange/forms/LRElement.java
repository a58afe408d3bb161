/*
 * Wraps a natively backed form element in an Android view. An ElementOuterView holds the
 * subclass's inner view and, to its right, a row of action image buttons sorted by order. The NI_
 * methods convert dp values to pixels and push property changes into view state. NI_visualise
 * replays z-index, background, padding, visibility and disabled state, then calls the subclass
 * visualise hook. Touch handling uses a touch slop monitor to decide clicks and raises
 * onTouch/onClick natively only when no other handler claimed the event. Popovers and a context
 * menu dialog are shown on demand and torn down in finalize, together with the tracked bitmaps.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.BitUtil;
import com.obvavia.EventInfo;
import com.obvavia.IntEnumUtil;
import com.obvavia.MultipleReferenceCountedObjectTracker;
import com.obvavia.NativePeer;
import com.obvavia.ObjectUtil;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Padding;
import com.obvavia.drawing.Pixels;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Rectangle;
import com.obvavia.drawing.Size;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.Border;
import com.obvavia.longrange.LRApplication;
import com.obvavia.longrange.R;
import com.obvavia.longrange.RC;
import com.obvavia.longrange.Sys;
import com.obvavia.ui.Activity;
import com.obvavia.ui.Popover;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class LRElement extends NativePeer
{
  protected final void NI_operationCompleted(long handle)
  {
    // Forwards to the overridable hook, whose default does nothing.
    operationCompleted(handle);
  }

  protected void operationCompleted(long handle)
  {
  }

  protected final void NI_visualise(long associatedHandle)
  {
    // Z-index goes first because it only needs the containing element. Background and padding both
    // read mBorder, so a border pushed through NI_updatePropertyBorder shows up only from this
    // call onward. The subclass visualise runs last, so it sees padding and enabled state already
    // applied.
    visualiseZIndex();
    visualiseBackgroundColor();
    visualisePadding();
    visualiseVisible();
    visualiseDisabled();
    visualise();
    // Marks the element as visualised; NI_finaliseEditing clears this bit again.
    setFlag(true, BIT_POSTVISUALISE);
  }

  protected final void NI_updatePropertyPadding()
  {
    //Do nothing as we are handling it through visualisePadding().
  }

  private final void NI_updatePropertyFeatures()
  {
    onFeatureListChanged();
  }

  protected final boolean NI_hasFocus()
  {
    return hasFocus();
  }

  protected final void NI_finaliseEditing()
  {
    // The subclass finishes editing first; only then is the post-visualise bit cleared.
    finaliseEditing();
    setFlag(false, BIT_POSTVISUALISE);
  }

  protected void NI_setBounds(int left, int top, int right, int bottom)
  {
    // Incoming edges are in dp and each is converted and rounded on its own. For example, at a
    // density of 1.5, a left edge of 10 dp becomes 15 px and a right edge of 33 dp becomes 49.5,
    // which rounds to 50 px.
    Rectangle bounds = Rectangle.fromBounds(Math.round(//
        Application.convertDpToPixel(left)), //
    Math.round(Application.convertDpToPixel(top)), //
    Math.round(Application.convertDpToPixel(right)), //
    Math.round(Application.convertDpToPixel(bottom)));
    // Layout params are always updated, even for an empty rectangle. Exact measurement is skipped
    // for zero area, which leaves a collapsed element unmeasured.
    AbsLayoutParams.setViewLayoutParams(mOuterView, bounds);
    if(bounds.hasZeroArea() == false)
    {
      bounds.measureViewWithExactSize(mOuterView);
    }
  }

  protected void NI_getBounds(ByteBuffer outBuf)
  {
    // Bounds are read in pixels and converted back to dp. The int casts truncate, so 15 px at a
    // density of 2 gives 7.5, which is written as 7.
    Rectangle bounds = Rectangle.getViewBounds(mOuterView);
    // Convert to DP before writing to byte buffer
    bounds.setLeft((int)Application.convertPixelToDp(bounds.getLeft()));
    bounds.setTop((int)Application.convertPixelToDp(bounds.getTop()));
    bounds.setWidth((int)Application.convertPixelToDp(bounds.getWidth()));
    bounds.setHeight((int)Application.convertPixelToDp(bounds.getHeight()));
    bounds.writeToByteBuffer(outBuf);
  }

  protected void NI_getPreferredSize(int maxWidth, int maxHeight, ByteBuffer outBuf)
  {
    // The dp limits are turned into pixel limits (truncated) before the subclass measures in
    // pixels.
    int maxWidthInPixel = (int)Application.convertDpToPixel(maxWidth);
    int maxHeightInPixel = (int)Application.convertDpToPixel(maxHeight);
    // The pixel result goes back to dp with ceil, so the reported size never falls short of the
    // measured one. For example, 101 px at a density of 2 is 50.5, which becomes 51 dp.
    Size sz = calculatePreferredSize(maxWidthInPixel, maxHeightInPixel);
    // round up
    sz.setTo((int)Math.ceil(Application.convertPixelToDp(sz.getWidth())), //
             (int)Math.ceil(Application.convertPixelToDp(sz.getHeight())));
    sz.writeToByteBuffer(outBuf);
  }

  protected void afterLayout()
  {
    // Default is to do nothing
  }

  /**
   * Default sizing: padding is taken off the limits, the outer view is measured within what is
   * left, its measured size is read back, and padding is added again. With no inner view the
   * result is 0 x 0.
   */
  protected Size calculatePreferredSize(int maxWidth, int maxHeight)
  {
    Size preferredSize;
    View contentView;
    contentView = getInnerView();
    if(contentView != null)
    {
      preferredSize = new Size(maxWidth, maxHeight);
      preferredSize.removePadding(mPadding); // without padding
      preferredSize.measureViewWithMaxSize(getOuterView());
      preferredSize.readViewMeasuredSize(getOuterView());
      preferredSize.applyPadding(mPadding);
    }
    else
    {
      // default is to have zero width and height
      preferredSize = new Size();
    }
    return preferredSize;
  }

  protected void NI_dismissPopover()
  {
    dismissPopover();
  }

  protected void NI_presentPopover()
  {
    presentPopover();
  }

  protected void NI_hidePopover()
  {
    // The popover is dismissed without its listener, so InternalListener.onDismiss does not run
    // and the model is not told. The reference is therefore cleared here directly.
    if(mPopover != null)
    {
      mPopover.dismissWithoutListener();
      mPopover = null;
    }
  }

  protected int effectiveBackgroundColor()
  {
    // The native value may be an undefined colour; visualiseBackgroundColor checks for that with
    // ColorUtil.isUndefined.
    return _effectiveBackgroundColor(peer());
  }

  protected void effectivePadding(Padding padding)
  {
    // The padding arrives from the native buffer in dp and is converted to pixels in place,
    // overwriting the caller's Padding.
    padding.readFromByteBuffer(_effectivePadding(peer()));
    padding.convertDpToPixel();
  }

  protected boolean hasFocus()
  {
    return false;
  }

  // Override if supports focus
  public boolean isInNextFocusSequence()
  {
    return false;
  }

  protected void onFeatureListChanged()
  {
  }

  // Override if supports focus
  public void requestFocus(LRElement nextFocus)
  {
  }

  protected void setPropertyVerticalAlignment(VerticalAlignment vAlign)
  {

  }

  protected void setPropertyHorizontalAlignment(HorizontalAlignment hAlign)
  {

  }

  protected void finaliseEditing()
  {

  }

  protected void setPropertyDisabled(boolean disabled)
  {
    // Inverts the model's disabled flag. ElementOuterView.setEnabled pushes the state to each
    // child (main view and action buttons) and does not change the outer view's own enabled state.
    mOuterView.setEnabled(disabled == false);
  }

  public void setInteractionEnabled(boolean value)
  {
    // This flag gates clicks on action buttons in InternalListener.onClick; other touch handling
    // does not read it here.
    mInteractionEnabled = value;
  }

  public boolean getInteractionEnabled()
  {
    return mInteractionEnabled;
  }

  protected void setPropertyVisible(boolean value)
  {
    if(value)
    {
      mOuterView.setVisibility(View.VISIBLE);
    }
    else
    {
      // INVISIBLE keeps the element's layout space; it does not collapse it.
      mOuterView.setVisibility(View.INVISIBLE);
    }
  }

  protected void visualise()
  {

  }

  /**
   * An action shown as an icon button beside the inner view. The id is used to find and remove it,
   * the order decides its position, and the bitmap is the icon.
   */
  protected static class ActionItem
  {
    private int mID;
    private Bitmap mIconBitmap;
    private int mOrder;

    public ActionItem()
    {
      super();
    }

    public ActionItem(int id, Bitmap iconBitmap, int order)
    {
      mID = id;
      mIconBitmap = iconBitmap;
      mOrder = order;
    }

    public ActionItem(int id, int iconResourceID, int order)
    {
      this(id, AppResourceManager.getBitmap(iconResourceID), order);
    }

    public void setIcon(Bitmap iconBitmap)
    {
      mIconBitmap = iconBitmap;
    }

    public int getID()
    {
      return mID;
    }

    public Bitmap getIconBitmap()
    {
      return mIconBitmap;
    }

    public int getOrder()
    {
      return mOrder;
    }
  }

  /**
   * The outer container of every element. The main view is always child 0 when present, followed
   * by one button per action. Children are placed by onMeasure through AbsLayoutParams and laid
   * out in onLayout.
   */
  private class ElementOuterView extends ViewGroup implements ViewHandlingTouchEvent, ElementViewInterface
  {
    /**
     * Sorted by mActionComparator. Because a TreeSet treats a compare result of 0 as equal, a
     * second action with the same order as an existing one is not added.
     */
    private SortedSet<ActionItem> mActions;
    private View mMainView;

    public ElementOuterView(Context context)
    {
      super(context);
      setLayoutParams(new AbsLayoutParams());
    }

    /**
     * The set is created lazily on first use, and the buttons are rebuilt after every add.
     */
    public void addAction(ActionItem action)
    {
      if(mActions == null)
      {
        mActions = new TreeSet<ActionItem>(mActionComparator);
      }
      mActions.add(action);
      adjustChildViews();
    }

    /**
     * Children are rebuilt even when no action matched; the return value tells whether one was
     * removed.
     */
    public boolean removeAction(int actionID)
    {
      ActionItem action;
      boolean actionRemoved;
      actionRemoved = false;
      if(mActions != null)
      {
        action = findActionByID(actionID);
        if(action != null)
        {
          actionRemoved = true;
          mActions.remove(action);
        }
      }
      adjustChildViews();
      return actionRemoved;
    }

    /**
     * Replaces every action; a null iterable leaves the set empty.
     */
    public void setActions(Iterable<ActionItem> actions)
    {
      if(mActions == null)
      {
        mActions = new TreeSet<ActionItem>(mActionComparator);
      }
      else
      {
        mActions.clear();
      }
      if(actions != null)
      {
        for(ActionItem actionItem : actions)
        {
          mActions.add(actionItem);
        }
      }
      adjustChildViews();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
      View child;
      int childCount;

      childCount = getChildCount();
      for(int i = 0; i < childCount; i++)
      {
        child = getChildAt(i);
        if(child.isEnabled() != enabled)
        {
          child.setEnabled(enabled);
        }
      }
    }

    /**
     * Rebuilds the child list from mActions. It keeps up to actionCount existing buttons for reuse
     * and creates new ContextMenuButtons for any shortfall. It then removes every child except the
     * main view and re-adds the buttons in set order. Each button is tagged with its ActionItem
     * and its height is folded into mActionButtonsHeight.
     */
    private void adjustChildViews()
    {
      List<ImageButton> actionButtons;
      ImageButton actionButton;
      View child;
      int actionCount;

      actionCount = 0;
      if(mActions != null)
      {
        actionCount = mActions.size();
      }
      // Reuse existing action buttons. Add or remove as necessary.
      actionButtons = new ArrayList<ImageButton>();
      // Collection stops once enough buttons are found; surplus old buttons are simply not reused
      // and are removed below.
      for(int i = 0; i < getChildCount() && actionButtons.size() < actionCount; i++)
      {
        child = getChildAt(i);
        if(child != mMainView)
        {
          // Children other than mMainView are expected to be the ImageButtons this method adds, so
          // the cast depends on nothing else adding children to this view.
          actionButtons.add((ImageButton)child);
        }
      }
      while(actionButtons.size() < actionCount)
      {
        actionButton = new ContextMenuButton(getContext());
        actionButton.setPadding(5, 0, 0, 0);
        actionButton.setBackgroundDrawable(null);
        actionButton.setOnClickListener(mInternalListener);
        actionButtons.add(actionButton);
      }

      int index = 0;
      // The index only advances past the main view, because removeViewAt shifts the following
      // children down into the same index.
      while(index < getChildCount())
      {
        if(getChildAt(index) == mMainView)
        {
          index++;
        }
        else
        {
          removeViewAt(index);
        }
      }

      // Covers a main view that is new or not yet attached: after the sweep it is the only
      // candidate child, so it goes back in at index 0.
      if(getChildCount() == 0 && mMainView != null)
      {
        addView(mMainView);
      }

      mActionButtonsHeight = 0;
      if(mActions != null)
      {
        int i;
        i = 0;
        for(ActionItem action : mActions)
        {
          actionButton = actionButtons.get(i);
          actionButton.setTag(action);
          actionButton.setImageBitmap(action.getIconBitmap());
          // A measure spec of 0 has mode UNSPECIFIED, so each button reports its natural size.
          // That size feeds both the tallest-button height and, later, getActionButtonsWidth.
          actionButton.measure(0, 0);
          mActionButtonsHeight = Math.max(mActionButtonsHeight, actionButton.getMeasuredHeight());
          addView(actionButton);
          i++;
        }
      }
    }

    protected ActionItem findActionByID(int actionID)
    {
      if(mActions != null)
      {
        for(ActionItem it : mActions)
        {
          if(it.getID() == actionID)
          {
            return it;
          }
        }
      }
      return null;
    }

    /**
     * Passing the current view does nothing. A different view replaces the old one, which is
     * removed and passed to ObjectUtil.dispose. The new view must be non-null because it is
     * dereferenced right away.
     */
    public void setMainView(View view)
    {
      if(view != mMainView)
      {
        if(mMainView != null)
        {
          removeView(mMainView);
          mMainView = ObjectUtil.dispose(mMainView);
        }
        mMainView = view;
        mMainView.setFocusable(false);
        mMainView.setFocusableInTouchMode(true);
        adjustChildViews();
      }
    }

    /**
     * Both the view and the actions are replaced only when the view changes; if the same view is
     * passed, the given actions are not applied.
     */
    public void setMainViewAndActions(View view, Iterable<ActionItem> actions)
    {
      if(view != mMainView)
      {
        if(mMainView != null)
        {
          removeView(mMainView);
          mMainView = ObjectUtil.dispose(mMainView);
        }
        mMainView = view;
        if(mActions == null)
        {
          mActions = new TreeSet<ActionItem>(mActionComparator);
        }
        else
        {
          mActions.clear();
        }
        if(actions != null)
        {
          for(ActionItem actionItem : actions)
          {
            mActions.add(actionItem);
          }
        }
        adjustChildViews();
      }
    }

    public View getMainView()
    {
      return mMainView;
    }

    @Override
    public void passTouchEvent(TouchEventInfo info, boolean continueToParent)
    {
      // The event goes up the hierarchy only when the caller asks for it; otherwise it stops here.
      if(continueToParent)
      {
        info.passToParent(this);
      }
    }

    /**
     * Adds up the measured widths of every child other than the main view. It relies on the
     * buttons having been measured already, in adjustChildViews or an earlier onMeasure.
     */
    private int getActionButtonsWidth()
    {
      View child;
      boolean isActionButton;
      int actionButtonsWidth;
      int childCount;

      actionButtonsWidth = 0;
      childCount = getChildCount();
      for(int i = 0; i < childCount; i++)
      {
        child = getChildAt(i);
        isActionButton = child != mMainView;
        if(isActionButton)
        {
          actionButtonsWidth += child.getMeasuredWidth();
        }
      }
      return actionButtonsWidth;
    }

    /**
     * Measures the main view and buttons on one row. With buttons present, the main view gets the
     * width left after the buttons, and the row height rises to the tallest button. Each button
     * then sits right after the running width. Example, ignoring padding: width 300, two 40 px
     * buttons 48 px tall, main view measuring 220 x 30. The buttons land at x = 220 and 260,
     * height 48, total 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      Size resultingSize;
      Size availableSize;

      availableSize = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);
      resultingSize = availableSize.copy();
      int widthMode;
      int heightMode;
      widthMode = MeasureSpec.getMode(widthMeasureSpec);
      heightMode = MeasureSpec.getMode(heightMeasureSpec);

      View child;
      int childCount;
      childCount = getChildCount();
      View mainView;
      mainView = mMainView;

      if(resultingSize.hasZeroArea() == false)
      {
        // measure size
        resultingSize.applyPadding(mPadding);
        // With only the main view present, no width is reserved for buttons.
        if(mainView != null && childCount == 1)
        {
          resultingSize.measureView(mainView, widthMode, heightMode);
          resultingSize.setToMeasuredSizeOfView(mainView);
          // position main view
          AbsLayoutParams.setViewLayoutParamsToRect(mainView, getPaddingLeft(), getPaddingTop(), //
                                                    resultingSize.getWidth(), resultingSize.getHeight());
        }
        else
        {
          if(mainView != null)
          {
            // Width is floored at 0, so buttons wider than the available space give the main view
            // no width rather than a negative one.
            resultingSize.setWidth(Math.max(resultingSize.getWidth() - getActionButtonsWidth(), 0));
            resultingSize.measureView(mainView, widthMode, heightMode);
            resultingSize.setToMeasuredSizeOfView(mainView);
            // position main view
            AbsLayoutParams.setViewLayoutParamsToRect(mainView, getPaddingLeft(), getPaddingTop(), //
                                                      resultingSize.getWidth(), resultingSize.getHeight());
          }
          // position context menus
          if(mActionButtonsHeight > resultingSize.getHeight())
          {
            // use context menu buttons height as the control's height
            resultingSize.setHeight(mActionButtonsHeight);
          }
          for(int childIndex = 0; childIndex < childCount; childIndex++)
          {
            child = getChildAt(childIndex);
            if(child != mainView)
            {
              int childDesiredWidth;
              int childDesiredHeight;
              childDesiredWidth = child.getMeasuredWidth();
              // Every button is stretched to the final row height, not its own measured height.
              childDesiredHeight = resultingSize.getHeight();
              child.measure(MeasureSpec.makeMeasureSpec(childDesiredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(childDesiredHeight, MeasureSpec.EXACTLY));
              AbsLayoutParams.setViewLayoutParamsToRect(child, getPaddingLeft() + resultingSize.getWidth(),
                                                        getPaddingTop(), childDesiredWidth, childDesiredHeight);
              resultingSize.addWidthBy(childDesiredWidth);
              // The running width grows by each button's width, which places the next button
              // immediately to its right.
              resultingSize.setHeight(Math.max(resultingSize.getHeight(), childDesiredHeight));
            }
          }
        }
        resultingSize.removePadding(mPadding);
      }
      else
      {
        // zero area: collapse all child views
        for(int i = 0; i < childCount; i++)
        {
          child = getChildAt(i);
          AbsLayoutParams.setViewLayoutParamsToRect(child, 0, 0, 0, 0);
        }
        resultingSize.setTo(0, 0);
        resultingSize.removePadding(mPadding);
      }
      // The result is clamped so it never exceeds what the parent offered.
      resultingSize.ensureWithinMaxConstraint(availableSize);
      setMeasuredDimension(resultingSize.getWidth(), resultingSize.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
      int childCount;
      View child;

      childCount = getChildCount();
      for(int i = 0; i < childCount; i++)
      {
        child = getChildAt(i);
        // The passed bounds are ignored. Each child is placed from the params set in onMeasure, so
        // a measure pass must come before layout.
        AbsLayoutParams.layoutViewWithCurrentParams(child);
      }
    }

    @Override
    public LRElement getOwner()
    {
      // Lets view-tree walks such as getContainingElement and getSubElements map this view back to
      // its element.
      return LRElement.this;
    }
  }

  /**
   * One listener per element, shared by all action buttons for clicks and by the popover for
   * dismissal.
   */
  private class InternalListener implements View.OnClickListener, Popover.OnDismissListener
  {
    @Override
    public void onClick(View v)
    {
      ActionItem action;
      if(getInteractionEnabled())
      {
        // The tag is the ActionItem set in adjustChildViews, so the listener needs no lookup.
        action = (ActionItem)v.getTag();
        if(action != null)
        {
          onActionSelected(action);
        }
      }
    }

    @Override
    public void onDismiss(Popover popover, EventInfo eventInfo)
    {
      // A dismissal from a popover other than the current one is ignored. Only a non-programmatic
      // dismissal pushes "hidden" back to the model.
      if(popover == mPopover)
      {
        mPopover = null;
        if(eventInfo.isProgrammatic() == false)
        {
          setShowPopoverInModel(false, 1);
        }
      }
    }
  }

  private static class ActionComparator implements Comparator<ActionItem>
  {
    @Override
    public int compare(ActionItem o1, ActionItem o2)
    {
      // Sorts by descending order, so an action with order 5 comes to the left of one with order
      // 0.
      return o2.getOrder() - o1.getOrder();
    }
  }

  public Rectangle getBound()
  {
    return Rectangle.getViewBounds(mOuterView);
  }

  /**
   * Depth-first search that stops at the first element view on each branch. Only the nearest
   * elements are collected, not elements nested inside them.
   */
  private void findElementInViewGroup(ViewGroup viewGroup, ArrayList<LRElement> outList)
  {
    if(viewGroup != null && outList != null)
    {
      for(int i = 0, n = viewGroup.getChildCount(); i < n; ++i)
      {
        View contentView = viewGroup.getChildAt(i);
        if(contentView != null)
        {
          if(contentView instanceof ElementViewInterface)
          {
            outList.add(((ElementViewInterface)contentView).getOwner());
          }
          else if(contentView instanceof ViewGroup)
          {
            findElementInViewGroup((ViewGroup)contentView, outList);
          }
        }
      }
    }
  }

  /**
   * The search starts at the inner view, so the action buttons are never visited; without an inner
   * ViewGroup the list is empty.
   */
  public ArrayList<LRElement> getSubElements()
  {
    ArrayList<LRElement> lrElementList = new ArrayList<LRElement>();
    if(mOuterView != null)
    {
      View innerView = mOuterView.getMainView();
      if(innerView != null && innerView instanceof ViewGroup)
      {
        findElementInViewGroup(((ViewGroup)innerView), lrElementList);
      }
    }
    return lrElementList;
  }

  /**
   * Walks up the parents to the first element view. If none is found, vp is null and the cast
   * yields null, so the result is null.
   */
  public LRElement getContainingElement()
  {
    LRElement containingElement = null;
    if(mOuterView != null)
    {
      ViewParent vp = mOuterView.getParent();
      while(vp != null && (vp instanceof ElementViewInterface) == false)
      {
        vp = vp.getParent();
      }

      ElementViewInterface evi = (ElementViewInterface)vp;
      if(evi != null)
      {
        containingElement = evi.getOwner();
      }
    }
    return containingElement;
  }

  // region Properties

  private ContextMenuDialog mContextMenuDialog;

  /**
   * Tallest action button, computed in adjustChildViews and used by onMeasure as the minimum row
   * height.
   */
  private int mActionButtonsHeight;
  private Popover mPopover;
  /**
   * Stored on each ACTION_DOWN and read back on ACTION_UP by isClick.
   */
  ViewHandlingTouchEvent.TouchSlopMonitor mTouchSlopMonitor;

  private boolean mInteractionEnabled = true;
  private int mZIndex;

  private static final ActionComparator mActionComparator = new ActionComparator();
  /**
   * Static, so every element shares this one action object. showContextMenuButton changes its icon
   * for all elements, and onActionSelected recognises it by identity. Its id is -1.
   */
  private static final ActionItem ACTION_CONTEXT_MENU = new ActionItem(-1, R.drawable.context_menu, 0);
  /**
   * Bit indices into mFlags, kept at the top of the int.
   */
  private final int BIT_DETACHED = 31;
  private final int BIT_POSTVISUALISE = 30;
  private final int BIT_IGNORETABSTOP = 29;
  private ElementOuterView mOuterView;
  private final Border mBorder = new Border();
  private final Padding mPadding = new Padding();
  // Remember border offset as it is used in few places
  private final Point mScrollOrigin = new Point(0, 0);
  /**
   * Starts at 0, so every flag is off by default. An element therefore starts attached and with
   * tab stop enabled.
   */
  private int mFlags;
  /**
   * The amount by which the border pushed padding past mPadding, set in visualisePadding. mPadding
   * itself never includes it.
   */
  private final Padding mExtraPaddingForBorder = new Padding();
  private final InternalListener mInternalListener = new InternalListener();
  /**
   * Holds the bitmaps loaded for the context menu icon; finalize releases them all.
   */
  private final ReferenceCountedObjectTracker<Bitmap> mImageTracker = new MultipleReferenceCountedObjectTracker<Bitmap>();

  // endregion

  // region Constructors

  public LRElement()
  {
    // The outer view is created here, so mOuterView is non-null for every method after
    // construction.
    mOuterView = new ElementOuterView(getContext());
  }

  // endregion

  public View getOuterView()
  {
    return mOuterView;
  }

  public boolean isDetached()
  {
    return isFlagOn(BIT_DETACHED);
  }

  protected void setInnerView(View contentView)
  {
    mOuterView.setMainView(contentView);
  }

  protected void setInnerViewAndActions(View contentView, ActionItem... actions)
  {
    // The varargs become a list so they share the Iterable path with setActions.
    mOuterView.setMainViewAndActions(contentView, Arrays.asList(actions));
  }

  public View getInnerView()
  {
    return mOuterView.getMainView();
  }

  protected void setActions(Iterable<ActionItem> actions)
  {
    mOuterView.setActions(actions);
  }

  protected void setActions(ActionItem... actions)
  {
    setActions(Arrays.asList(actions));
  }

  protected void addAction(ActionItem action)
  {
    mOuterView.addAction(action);
  }

  protected void removeAction(int actionID)
  {
    mOuterView.removeAction(actionID);
  }

  protected void onActionSelected(ActionItem action)
  {
    // Identity check against the shared context menu action; subclasses override this method to
    // handle their own actions.
    if(action == ACTION_CONTEXT_MENU)
    {
      showContextMenu();
    }
  }

  protected void pushViewController(ViewController viewController)
  {
    getMainActivity().pushViewController(viewController);
  }

  protected boolean isFlagOn(int index)
  {
    return BitUtil.isOn(mFlags, index);
  }

  protected void setFlag(boolean on, int index)
  {
    mFlags = BitUtil.set(on, mFlags, index);
  }

  protected void setFlags(boolean on, int... indices)
  {
    // Sets or clears several bit indices in one call.
    mFlags = BitUtil.setMultiple(on, mFlags, indices);
  }

  protected int getZIndex()
  {
    return mZIndex;
  }

  private void visualiseZIndex()
  {
    // The container decides how z-index applies to its children; with no container nothing
    // happens.
    LRElement containingElement = getContainingElement();
    if(containingElement != null)
    {
      containingElement.reflectZIndexOfChild(this);
    }
  }

  protected void reflectZIndexOfChild(LRElement child)
  {
    // Do nothing by default. Implementation of containers that support ZIndex should override.
  }

  private native boolean _shouldHandleOnTouch(long peer);

  private native boolean _executeOnTouch(long peer);

  private native boolean _shouldHandleOnClick(long peer);

  private native boolean _executeOnClick(long peer);

  private native LRElement _getPopoverContent(long peer);

  private native void _setShowPopover(long peer, boolean show, int flags);

  private native boolean _isReadyForUserInteraction(long peer);

  private native ByteBuffer _getPopoverPreferredContentSize(long peer);

  private native long[] _getFeatures(long peer);

  private native String _getCacheRootFolder(long peer);

  private native String _getResourceFolder(long peer);

  private native String _getContextMenuIconResource(long peer);

  private native long _getResolvedContextMenu(long peer);

  private native void _executeMenuItem(long peer, long itemPeer);

  private native int _effectiveBackgroundColor(long peer);

  private native ByteBuffer _effectivePadding(long peer);

  private native boolean _getVisible(long peer);

  private native boolean _getDisabled(long peer);

  public Activity getMainActivity()
  {
    return LRApplication.getMainActivity();
  }

  public Context getContext()
  {
    // By default, return the main activity.
    // Sub-class that have other contexts should override.
    return getMainActivity();
  }

  private long getResolvedContextMenu()
  {
    long menu;
    menu = _getResolvedContextMenu(peer());
    return menu;
  }

  private void visualisePadding()
  {
    // mPadding receives the model's padding without the border extra, because any border change is
    // made on a copy.
    effectivePadding(mPadding);
    Padding newPadding = mPadding;
    int borderThickness = mBorder.getThickness();
    // Example: padding 2, 8, 2, 2 with a 4 px border becomes 4, 8, 4, 4, giving extra padding 2,
    // 0, 2, 2 and a scroll origin of (2, 0).
    if(borderThickness > 0)
    {
      newPadding = newPadding.copy();
      // Apply any extra padding required to accommodate minimum border
      // thickness
      newPadding.ensureAllSidesHasMinValue(borderThickness);
      // Remember the extra padding added for the border
      int left = newPadding.getLeft() - mPadding.getLeft();
      int top = newPadding.getTop() - mPadding.getTop();
      int right = newPadding.getRight() - mPadding.getRight();
      int bottom = newPadding.getBottom() - mPadding.getBottom();
      mExtraPaddingForBorder.setTo(left, top, right, bottom);
    }
    else
    {
      mExtraPaddingForBorder.setTo(0, 0, 0, 0);
    }
    // Apply the final padding
    newPadding.applyPaddingToView(mOuterView);
    // Offset the scroll origin by the extra padding
    setScrollOrigin(mExtraPaddingForBorder.getLeft(), mExtraPaddingForBorder.getTop());
  }

  /**
   * Scrolls by the difference from the remembered origin, so repeated calls do not add up. Moving
   * from (2, 0) to (4, 4) scrolls by (2, 4), and calling again with (4, 4) scrolls by (0, 0).
   */
  private void setScrollOrigin(int x, int y)
  {
    int xOffset;
    int yOffset;

    xOffset = -mScrollOrigin.getX() + x;
    yOffset = -mScrollOrigin.getY() + y;
    mOuterView.scrollBy(xOffset, yOffset);
    // Update the remembered offset
    mScrollOrigin.setX(x);
    mScrollOrigin.setY(y);
  }

  private void visualiseVisible()
  {
    boolean visible;
    // Read directly from the model on each visualise pass, then routed through the overridable
    // setter.
    visible = _getVisible(peer());
    setPropertyVisible(visible);
  }

  private void visualiseDisabled()
  {
    boolean disabled;
    disabled = _getDisabled(peer());
    setPropertyDisabled(disabled);
  }

  /**
   * Enabling loads the native icon resource at the screen density. If there is no name or bitmap,
   * the previous icon is kept, and the shared action is then added. Disabling removes the action
   * by its id of -1.
   */
  protected void showContextMenuButton(boolean enable)
  {
    String contextMenuIcon;
    Bitmap contextMenu;

    if(enable)
    {
      contextMenuIcon = _getContextMenuIconResource(peer());
      if(contextMenuIcon != null)
      {
        contextMenu = Sys.getResourceManager().getBitmapForDensity(contextMenuIcon, Application.getDensityDPI(), //
                                                                   mImageTracker);
        if(contextMenu != null)
        {
          ACTION_CONTEXT_MENU.setIcon(contextMenu);
        }
      }
      addAction(ACTION_CONTEXT_MENU);
    }
    else
    {
      removeAction(ACTION_CONTEXT_MENU.getID());
    }
  }

  private void showContextMenu()
  {
    long hMenu;
    hMenu = getResolvedContextMenu();
    // A zero handle means there is no menu, and nothing is shown.
    if(hMenu != 0)
    {
      // The dialog is created once and reused, so later calls only swap the menu handle. A zero
      // choice on dismissal means nothing was picked.
      if(mContextMenuDialog == null)
      {
        ContextMenuDialog.OnDismissListener dismissListener = new ContextMenuDialog.OnDismissListener()
        {
          @Override
          public void onDismiss(ContextMenuDialog dialog, long hChoice)
          {
            if(hChoice != 0)
            {
              executeContextMenuItem(hChoice);
            }
          }
        };
        mContextMenuDialog = new ContextMenuDialog();
        mContextMenuDialog.setOnDismissListener(dismissListener);
      }
      mContextMenuDialog.setMenu(hMenu);
      mContextMenuDialog.show(getContext());
    }
  }

  private void executeContextMenuItem(long hChoice)
  {
    if(hChoice != 0)
    {
      _executeMenuItem(peer(), hChoice);
    }
  }

  protected float getPhysicalFontSizeFromLogical(float logicalFontSize)
  {
    // Converts a logical size in points to physical pixels through Pixels.fromPoint.
    return Pixels.fromPoint(logicalFontSize);
  }

  protected void configureTextViewWordWrap(TextView textView, boolean wordWrap)
  {
    // Show a single line when word wrapping is off
    final TransformationMethod transformationMethod;
    // A null transformation removes the single-line transformation and lets the text wrap again.
    transformationMethod = wordWrap ? null : SingleLineTransformationMethod.getInstance();
    textView.setTransformationMethod(transformationMethod);
  }

  /**
   * Adds mExtraPaddingForBorder, the part visualisePadding added beyond mPadding, so subclass
   * measurements include the border.
   */
  protected void applyExtraPaddingToSize(Size size)
  {
    // Apply any extra padding when considering the measured size.
    size.applyPadding(mExtraPaddingForBorder);
  }

  protected String getCacheRootFolder()
  {
    return _getCacheRootFolder(peer());
  }

  protected String getResourceFolder()
  {
    return _getResourceFolder(peer());
  }

  protected boolean getPropertyTabStop()
  {
    // The flag stores the inverse, so a cleared bit means this element is a tab stop.
    return !isFlagOn(BIT_IGNORETABSTOP);
  }

  protected void visualiseBackgroundColor()
  {
    View view = mOuterView;
    int backgroundColor = effectiveBackgroundColor();
    if(ColorUtil.isUndefined(backgroundColor))
    {
      // Undefined becomes 0, which is fully transparent as an ARGB colour.
      backgroundColor = 0;
    }
    boolean borderless = mBorder.getThickness() == 0;
    if(borderless)
    {
      view.setBackgroundColor(backgroundColor);
    }
    else
    {
      // Two stops of the same colour give a solid fill; the drawable exists only so a stroke can
      // be drawn around it.
      GradientDrawable shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
        backgroundColor, backgroundColor});
      int borderColor = mBorder.getColor();
      if(ColorUtil.isUndefined(borderColor))
      {
        // Use color from Resources
        borderColor = RC.C_A(R.attr.formElementBorderColor);
      }
      shapeDrawable.setStroke(mBorder.getThickness(), borderColor);
      view.setBackgroundDrawable(shapeDrawable);
    }
  }

  protected boolean shouldHandleOnClick()
  {
    return _shouldHandleOnClick(peer());
  }

  protected boolean raiseOnClick()
  {
    return _executeOnClick(peer());
  }

  protected boolean shouldHandleOnTouch()
  {
    return _shouldHandleOnTouch(peer());
  }

  protected boolean raiseOnTouch()
  {
    return _executeOnTouch(peer());
  }

  protected LRElement getPopoverContent()
  {
    return _getPopoverContent(peer());
  }

  protected boolean isReadyForUserInteraction()
  {
    boolean result = false;
    // Returns false without any native call when there is no peer or the element is detached.
    if(peer() != 0 && isDetached() == false)
    {
      result = _isReadyForUserInteraction(peer());
    }
    return result;
  }

  protected long[] getNVFeatures()
  {
    return _getFeatures(peer());
  }

  protected void setShowPopoverInModel(boolean value, int eventFlags)
  {
    // Bit 1 is always set: flags 0 become 1, and flags 2 become 3.
    _setShowPopover(peer(), value, eventFlags | 1);
  }

  /**
   * Does nothing while a popover is showing or when the model supplies no content. The size comes
   * from the model in dp. A zero dimension becomes WRAP_CONTENT, so the content sets that side
   * itself.
   */
  protected void presentPopover()
  {
    if(mPopover == null)
    {
      LRElement popoverContent = getPopoverContent();
      if(popoverContent != null)
      {
        View popoverContentView = popoverContent.getOuterView();
        Popover popover = new Popover();
        ByteBuffer byteBuffer = _getPopoverPreferredContentSize(peer());
        Size preferredSize = Size.fromByteBuffer(byteBuffer);
        preferredSize.setWidth((int)Application.convertDpToPixel(preferredSize.getWidth()));
        preferredSize.setHeight((int)Application.convertDpToPixel(preferredSize.getHeight()));
        if(preferredSize.getWidth() == 0)
        {
          preferredSize.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if(preferredSize.getHeight() == 0)
        {
          preferredSize.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The listener is attached before show, so any dismissal from then on reaches
        // InternalListener.onDismiss.
        popover.setOnDismissListener(mInternalListener);
        popover.setContentSize(preferredSize);
        popover.show(popoverContentView);
        mPopover = popover;
      }
    }
  }

  protected void dismissPopover()
  {
    if(mPopover != null)
    {
      // Unlike NI_hidePopover, this keeps the listener and leaves mPopover for
      // InternalListener.onDismiss to clear.
      mPopover.dismiss();
    }
  }

  /**
   * Remembers the alpha most recently requested. While disabled it draws at half that value, so
   * 255 shows as 127; enabling restores the stored value.
   */
  private static class ContextMenuButton extends ImageButton
  {
    private int mAlpha;

    public ContextMenuButton(Context context)
    {
      super(context);
      mAlpha = 0xFF;
      // A newly built view is enabled, so this full alpha is applied at once.
      setAlpha(mAlpha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      ViewHandlingTouchEvent.TouchEventInfo handlingInfo;

      handlingInfo = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
      // Only when ImageButton's own handling accepts the event is it marked consumed and passed up
      // to the parent.
      if(super.onTouchEvent(event))
      {
        // handled by context menu button
        handlingInfo.setConsumed();
        handlingInfo.passToParent(this);
      }
      return handlingInfo.isConsumed();
    }

    @Override
    public void setAlpha(int alpha)
    {
      // While disabled, the value is only stored, so the halved alpha stays on screen until
      // setEnabled(true).
      if(isEnabled())
      {
        super.setAlpha(alpha);
      }
      mAlpha = alpha;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
      super.setEnabled(enabled);
      if(enabled)
      {
        super.setAlpha(mAlpha);
      }
      else if(mAlpha > 0)
      {
        // A zero alpha stays as it is instead of being halved.
        super.setAlpha(mAlpha / 2);
      }
    }
  }

  /**
   * A touch counts as a click only if it ends with ACTION_UP inside the touch slop and the point
   * lies within the inner view. The event point, in the source view's coordinates, is mapped
   * through UIUtil.getLocationInSuperview and tested against the inner view's size placed at the
   * origin. A missing info, monitor or inner view gives false.
   */
  protected boolean isClick(ViewHandlingTouchEvent.TouchEventInfo info, ViewHandlingTouchEvent.TouchSlopMonitor monitor)
  {
    View innerView;
    Rectangle innerViewBounds;
    MotionEvent motionEvent;
    Point locInInnerView;
    Point locInOuterView;
    boolean isClick;

    isClick = false;
    if(info != null && monitor != null)
    {
      if(info.isActionUp() && monitor.isInTouchSlop(info))
      {
        // A click only counts if the touch ends inside the inner view.
        innerView = getInnerView();
        if(innerView != null)
        {
          motionEvent = info.getEvent();
          locInInnerView = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
          locInOuterView = UIUtil.getLocationInSuperview(innerView, info.getSource(), locInInnerView);
          innerViewBounds = Rectangle.fromViewBounds(innerView);
          innerViewBounds.moveTo(0, 0);
          isClick = innerViewBounds.containsPoint(locInOuterView);
        }
      }
    }
    return isClick;
  }

  /**
   * Decides per action whether to raise onTouch (on DOWN) or onClick (on UP), sets the pressed
   * state, and marks the event handled before passing it to the parent. The inner view must exist,
   * because it is dereferenced for every action. Actions other than DOWN, UP and CANCEL only pass
   * through.
   */
  protected void handleTouchEvent(ViewHandlingTouchEvent.TouchEventInfo info, boolean passToParent)
  {
    boolean handled;
    boolean callOnClick;
    boolean callOnTouch;
    int childHandledCountPrev;
    boolean childHandledCountIncreased;
    View innerView;

    innerView = getInnerView();
    handled = info.isHandled();
    callOnClick = false;
    callOnTouch = false;
    switch(info.getAction())
    {
      case MotionEvent.ACTION_UP:
        if(handled == false && isClick(info, mTouchSlopMonitor))
        {
          callOnClick = shouldHandleOnClick();
        }
        innerView.setPressed(false);
        break;
      case MotionEvent.ACTION_DOWN:
        if(handled == false)
        {
          callOnTouch = shouldHandleOnTouch();
          if(callOnTouch == false)
          {
            innerView.setPressed(true);
          }
        }
        // Replaced on every DOWN, even one already handled, so the next UP is compared with this
        // gesture's start.
        mTouchSlopMonitor = info.getTouchSlopMonitorIfActionDown();
        break;
      case MotionEvent.ACTION_CANCEL:
        innerView.setPressed(false);
    }
    if(callOnClick || callOnTouch)
    {
      // Marking the event handled before it goes up tells ancestors that this element claimed it.
      info.setHandled();
    }
    childHandledCountPrev = info.getHandledCount();
    info.setConsumed();
    if(passToParent)
    {
      info.passToParent(mOuterView);
    }
    // Comparing the handled count from before and after the parent pass shows whether an ancestor
    // claimed the event in the meantime.
    childHandledCountIncreased = info.getHandledCount() > childHandledCountPrev;
    // Raise the event only if no other handler took it meanwhile
    if((callOnClick || callOnTouch) && childHandledCountIncreased == false)
    {
      switch(info.getAction())
      {
        case MotionEvent.ACTION_DOWN:
          callOnTouch = raiseOnTouch();
          break;
        case MotionEvent.ACTION_UP:
          // The click sound plays before the native onClick runs.
          innerView.playSoundEffect(SoundEffectConstants.CLICK);
          callOnClick = raiseOnClick();
      }
    }
  }

  /**
   * Hook for subclass cleanup; finalize calls it after the popover and dialog are dismissed.
   */
  protected void dispose()
  {
    
  }

  protected void NI_updatePropertyBorder(ByteBuffer code)
  {
    // The new border is only stored; padding and background pick it up on the next NI_visualise.
    mBorder.readFromByteBuffer(code);
  }

  protected void NI_updatePropertyContextMenu(boolean enable)
  {
    showContextMenuButton(enable);
  }

  protected void NI_updatePropertyDisabled(boolean value)
  {
    setPropertyDisabled(value);
  }

  protected void NI_updatePropertyUserInteractionEnabled(boolean interactionEnabled)
  {
    setInteractionEnabled(interactionEnabled);
  }

  protected void NI_updatePropertyVisible(boolean value)
  {
    setPropertyVisible(value);
  }

  protected final void NI_updatePropertyZIndex(int value)
  {
    // Stored only; visualiseZIndex passes it to the containing element on the next visualise.
    mZIndex = value;
  }

  protected final void NI_updatePropertyVerticalAlignment(int value)
  {
    // The int is mapped to an enum value, with TOP as the fallback.
    VerticalAlignment vAlign = IntEnumUtil.toEnumValue(value, VerticalAlignment.values(), VerticalAlignment.TOP);
    setPropertyVerticalAlignment(vAlign);
  }

  protected final void NI_updatePropertyHorizontalAlignment(int value)
  {
    HorizontalAlignment hAlign = IntEnumUtil.toEnumValue(value, HorizontalAlignment.values(),
                                                         HorizontalAlignment.LEFT);
    setPropertyHorizontalAlignment(hAlign);
  }

  protected void NI_invalidateLayoutIncludingChildren(boolean recursively)
  {
    // Only the outer view's layout is requested.
    mOuterView.requestLayout();
  }

  protected void NI_updatePropertyTabStop(boolean requestTabStop)
  {
    // Tab stop is kept as an internal flag
    setFlag(!requestTabStop, BIT_IGNORETABSTOP);
  }

  @Override
  protected void finalize()
  {
    // Tears down in this order: popover, context menu dialog, subclass dispose, then tracked
    // bitmaps. The detached bit comes last, after which isReadyForUserInteraction returns false.
    dismissPopover();
    if(mContextMenuDialog != null)
    {
      // Ensure that the ContextMenuDialog is dismissed
      mContextMenuDialog.dismiss();
    }
    dispose();
    mImageTracker.releaseAllObjects();
    setFlag(true, BIT_DETACHED);
  }


}
