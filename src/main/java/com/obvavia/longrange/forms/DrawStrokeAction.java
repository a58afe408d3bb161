/*
 * Replays a recorded stroke as connected line segments, or as a single dot for one point, scaling
 * the recorded coordinates by how much the owner view has been resized since recording.
 */
package com.obvavia.longrange.forms;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

	class DrawStrokeAction implements DrawingAction
	{
		private ArrayList<Point> mPoints = null;
		private Paint mPaint;
		private View mOwnerView;
		private Point mInitialOwnerViewSize;

		DrawStrokeAction(ArrayList<Point> points, View ownerView)
		{
			mPoints = points;
			if (ownerView != null)
			{
				// The size at recording time is the base for the scale factors in executeAction.
				mInitialOwnerViewSize = new Point(ownerView.getWidth(), ownerView.getHeight());
				mOwnerView = ownerView;
			}
		}

		public void setPaint(Paint paint)
		{
			// Copies the paint so later changes to the caller's Paint do not alter this stroke.
			mPaint = new Paint(paint);
		}

		@Override
		public void executeAction(Canvas canvas){
			if (canvas == null)
				return;
			if (mPoints != null)
			{
				int size = mPoints.size();
				// Both factors stay 1 without an owner view or with a zero recorded size. For
				// example, if the stroke was recorded at 400x300 and the view is now 800x600,
				// point (10, 20) is drawn at (20, 40).
				float wFactor = 1, hFactor = 1;
				// scale the points to the owner view's current size
				if (mOwnerView != null && mInitialOwnerViewSize.x > 0 && mInitialOwnerViewSize.y > 0)
				{
					float currentWidth = mOwnerView.getWidth();
					float currentHeight = mOwnerView.getHeight();
					wFactor = currentWidth / (float)mInitialOwnerViewSize.x;
					hFactor = currentHeight / (float)mInitialOwnerViewSize.y;
				}
				if (size > 1)
				{
					float prevX = mPoints.get(0).x * wFactor;
					float prevY = mPoints.get(0).y * hFactor;
					for (int i = 1; i < mPoints.size(); ++i)
					{
						float x = mPoints.get(i).x * wFactor;
						float y = mPoints.get(i).y * hFactor;
						canvas.drawLine(prevX, prevY, x, y, mPaint);
						prevX = x;
						prevY = y;
					}
				}
				else if (size == 1)
				{
					canvas.drawPoint(mPoints.get(0).x * wFactor, mPoints.get(0).y * hFactor, mPaint);
				}
			}
		}

		@Override
		public void discardAction()
		{
		}

	}
