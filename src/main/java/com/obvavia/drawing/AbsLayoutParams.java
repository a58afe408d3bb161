/*
 * Layout params that add an absolute left/top position (x, y) to the inherited width and height,
 * so a parent can place each child at fixed coordinates. Static factories build new instances from
 * a Size, a Rectangle or raw bounds. The setViewLayoutParams helpers replace a view's params with
 * such a new instance rather than editing the existing ones. layoutView then places a child at x,y
 * with that width and height.
 */
package com.obvavia.drawing;

import android.view.View;
import android.view.ViewGroup;

public class AbsLayoutParams extends ViewGroup.LayoutParams {

    /**
     * Used by layoutView as the child's left edge in parent coordinates.
     */
    public int x = 0; // absolute x
    public int y = 0; // absolute y

    public AbsLayoutParams() {
        // A new instance starts at size 0x0 at the origin until a factory or caller fills it in.
        super(0, 0);
    }

    public static AbsLayoutParams fromSize(Size size) {
        AbsLayoutParams params = new AbsLayoutParams();
        params.width = size.getWidth();
        params.height = size.getHeight();
        return params;
    }

    public static AbsLayoutParams fromRectangle(Rectangle rect) {
        AbsLayoutParams params = new AbsLayoutParams();
        params.x = rect.getLeft();
        params.y = rect.getTop();
        params.width = rect.getWidth();
        params.height = rect.getHeight();
        return params;
    }

    public static AbsLayoutParams fromBounds(int left, int top, int width, int height)
    {
        AbsLayoutParams params = new AbsLayoutParams();
        params.x = left;
        params.y = top;
        params.width = width;
        params.height = height;
        return params;
    }

    public static AbsLayoutParams fromSize(Size size, ViewGroup.LayoutParams params) {
        AbsLayoutParams absParams = new AbsLayoutParams();
        absParams.width = size.getWidth();
        absParams.height = size.getHeight();
        return absParams;
    }

    public static AbsLayoutParams fromRectangle(Rectangle rect, ViewGroup.LayoutParams params) {
        AbsLayoutParams absParams = new AbsLayoutParams();
        absParams.x = rect.getLeft();
        absParams.y = rect.getTop();
        absParams.width = rect.getWidth();
        absParams.height = rect.getHeight();
        return absParams;
    }

    // if doesn't contain, creates new one. doesn't supposed to be call in layout
    public static AbsLayoutParams getViewLayoutParams(View view, boolean doesn_t_create_new_one_if_not_exist) {
        // The flag is not consulted. A view whose params are of another type always gets a fresh
        // 0x0 instance at the origin, which drops its previous width and height.
        AbsLayoutParams params;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(!(layoutParams instanceof AbsLayoutParams)) {
            params = new AbsLayoutParams();
            view.setLayoutParams(params);
        } else {
            params = (AbsLayoutParams)layoutParams;
        }
        return params;
    }

    /**
     * Takes right and bottom, not width and height. For example, left 10 and right 50 give width
     * 40.
     */
    public static AbsLayoutParams fromBounds(int left, int top, int right, int bottom, ViewGroup.LayoutParams params) {
        AbsLayoutParams absParams = new AbsLayoutParams();
        absParams.x = left;
        absParams.y = top;
        absParams.width = right - left;
        absParams.height = bottom - top;
        return absParams;
    }

    public static void setViewLayoutParamsUsingMeasuredSize(View view, Point p) {
           // Relies on the view having been measured. For example, p=(5,7) with a measured size of
           // 100x40 gives bounds 5,7,105,47, which becomes width 100 and height 40.
           view.setLayoutParams(fromBounds(p.getX(), p.getY(), p.getX() + view.getMeasuredWidth(), p.getY() + view.getMeasuredHeight(), view.getLayoutParams()));
    }

    public static void setViewLayoutParams(View view, Rectangle rect) {
           view.setLayoutParams(fromRectangle(rect, view.getLayoutParams()));
    }

    public static void setViewLayoutParams(View view, Size size) {
           view.setLayoutParams(fromSize(size, view.getLayoutParams()));
    }

    public static void setViewLayoutParamsToRect(View view, int left, int top, int width, int height) {
        // Width and height are turned into right and bottom and then back again. For example, left
        // 10, top 20, width 30 and height 40 give bounds 10,20,40,60, which become 30x40 at
        // (10,20).
        AbsLayoutParams lp = fromBounds(left, top, left + width, top + height, view.getLayoutParams());
        view.setLayoutParams(lp);
    }

    public void layoutView(View childView) {
           // View.layout takes left, top, right and bottom, so right and bottom are rebuilt from
           // the stored size.
           childView.layout(x, y, x + width, y + height);
    }

    public static void layoutViewWithCurrentParams(View childView) {
        ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
        // A child with any other params type is not laid out here.
        if(layoutParams instanceof AbsLayoutParams) {
             ((AbsLayoutParams)layoutParams).layoutView(childView);
        }
    }


}
