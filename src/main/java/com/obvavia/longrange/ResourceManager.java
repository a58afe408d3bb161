/*
 * Loads image files from a native-supplied resource folder and hands them out as Image objects
 * from reference-counted containers keyed by path. The default container decodes images unchanged.
 * Containers chosen by a color attribute or a screen density get a Factory that recolors or scales
 * the decoded bitmap. Every getBitmap and getDrawable variant goes through a container's get with
 * the caller's tracker. It returns null when the file name is empty or the file cannot be decoded.
 */
package com.obvavia.longrange;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.obvavia.ReferenceCountedObject;
import com.obvavia.ReferenceCountedObjectContainer;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.StringUtil;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Image;
import com.obvavia.io.PathUtil;

public class ResourceManager
{
	/**
	 * Decodes with neither recoloring nor scaling; isCacheEmpty reports only on this container.
	 */
	private final ReferenceCountedObjectContainer<String, Bitmap> mDefaultMap = new ReferenceCountedObjectContainer<String, Bitmap>(new Factory(null, null));
	/**
	 * Read with an int key by both getContainer methods, whether that key is a color attribute id
	 * or a density; nothing in this class puts into it.
	 */
	private final SparseArray<ReferenceCountedObjectContainer<String, Bitmap>> mMap;

	public String getResourceFolder()
	{
		return _getResourceFolder();
	}

	public ResourceManager()
	{
		mMap = new SparseArray<ReferenceCountedObjectContainer<String, Bitmap>>();
	}

	private ReferenceCountedObjectContainer<String, Bitmap> getContainerForAttr(int attrId)
	{
		ReferenceCountedObjectContainer<String, Bitmap> container = mMap.get(attrId);
		// When no container is stored, a new one with a recoloring Factory is built and returned
		// without being stored.
		if (container == null)
			container = new ReferenceCountedObjectContainer<String, Bitmap>(new Factory(attrId, null));
		return container;
	}

	private ReferenceCountedObjectContainer<String, Bitmap> getContainerForDensity(int density)
	{
		ReferenceCountedObjectContainer<String, Bitmap> container = mMap.get(density);
		if (container == null)
			container = new ReferenceCountedObjectContainer<String, Bitmap>(new Factory(null, density));
		return container;
	}

	public Image getCountedObject(String path, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		// The cast assumes the container hands back the Image objects that Factory creates.
		return (Image)mDefaultMap.get(path, owner);
	}

	public Image getCountedObject(String path, int colorAttribute, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		ReferenceCountedObjectContainer<String, Bitmap> container = getContainerForAttr(colorAttribute);
		return (Image)container.get(path, owner);
	}

	public Bitmap getBitmap(String path, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		Image drawableObject = getCountedObject(path, owner);
		if (drawableObject != null)
			return drawableObject.getBitmap();
		return null;
	}

	public Bitmap getBitmapForDensity(String path, int density, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		ReferenceCountedObjectContainer<String, Bitmap> container = getContainerForDensity(density);
		Image drawableObject = (Image)container.get(path, owner);
		if (drawableObject != null)
			return drawableObject.getBitmap();
		return null;
	}

	public Bitmap getBitmap(String path, int colorAttribute, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		Image drawableObject = getCountedObject(path, colorAttribute, owner);
		if (drawableObject != null)
			return drawableObject.getBitmap();
		return null;
	}

	public Drawable getDrawable(String path, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		Image drawableObject = getCountedObject(path, owner);
		if (drawableObject != null)
			return drawableObject.getDrawable();
		return null;
	}

	public Drawable getDrawableForDensity(String path, int density, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		ReferenceCountedObjectContainer<String, Bitmap> container = getContainerForDensity(density);
		Image drawableObject = (Image)container.get(path, owner);
		if (drawableObject != null)
			return drawableObject.getDrawable();
		return null;
	}

	public Drawable getDrawable(String path, int colorAttribute, ReferenceCountedObjectTracker<Bitmap> owner)
	{
		Image drawableObject = getCountedObject(path, colorAttribute, owner);
		if (drawableObject != null)
			return drawableObject.getDrawable();
		return null;
	}

	public boolean isCacheEmpty()
	{
		return mDefaultMap.isEmpty();
	}
	
	private native String _getResourceFolder();

	/**
	 * Builds the Bitmap for a path key: a non-null color attribute makes it monochrome in that
	 * attribute's color, and a non-null density rescales it, with recoloring done first.
	 */
	private class Factory implements ReferenceCountedObjectContainer.Factory<Bitmap>
	{
		final private Integer mColorAttribute;
		final private Integer mDensity;

		public Factory(Integer colorAttribute, Integer density)
		{
			mColorAttribute = colorAttribute;
			mDensity = density;
		}

		@Override
		public ReferenceCountedObject<Bitmap> createReferenceCountedObject(Object input)
		{
			String inFile = (String)input;
			Bitmap imageBitmap = null;
			// Names that isNullOrEmpty rejects with the true flag skip decoding and yield null.
			if (!StringUtil.isNullOrEmpty(inFile, true))
			{
				String fullPath = PathUtil.combinePath(getResourceFolder(), inFile);
				Bitmap outBitmap = BitmapFactory.decodeFile(fullPath);
				if (outBitmap != null)
				{
					if (mColorAttribute != null)
					{
						Bitmap newBitmap = BitmapUtil.monochromeUsingColorFromAttr(outBitmap, mColorAttribute);
						// The original is recycled once the recolored copy exists, leaving one
						// live bitmap.
						outBitmap.recycle();
						outBitmap = newBitmap;
					}
					if (mDensity != null)
					{
						// 160 is Android's baseline density, so density 320 gives scale 2 and a 50
						// by 40 image becomes 100 by 80, while density 120 gives 0.75 and 37 by 30
						// after truncation.
						float scaleFactor = ((float)mDensity) / 160.0f;
						int w_orig = outBitmap.getWidth();
						int h_orig = outBitmap.getHeight();
						// Zero-sized bitmaps and a scale of exactly 1, that is density 160, are
						// left as decoded.
						if (w_orig > 0 && h_orig > 0 && scaleFactor != 1)
						{
							int w = (int)(w_orig * scaleFactor);
							int h = (int)(h_orig * scaleFactor);
							Bitmap newBitmap = Bitmap.createScaledBitmap(outBitmap, w, h, false);
							// If scaling returns null, the unscaled bitmap is kept rather than
							// lost.
							if (newBitmap != null)
							{
								outBitmap.recycle();
								outBitmap = newBitmap;
							}
						}
					}
					imageBitmap = outBitmap;
				}
			}
			// Null reaches the callers, which turn it into a null Bitmap or Drawable.
			return imageBitmap != null ? new Image(imageBitmap) : null;
		}
	}
}
