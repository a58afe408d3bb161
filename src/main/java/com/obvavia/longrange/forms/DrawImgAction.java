/*
 * Keeps a bitmap as a temporary PNG file and redraws it, stretched over the whole canvas, each
 * time the action runs; discarding deletes the file.
 */
package com.obvavia.longrange.forms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.obvavia.Log;
import com.obvavia.io.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

	class DrawImgAction implements DrawingAction 
	{
		private File mBitmapFile;
		DrawImgAction(Bitmap bitmap)
		{
			// With a null bitmap no file is made and executeAction draws nothing.
			if(bitmap!=null)
				try
				{
					mBitmapFile = FileUtil.createTempFile();
					FileOutputStream out = new FileOutputStream(mBitmapFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					Log.log("Failed to create image file");
					e.printStackTrace();
				}
		}
		@Override
		public void executeAction(Canvas canvas)
		{
			if(canvas==null)
				return;
			if(mBitmapFile!=null)
			{
				String filePath = mBitmapFile.getAbsolutePath();
				// The file is decoded afresh on each run and recycled right after drawing, so no
				// bitmap is held between runs.
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				if(bitmap!=null)
				{
					canvas.drawBitmap( bitmap,null, new RectF(0f,0f, canvas.getWidth(), canvas.getHeight()), null);
					bitmap.recycle();
				}
			}
		}
		

		@Override
		public void discardAction()
		{
			if(mBitmapFile!=null)
			{
				if(mBitmapFile.exists())
					mBitmapFile.delete();
				// Nulling makes later runs draw nothing and makes repeated discards do nothing.
				mBitmapFile=null;
			}
		}
		
	}
