/*
 * Shows a picture or video in a pushed view controller and lets the user replace it from the
 * camera or the gallery, play a video, or draw annotations over a picture. Callers set the editor
 * up through its setters and then call show, which builds an EditViewController, loads the preview
 * bitmap and pushes the controller once the camera permission is granted (camera and audio for
 * video). The Internal listener receives the results of the camera, the gallery activity and the
 * playback view. Each new file from the camera or gallery passes through adoptMedia, which either
 * overwrites mMediaPath or repoints it, refreshes the preview and sets mIsModified. When the edit
 * view is dismissed, the completion listener is told whether the content changed.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.ObjectUtil;
import com.obvavia.PermissionHelper;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Image;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.CameraViewController;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.LRApplication;
import com.obvavia.longrange.R;
import com.obvavia.longrange.VideoPlaybackViewController;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.Activity;
import com.obvavia.ui.HardwareUtil;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class PictureEditor implements FileEditor
{
	/**
	 * Ids of the action items built in EditViewController; onActionSelected dispatches on these
	 * values, so each must stay distinct.
	 */
	private interface ActionType {
		int ACTION_NEW_PICTURE = 1;
		int ACTION_PICK_GALLERY = 2;
		int ACTION_PLAY_VIDEO = 3;
		int ACTION_RECORD_VIDEO = 4;
		int ACTION_ANNOTATION = 5;
		int ACTION_ANNOTATION_FINISH = 6;
		int ACTION_ANNOTATION_SAVE = 7;
		int ACTION_DONE = 8;
		int ACTION_SHOW_SUBMENU = 9;
	}
	
	/**
	 * Decides how the preview is built (a scaled bitmap or a video thumbnail), which actions
	 * appear and which permission show requests.
	 */
	public static enum MediaType {
		PICTURE,
		VIDEO,
	}

	/**
	 * One listener object receives the camera, playback, gallery-activity and dismiss callbacks,
	 * so every result updates this editor's fields.
	 */
	private final Internal mInternal = new Internal();
	private OnCompletedListener mOnCompletedListener;

	/**
	 * Current media file, or null; adoptMedia either writes new content into it or replaces it
	 * with the new file.
	 */
	private File mMediaPath;
	private MediaType mMediaType = MediaType.PICTURE;
	/**
	 * Caller-supplied preview, used for pictures only when there is no path; it reaches the
	 * controller without the recycle flag, so the controller does not recycle it.
	 */
	private Bitmap mDisplayedImage;
	private boolean mEditable;

	/**
	 * Scaling and format for camera pictures and gallery picks; ACTION_NEW_PICTURE fills it with a
	 * memory-based default when it is null for document-library content.
	 */
	private NewImageInfo mNewImageInfo;
	private boolean mAlwaysCreateNewFileAfterEdit;
	/**
	 * Last camera or playback controller pushed, so dismiss can pop it; dismissing playback clears
	 * it.
	 */
	private ViewController mViewController;
	private EditViewController mEditViewController;
	private boolean mIsModified;
	/**
	 * EXIF data of the last camera shot or gallery pick, exposed through getExif.
	 */
	private ExifInterface mExif;
	private ImageAnnotationEditor mImgAnnotationEditor = null;
	/**
	 * Set only by setContentType for pictures; it turns on annotation-editor creation in show, the
	 * Save action, and disposal of the editor on dismiss.
	 */
	private boolean mIsContentFromDocLib;
	private PermissionHelper mPermissionHelper_Picture = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_CAMERA);
	private PermissionHelper mPermissionHelper_Video = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_CAMERAAUDIO);

	/**
	 * Read when show builds the EditViewController, so it must be set before show to affect the
	 * camera and gallery actions.
	 */
	@Override
	public void setEditable(boolean editable) {
		mEditable = editable;
	}

	/**
	 * If specified true, always create new file whenever the file content changed.
	 * Otherwise, will update the old file by default.
	 */
	public void setAlwaysCreateNewFileAfterEdit(boolean value) {
		// Read by adoptMedia each time a new file arrives.
		mAlwaysCreateNewFileAfterEdit = value;
	}

	@Override
	public void setOnCompletedListener(OnCompletedListener listener) {
		mOnCompletedListener = listener;
	}

	@Override
	public void setFilePath(String filepath) {
		// Passing null clears the path, so show then falls back to mDisplayedImage for pictures.
		mMediaPath = filepath != null ? new File(filepath) : null;
	}

	@Override
	public String getFilePath() {
		return mMediaPath != null ? mMediaPath.getAbsolutePath() : null;
	}

	public void setDisplayedImage(Bitmap displayedImage) {
		mDisplayedImage = displayedImage;
	}

	public void setMediaType(MediaType mediaType) {
		mMediaType = mediaType;
	}

	@Override
	public void setContentType(int contentType)
	{
		// Only the PICTURE content type marks the content as coming from the document library;
		// VIDEO leaves that flag as it was, and any other value throws.
		switch (contentType) {
			case ApplicationFileSystem.ContentType.PICTURE:
				mIsContentFromDocLib = true;
				setMediaType(MediaType.PICTURE);
				break;
			case ApplicationFileSystem.ContentType.VIDEO:
				setMediaType(MediaType.VIDEO);
				break;
			default:
				throw new ContentTypeNotSupportedException(contentType);
		}
	}

	public void setNewImageInfo(NewImageInfo info) {
		mNewImageInfo = info;
	}
	
	public void setImageAnnotationEditor(ImageAnnotationEditor imageAnnotationEditor) {
		mImgAnnotationEditor = imageAnnotationEditor;
	}

	public ExifInterface getExif() {
		return mExif;
	}

	@Override
	@SuppressLint("NewApi")
	public void show(Context parentContext) {
		// Defaults to the camera-and-audio helper; the picture branch switches to the camera-only
		// one.
		PermissionHelper permHelper = mPermissionHelper_Video;
		
		// Document-library pictures get an annotation editor created here when none was supplied;
		// onDismiss disposes of it again.
		if(mIsContentFromDocLib && mMediaType == MediaType.PICTURE && mImgAnnotationEditor == null){
			setImageAnnotationEditor(new ImageAnnotationEditor(parentContext));
		}
		
		// The constructor computes action visibility from mMediaType, mEditable and mMediaPath, so
		// these must be set before show is called.
		mEditViewController = new EditViewController();
		if(mMediaType == MediaType.PICTURE) {
			// For pictures a path wins over a supplied bitmap; for video only a supplied bitmap is
			// shown here, since the path is used for playback.
			if(mMediaPath != null) {
				mEditViewController.updateDisplayedImage(mMediaPath.getAbsolutePath());
			}else if(mDisplayedImage != null) {
				mEditViewController.updateDisplayedImage(mDisplayedImage);
			}
			permHelper = mPermissionHelper_Picture;
		}else if(mMediaType == MediaType.VIDEO) {
			if(mDisplayedImage != null) {
				mEditViewController.updateDisplayedImage(mDisplayedImage);
			}
			permHelper = mPermissionHelper_Video;
		}

		// Dismissing the edit view reaches Internal.onDismiss, which reports completion to the
		// listener.
		mEditViewController.setOnDismissListener(mInternal);

        // With no valid bitmap and no visible action (Done does not count), nothing is pushed and
        // the controller is dropped.
        if(mEditViewController.hasContents()){
			if (permHelper.checkPermission()) {
				Application.getMainActivity().pushViewController(mEditViewController);
			} else {
				// If the permission is refused, the controller is discarded, so a later dismiss
				// call will not try to pop it.
				permHelper.requestPermission(new Runnable() {
					@Override
					public void run() {
						Application.getMainActivity().pushViewController(mEditViewController);
					}
				}, new Runnable() {
					@Override
					public void run() {
						mEditViewController = null;
					}
				});
			}
		}else{
			mEditViewController = null;
		}
	}

	@Override
	public void dismiss() {
		// Pops both the edit view and any camera or playback view still pushed.
		if(mEditViewController != null) {
			mEditViewController.popViewController();
		}

		if(mViewController != null) {
			mViewController.popViewController();
		}
	}

    /**
     * Returns path string of the file with annotation in it, in the given format.
     * Returns the original file path if there is no annotation.
     */
    public String getImageWithAnnotation(Bitmap.CompressFormat imageFormat){

		// Stays null for video or when there is no path.
		String imagePath = null;
		if(mMediaPath != null
				&& mMediaType == MediaType.PICTURE) {
			// Without annotations the original path is returned; otherwise the annotation editor
			// writes a merged file and its path is returned.
			if(mImgAnnotationEditor == null || mImgAnnotationEditor.isEmpty()) {
		   		imagePath = mMediaPath.getAbsolutePath();
			} else {
				imagePath = mImgAnnotationEditor.mergeAnnotationOnImage(mMediaPath.getAbsolutePath(), imageFormat);
			}
		}

		return imagePath;
    }

	/**
	 * Same as getImageWithAnnotation, except it returns Bitmap object
	 */
	public Bitmap getImageWithAnnotation() {
		// Null for video, without a path, or when decoding fails; the merge runs only on a decoded
		// bitmap with a non-empty annotation.
		Bitmap bmp = null;
		if(mMediaPath != null && mMediaType == MediaType.PICTURE) {
			bmp = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(mMediaPath.getAbsolutePath(), -1, -1);
			if(null != bmp && mImgAnnotationEditor != null && !mImgAnnotationEditor.isEmpty()){
				bmp = mImgAnnotationEditor.mergeAnnotationOnImage(bmp);
			}
		}
		return bmp;
	}

	private class Internal implements ViewController.OnDismissListener, CameraViewController.OnFinishedListener,
                    VideoPlaybackViewController.OnCompletionListener, Activity.OnActivityCompletedListener
	{
		@Override
		public void onFinished(CameraViewController viewController, boolean success, File outputFile, ExifInterface exif) {
			// The file is adopted before mExif is stored, and the camera view is popped whether or
			// not the capture succeeded.
			if(success) {
				adoptMedia(outputFile);
				mExif = exif;
			}
			// Popping also calls onDismiss, but a camera controller matches neither branch there,
			// so the completion listener is not called.
			viewController.popViewController();
		}

		@Override
		public void onDismiss(ViewController viewController, EventInfo ev) {
			// Dismissing a playback view always reports the editor as not modified. Dismissing the
			// edit view reports whether adoptMedia ran.
			if(viewController instanceof VideoPlaybackViewController) {
				// Clearing the reference stops dismiss from popping a controller that is already
				// gone.
				mViewController = null;
				if(mOnCompletedListener != null) {
					mOnCompletedListener.onCompleted(PictureEditor.this, false);
				}
			}else if(viewController instanceof EditViewController) {
				if(mOnCompletedListener != null) {
					mOnCompletedListener.onCompleted(PictureEditor.this, mIsModified);
				}
				
				// The listener is notified first, so a call to getImageWithAnnotation inside
				// onCompleted still sees the annotations; only after that are they disposed.
				if(mIsContentFromDocLib && mImgAnnotationEditor != null) {
					mImgAnnotationEditor.dispose();
					mImgAnnotationEditor = null;
				}
			}			
		}

		@Override
		public void onCompletion(VideoPlaybackViewController viewController, boolean error) {
			// Popping at playback end leads to onDismiss, which reports the editor as not
			// modified.
			viewController.popViewController();
		}

		@Override
		public void onActivityCompleted(int requestCode, int resultCode, Intent data) {

			// -1 is Activity.RESULT_OK; a cancelled pick changes nothing.
			if(-1 == resultCode) {
				/*
			     * User successfully selected a file, prepare data.
			     */
				InputStream is = null;
				// The Uri of the picked item, for images as well as videos.
				Uri videoUri = data.getData();
				try {
					is = Application.getMainActivity().getContentResolver().openInputStream(videoUri);
			    	
					// 100 and 200 are the request codes that onActionSelected uses for image and
					// video picks.
					if(100 == requestCode)
			    	{
			    		// The picked content is copied into a temp file first. The later resize,
			    		// the EXIF read and adoptMedia all need a real file path, not a content Uri.
			    		File outFile = FileUtil.createTempFile();
				        
				        FileUtil.copy(is, outFile);

						mExif = new ExifInterface(outFile.getAbsolutePath());
						Size imageSize = BitmapUtil.getImageSize(outFile.getAbsolutePath());

						// The adopted size starts as the picked image's own size and changes only
						// when a non-zero scaling is given.
						int imageWidth = imageSize.getWidth();
						int imageHeight = imageSize.getHeight();
						if(mNewImageInfo != null)
						{
							ImageScalingInfo scaling = mNewImageInfo.getScaling();
							if (scaling != null && !scaling.isZero())
							{
								// If an image scaling was provided then use it to
								// resize the image
								Size s = scaling.resolve(imageSize.getWidth(), imageSize.getHeight());
								imageWidth = s.getWidth();
								imageHeight = s.getHeight();
							}

							// Resize the image using the specified scaling or if one was not provided, the default scaling
							// This functionality is only supported in Jpg and Png formats.
							//
							if(mNewImageInfo.getImageFormat() == Bitmap.CompressFormat.JPEG)
							{
								Image.convertToJpgFile(outFile.getAbsolutePath(), 0, imageWidth, imageHeight);
							}
							else if(mNewImageInfo.getImageFormat() == Bitmap.CompressFormat.PNG)
							{
								Image.convertToPngFile(outFile.getAbsolutePath(), 0, imageWidth, imageHeight);
							}
						}

						// These only change the in-memory ExifInterface that getExif returns;
						// orientation is reported as normal after the conversion.
						mExif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, Integer.toString(imageWidth));
						mExif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, Integer.toString(imageHeight));
						mExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(imageWidth));
						mExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(imageHeight));
						mExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));

						// adoptMedia runs last, after resizing, so the displayed image and
						// mMediaPath point at the final file.
						adoptMedia(outFile);			    		
			    	}
			        else if(200 == requestCode) // video
			        {
			        	// Picked videos are copied unchanged, with no scaling or EXIF handling.
			        	File outFile = FileUtil.createTempFile();

			        	FileUtil.copy(is, outFile);

				        adoptMedia(outFile);
			        }
				}
				catch (FileNotFoundException e){ }
			    catch (IOException e) { }
				catch (OutOfMemoryError e) {
					// An image too large to decode shows a message instead of crashing the
					// activity.
					UIUtil.showMessage(R.string.main_documentlibrary_error_imageoutofmemlimit);
				}
				finally
				{
					// The input stream is closed in every outcome; a failure while closing is
					// ignored.
					if(null != is)
					{
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		/**
		 * Adopts a newly produced file as the current media and marks the editor as modified. If a
		 * path exists and new files are not forced, the new content is copied over the existing
		 * path and the temp file is deleted; if that copy fails, the new file becomes the media.
		 * Otherwise the old file is deleted and mMediaPath is repointed to the new file.
		 */
		private void adoptMedia(File file) {
			// Example: with mMediaPath /a.jpg and new files not forced, the temp file is copied
			// onto /a.jpg and deleted, so the path stays /a.jpg.
			if(mMediaPath != null && !mAlwaysCreateNewFileAfterEdit) {
				// override already existing file
				try {
					// A null or missing file copies nothing, but the preview refresh and the
					// modified flag below still happen.
					if(file != null && file.exists()) {
						FileUtil.copy(file, mMediaPath);
						file.delete();
					}
				} catch (IOException e) {
					UIUtil.showError(e);
					// If the copy fails, the old file stays on disk untouched and the temp file
					// becomes the media.
					mMediaPath = file;
				}
			}else {
				// When new files are forced or there was no path, the previous file is deleted
				// before the path is repointed.
				if(mMediaPath != null && mMediaPath.exists()) {
					mMediaPath.delete();
				}

				mMediaPath = file;
			}

			// The preview is rebuilt from the final path, so it shows what is now stored.
			if(mEditViewController != null) {
				mEditViewController.updateDisplayedImage(mMediaPath.getAbsolutePath());
			}

			// Set even when the content was written into the same path, so the listener still
			// learns of the change.
			mIsModified = true;
		}
	}

	/**
	 * Positions its children by hand: onMeasure measures them and stores each position with
	 * AbsLayoutParams, and onLayout only applies the stored positions.
	 */
	private class EditView extends ViewGroup
	{
		private ImageView _imageView;
		private Button _undoButton;
		private Button _clearButton;
		private Button _colorButton;
		private SeekBar _strokeWidthBar;
        private LinearLayout _buttonLayout;
		private View _colorPicker;
		private PopupWindow _colorPickerPopWin;

		public EditView(Context context, ImageView imageView)
		{
			super(context);
			// A view can have only one parent, so the image view is detached from any previous
			// parent before it is added.
			if(imageView != null)
			{
				UIUtil.removeViewFromParent(imageView);
				_imageView = imageView;
				addView(_imageView);
			}

			initWidgets(context);

			if(needDisplayImageAnnotaitonEditor())
			{
				UIUtil.removeViewFromParent(mImgAnnotationEditor);
				// The overlay starts read-only; the Annotate action turns editing on.
				mImgAnnotationEditor.setEnableEdit(false);
				// Choosing a color sets the stroke color, closes the picker popup and tints the
				// color button to match.
				mImgAnnotationEditor.setColorSelectedDelegate(new ImageAnnotationEditor.ColorSelectedDelegate() {
					@Override
					public void onColorSelected(int color) {
						mImgAnnotationEditor.setStrokeColor(color);
						if(_colorPickerPopWin != null)
						{
							_colorPickerPopWin.dismiss();
							_colorButton.setTextColor(color);
						}
					}
				});

				// Added after the image view, so it is drawn on top of the image.
				addView(mImgAnnotationEditor);

				_colorPicker = mImgAnnotationEditor.getColorPicker();
				// The popup shows the annotation editor's own color picker and is anchored under
				// the color button when that button is clicked.
				_colorPickerPopWin = new PopupWindow(_colorPicker);
				_colorPickerPopWin.setOutsideTouchable(true);
				_colorPickerPopWin.setFocusable(true);
				_colorPickerPopWin.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
			}
		}

		/**
		 * INVISIBLE rather than GONE, and onMeasure measures these widgets either way, so the
		 * image does not move when annotation mode changes.
		 */
		public void startAnnotation(boolean isStart){
			if(isStart){
				_buttonLayout.setVisibility(View.VISIBLE);
				_strokeWidthBar.setVisibility(View.VISIBLE);
			}else{
				_buttonLayout.setVisibility(View.INVISIBLE);
				_strokeWidthBar.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * The tool widgets are created even without an annotation editor, but they stay invisible
		 * until startAnnotation(true) is called.
		 */
		private void initWidgets(Context context){
			_undoButton = new Button(context);
			_clearButton = new Button(context);
			_colorButton = new Button(context);
			_strokeWidthBar = new SeekBar(context);

			_undoButton.setText(R.string.main_media_cmd_imageannotationundo);
			_undoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mImgAnnotationEditor.undo();
				}
			});

			_clearButton.setText(R.string.main_media_cmd_imageannotationclear);
			_clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mImgAnnotationEditor.clear();
				}
			});

			_colorButton.setText(R.string.main_media_cmd_imageannotationcolor);
			if(mImgAnnotationEditor != null){
				_colorButton.setTextColor(mImgAnnotationEditor.getStrokeColor());
			}
			_colorButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_colorPickerPopWin.showAsDropDown(_colorButton);
				}
			});

			// Stroke widths run from 0 to 30, and the slider starts at the editor's current width.
			_strokeWidthBar.setMax(30);
			if(mImgAnnotationEditor != null){
				_strokeWidthBar.setProgress(mImgAnnotationEditor.getStrokeWidth());
			}
			_strokeWidthBar.setVisibility(View.INVISIBLE);

			_strokeWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mImgAnnotationEditor.setStrokeWidth(progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			_buttonLayout = new LinearLayout(context);
			_buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			_buttonLayout.setVisibility(View.INVISIBLE);

			_buttonLayout.addView(_undoButton);
			_buttonLayout.addView(_clearButton);
			_buttonLayout.addView(_colorButton);

			addView(_buttonLayout);
			addView(_strokeWidthBar);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The tool bar is measured at its natural size, the stroke slider takes the remaining
			// width up to 300 pixels, the image is shrunk to fit, and the final size follows the
			// spec modes.
			Size size = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);

			int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

			int constraintWidth = size.getWidth();
			int width = 0;
			int height = 0;

			// Measure the buttons
			if((_buttonLayout != null) && (_buttonLayout.getChildCount() > 0))
			{
				// A spec of 0 is UNSPECIFIED, so the bar reports its natural size.
				_buttonLayout.measure(0, 0);
				width = Math.max(width, _buttonLayout.getMeasuredWidth());
				height = height + _buttonLayout.getMeasuredHeight();
			}

			if(_strokeWidthBar != null)
			{
				int maxWidth = 0;
				if(size.getWidth() > width)
				{
					// Example: width 1080 and bar 600 give a slider min(480, 300) = 300; if the
					// bar fills the width, the slider gets an exact width of 0.
					maxWidth = Math.min(size.getWidth() - width, 300);
				}
				_strokeWidthBar.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), 0);
				width = width + maxWidth;
				height = height + _strokeWidthBar.getMeasuredHeight();
			}

			// Measure the image
			if((_imageView != null) && (_imageView.getDrawable() != null))
			{
				int pw = _imageView.getDrawable().getIntrinsicWidth();
				int ph = _imageView.getDrawable().getIntrinsicHeight();

				int w = (int)Application.convertDpToPixel(pw);
				int h = (int)Application.convertDpToPixel(ph);

				// Shrink to fit width
				//
				float scale = 1f;
				// Example: an image of 1600x1200 pixels, width 800, height 1000 and bar 100 give
				// scale max(1, 2.0) = 2, then max(2, 1200/900) = 2, so the image is 800x600.
				if (constraintWidth > 0)
					scale = Math.max(scale, (float)w / constraintWidth);

				// Shrink to fit height, don't forget the buttons
				//
				int sh = size.getHeight() > 0 ? size.getHeight() - _buttonLayout.getMeasuredHeight() : 0;

				if (sh > 0)
					scale = Math.max(scale, (float)h / sh);

				if (scale > 1f)
				{
					// If requested the image is larger than our layout then shrink it, this lets us maintains the aspect ratio
					w = (int)((float)w / scale);
					h = (int)((float)h / scale);
				}

				// Prepare to measure this image
				//
				_imageView.measure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

				width = Math.max(width, w);
				height = height + _imageView.getMeasuredHeight();
			}

			// EXACTLY takes the given size, AT_MOST caps the content size, and UNSPECIFIED keeps
			// the summed content size.
			if(MeasureSpec.EXACTLY == widthSpecMode)
			{
				width = size.getWidth();
			}
			else if(MeasureSpec.AT_MOST == widthSpecMode)
			{
				width = Math.min(width, size.getWidth());
			}

			if(MeasureSpec.EXACTLY == heightSpecMode)
			{
				height = size.getHeight();
			}
			else if(MeasureSpec.AT_MOST == heightSpecMode)
			{
				height = Math.min(height, size.getHeight());
			}

			setMeasuredDimension(width, height);

			if(_colorPicker != null && _colorPickerPopWin != null)
			{
				// The popup is a square: the larger dimension divided by 5 when width ≥ 700, by 3
				// when width ≥ 400, otherwise by 2; for example, 1080x1920 gives 384.
				int size1 = width >= 700 ? (int)Math.max(width, height)/5 : (width >= 400 ? (int)Math.max(width, height)/3 : (int)Math.max(width, height)/2);
				_colorPickerPopWin.setWidth(size1);
				_colorPickerPopWin.setHeight(size1);
			}

			if((_buttonLayout != null) && (_strokeWidthBar != null))
			{
				int btnWidth = _buttonLayout.getMeasuredWidth();
				int btnHeight = _buttonLayout.getMeasuredHeight();

				int strokeWidth = _strokeWidthBar.getMeasuredWidth();
				int strokeHeight = _strokeWidthBar.getMeasuredHeight();

				// The bar and slider are centred together along the bottom edge; for example,
				// width 1080, bar 500 and slider 300 put the bar at x 140 and the slider at x 640.
				int deltaX = (btnWidth + strokeWidth < width) ? (width - btnWidth - strokeWidth)/2 : 0;
				int deltaY = height - btnHeight;
				AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(
						_buttonLayout, new Point(deltaX,  deltaY));

				deltaX += btnWidth;
				// A slider shorter than the bar is centred vertically within the bar's height.
				deltaY = (btnHeight > strokeHeight) ? deltaY + (btnHeight - strokeHeight)/2 : deltaY;
				AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(
						_strokeWidthBar, new Point(deltaX, deltaY));
			}

			if(_imageView != null)
			{
				int imgWidth = _imageView.getMeasuredWidth();
				int imgHeight = _imageView.getMeasuredHeight();

				// The image is centred horizontally at the top, and the overlay gets the same size
				// and position, so drawings line up with the image.
				int imgX = (imgWidth < width) ? (width - imgWidth)/2 : 0;
				AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(_imageView, new Point(imgX, 0));

				if(needDisplayImageAnnotaitonEditor())
				{
					mImgAnnotationEditor.measure(MeasureSpec.makeMeasureSpec(imgWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imgHeight, MeasureSpec.EXACTLY));
					AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(mImgAnnotationEditor, new Point(imgX, 0));
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			int count = getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = getChildAt(i);
				AbsLayoutParams.layoutViewWithCurrentParams(child);
			}

			if(_colorPickerPopWin != null)
			{
				// Keeps the popup anchored to the color button, at the size computed in onMeasure.
				_colorPickerPopWin.update(_colorButton, _colorPickerPopWin.getWidth(), _colorPickerPopWin.getHeight());
			}
		}
	}	

	private class EditViewController extends ViewController
	{
		private EditView _editView;
		private ImageView _imageView;
		/**
		 * True only for bitmaps this controller decoded itself; caller-supplied bitmaps are never
		 * recycled here.
		 */
		private boolean _needRecycleDisplayedImage;
		private Bitmap _displayedImage;
		private boolean _hasVisibleActions;
		private ActionItemList _actions;

		/**
		 * All nine actions exist from the start; updateActionItems decides which are visible.
		 */
		public EditViewController(){
			ActionItem[] actions = {
					new ActionItem(ActionType.ACTION_NEW_PICTURE, R.string.main_media_cmd_takenewphoto),
					new ActionItem(ActionType.ACTION_PICK_GALLERY, R.string.main_media_cmd_pickfromgallery),
					new ActionItem(ActionType.ACTION_PLAY_VIDEO, R.string.main_media_cmd_playvideo),
					new ActionItem(ActionType.ACTION_RECORD_VIDEO, R.string.main_media_cmd_recordvideo),
					new ActionItem(ActionType.ACTION_ANNOTATION, R.string.main_media_cmd_imageannotation),
					new ActionItem(ActionType.ACTION_ANNOTATION_FINISH, R.string.main_media_cmd_imageannotationfinish),
					new ActionItem(ActionType.ACTION_ANNOTATION_SAVE, R.string.main_media_cmd_imageannotationsave),
					new ActionItem(ActionType.ACTION_DONE, R.string.main_cmd_done),
					new ActionItem(ActionType.ACTION_SHOW_SUBMENU, "", android.R.drawable.ic_menu_more)
			};

			_actions = new ActionItemList(actions);

			updateActionItems();
		}

		public boolean hasContents(){
			// Done is always visible but not counted, so it alone does not make the view worth
			// showing.
			return hasImageDisplay() || _hasVisibleActions;
		}

		public boolean hasImageDisplay(){
			// A recycled or zero-sized bitmap counts as no image.
			return (_displayedImage != null && _displayedImage.getWidth() > 0 && _displayedImage.getHeight() > 0  && !_displayedImage.isRecycled());
		}

		public void updateDisplayedImage(Bitmap image){
			// A bitmap decoded earlier is released before it is replaced.
			if(_needRecycleDisplayedImage) {
				_displayedImage = ObjectUtil.<Bitmap>dispose(_displayedImage);
			}

			_displayedImage = image;
			_needRecycleDisplayedImage = false;

			if(_imageView != null)
			{
				_imageView.setImageBitmap(_displayedImage);
			}
		}

		public void updateDisplayedImage(String imagePath)
		{
			try {

				if(_needRecycleDisplayedImage) {
					_displayedImage = ObjectUtil.<Bitmap>dispose(_displayedImage);
				}
	
				// Pictures are decoded scaled to the screen size; videos get a micro thumbnail.
				if(mMediaType == MediaType.PICTURE) {
					DisplayMetrics dm = Application.getMainActivity().getResources().getDisplayMetrics();
					_displayedImage = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(imagePath, dm.widthPixels, dm.heightPixels);
				}else if(mMediaType == MediaType.VIDEO) {
					_displayedImage = ThumbnailUtils.createVideoThumbnail(imagePath, MediaStore.Video.Thumbnails.MICRO_KIND);
				}
	
				// Set after any successful decode, including one that yields null, since this
				// bitmap belongs to the controller.
				_needRecycleDisplayedImage = true;
	
				if(_imageView != null)
				{
					_imageView.setImageBitmap(_displayedImage);
				}

			}catch(OutOfMemoryError err) {
				UIUtil.showMessage(R.string.main_documentlibrary_error_imageoutofmemlimit);
			}
		}

		@SuppressLint("NewApi")
		@Override
		protected View onCreateView(LayoutInflater layoutInflater, ViewGroup container)
		{
			_imageView = new ImageView(getContext());
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				_imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			// FIT_XY stretches the bitmap to the bounds, which onMeasure has already sized to the
			// bitmap's aspect ratio.
			_imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			if(hasImageDisplay()) {
				_imageView.setImageBitmap(_displayedImage);
			}

			_editView = new EditView(getContext(), _imageView);

			return _editView;
		}

		@Override
		public void onDestroyView()
		{
			// Only self-decoded bitmaps are recycled, so a caller's bitmap stays usable after the
			// view is destroyed.
			if(_needRecycleDisplayedImage && _displayedImage != null) {
				_displayedImage.recycle();
			}
		}

		@SuppressLint("NewApi")
		private void updateActionItems()
		{
			// Every action is hidden first, and the checks below reveal them by media type; Done
			// is always shown at the end.
			_actions.setActionVisible(ActionType.ACTION_NEW_PICTURE, false);
			_actions.setActionVisible(ActionType.ACTION_PICK_GALLERY, false);
			_actions.setActionVisible(ActionType.ACTION_PLAY_VIDEO, false);
			_actions.setActionVisible(ActionType.ACTION_RECORD_VIDEO, false);
			_actions.setActionVisible(ActionType.ACTION_ANNOTATION, false);
			_actions.setActionVisible(ActionType.ACTION_ANNOTATION_FINISH, false);
			_actions.setActionVisible(ActionType.ACTION_ANNOTATION_SAVE, false);
			_actions.setActionVisible(ActionType.ACTION_DONE, false);
			_actions.setActionVisible(ActionType.ACTION_SHOW_SUBMENU, false);

			_actions.findItem(ActionType.ACTION_NEW_PICTURE).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_PICK_GALLERY).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_PLAY_VIDEO).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_RECORD_VIDEO).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_ANNOTATION).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_ANNOTATION_FINISH).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_ANNOTATION_SAVE).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_DONE).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM);
			_actions.findItem(ActionType.ACTION_SHOW_SUBMENU).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_ALWAYS);

			if(needManuallyAddingOverFlowActionItem()){
				_actions.setActionVisible(ActionType.ACTION_SHOW_SUBMENU, true);
			}else{
				_actions.setActionVisible(ActionType.ACTION_SHOW_SUBMENU, false);
			}

			_hasVisibleActions = false;

			boolean hasCamera = HardwareUtil.hasCamera();
			if(mMediaType == MediaType.PICTURE) {
				if(mEditable) {
					// Taking a photo needs a camera, while a gallery pick is offered whenever the
					// content is editable.
					_actions.setActionVisible(ActionType.ACTION_NEW_PICTURE, hasCamera);
					_actions.setActionVisible(ActionType.ACTION_PICK_GALLERY, true);
					_hasVisibleActions = true;
				}
				if(needDisplayImageAnnotaitonEditor()){
					_actions.setActionVisible(ActionType.ACTION_ANNOTATION, true);
					// Saving annotations into the file is offered only for document-library
					// content.
					if(mIsContentFromDocLib) {
						_actions.setActionVisible(ActionType.ACTION_ANNOTATION_SAVE, true);
					}
					_hasVisibleActions = true;
				}
			}else if(mMediaType == MediaType.VIDEO) {
	
				boolean recordVideo = (mEditable && hasCamera);
				// Playback is offered only when the file exists on disk.
				boolean playVideo = (mMediaPath != null && mMediaPath.exists());
	
				if(playVideo) {
					_actions.setActionVisible(ActionType.ACTION_PLAY_VIDEO, true);
					_hasVisibleActions = true;
				}
	
				if(recordVideo) {
					_actions.setActionVisible(ActionType.ACTION_RECORD_VIDEO, true);
					_actions.setActionVisible(ActionType.ACTION_PICK_GALLERY, true);
					_hasVisibleActions = true;
				}
	
			}

			_actions.setActionVisible(ActionType.ACTION_DONE, true);
		}

		@Override
		protected ActionItemList onGetActions() {
			return _actions;
		}

		@Override
		protected void onActionSelected(ActionItem actionItem)
		{
			if(actionItem.getID() == ActionType.ACTION_NEW_PICTURE) {
				// If mNewImageInfo is supplied, then use that info, if not and the content if from docLib, then use the system's settings.
				if (mIsContentFromDocLib && mNewImageInfo == null)
				{
					// The memory class is in megabytes; for example, 48 falls in the ≤ 64 band and
					// gives 60 for all four scale values in JPEG, while above 64 no default is
					// set.
					int memClass = ((ActivityManager) LRApplication.getMainActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
					double imageResize = 0;

					if (memClass <= 8)
					{
						imageResize = 20.0;
					}
					else if (memClass <= 16)
					{
						imageResize = 25.0;
					}
					else if (memClass <= 32)
					{
						imageResize = 50.0;
					}
					else if (memClass <= 64)
					{
						imageResize = 60.0;
					}

					if (imageResize > 0)
					{
						// Use the default image scaling settings
						NewImageInfo imageInfo = NewImageInfo.fromImageScalePercentageAndFmt(imageResize, imageResize, imageResize, imageResize, Bitmap.CompressFormat.JPEG);
						// Kept in the field, so later camera shots and gallery picks reuse the
						// same scaling.
						mNewImageInfo = imageInfo;
					}
				}
				startCamera(false);
			}else if(actionItem.getID() == ActionType.ACTION_PICK_GALLERY) {
	    	    // The request code chosen here picks the image or video branch in
	    	    // onActivityCompleted.
	    	    Intent intent = new Intent(Intent.ACTION_PICK);
	    	    int requestCode = 0;
	    	    
	    	    if(mMediaType == MediaType.VIDEO) {
	        	    intent.setType("video/*");
	        	    requestCode = 200;
	    	    }else {
					intent.setType("image/*");
					requestCode = 100;
				}
	    	    
	    	    Application.getMainActivity().launchActivity(intent, requestCode, mInternal);
			}else if(actionItem.getID() == ActionType.ACTION_PLAY_VIDEO) {
				playVideo();
			} else if(actionItem.getID() == ActionType.ACTION_RECORD_VIDEO) {
				startCamera(true);
			}else if(actionItem.getID() == ActionType.ACTION_ANNOTATION){
				// Enters annotation mode: the overlay becomes editable, Annotate is swapped for
				// Finish and the tool bar is shown.
				mImgAnnotationEditor.setEnableEdit(true);
				_actions.setActionVisible(ActionType.ACTION_ANNOTATION, false);
				_actions.setActionVisible(ActionType.ACTION_ANNOTATION_FINISH, true);
				_editView.startAnnotation(true);
				invalidateActions();
			}else if(actionItem.getID() == ActionType.ACTION_ANNOTATION_FINISH){
				mImgAnnotationEditor.setEnableEdit(false);
				_actions.setActionVisible(ActionType.ACTION_ANNOTATION, true);
				_actions.setActionVisible(ActionType.ACTION_ANNOTATION_FINISH, false);
				_editView.startAnnotation(false);
				invalidateActions();
			}else if(actionItem.getID() == ActionType.ACTION_ANNOTATION_SAVE){
				//get the original media path
				String mediaPath = getFilePath();
				// The annotations are merged into a JPEG that is copied over the original file; if
				// the copy fails, the Save action is disabled.
				if(mediaPath != null && mediaPath.length() > 0 && mImgAnnotationEditor != null){
					try {
						String annotatedImg = mImgAnnotationEditor.mergeAnnotationOnImage(mediaPath, Bitmap.CompressFormat.JPEG);
						FileUtil.copy(new File(annotatedImg), new File(mediaPath));
						mIsModified = true;
					} catch (IOException e) {
						UIUtil.showMessage(R.string.main_documentlibrary_error_nothingtosave);
						//disabled the button to disallow consecutive save click
						_actions.enableAction(ActionType.ACTION_ANNOTATION_SAVE, false);
						invalidateActions();
					}
				}
			}else if(actionItem.getID() == ActionType.ACTION_DONE){
				popViewController();
			}else if(actionItem.getID() == ActionType.ACTION_SHOW_SUBMENU){
				try {
					// Sends a MENU key event through the shell "input" command so the overflow
					// menu opens.
					Runtime.getRuntime().exec("input keyevent " + KeyEvent.KEYCODE_MENU);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Both the finish and dismiss callbacks go to Internal, and picture size and format come from
	 * mNewImageInfo when it is set.
	 */
	private void startCamera(boolean isVideo){
		CameraViewController cameraViewController = new CameraViewController();
		cameraViewController.setOnFinishedListener(mInternal);
		cameraViewController.setOnDismissListener(mInternal);
		if(!isVideo){
			if(mNewImageInfo != null)
			{
				ImageScalingInfo scaling = mNewImageInfo.getScaling();
				Bitmap.CompressFormat f = mNewImageInfo.getImageFormat();
				cameraViewController.setPictureSize(scaling);
				cameraViewController.setPictureFmt(f);
			}
		}else{
			cameraViewController.setMediaType(CameraViewController.MediaType.VIDEO);
		}

		Application.getMainActivity().pushViewController(cameraViewController);

		// Remembered so that dismiss can pop the camera view.
		mViewController = cameraViewController;
	}

	private void playVideo(){
		// Does nothing without a path; playback starts only after the controller has been pushed.
		if(mMediaPath != null) {
			VideoPlaybackViewController playbackViewController = new VideoPlaybackViewController();
			playbackViewController.setMediaPath(mMediaPath.getAbsolutePath());
			playbackViewController.setOnCompletionListener(mInternal);
			playbackViewController.setOnDismissListener(mInternal);

			Application.getMainActivity().pushViewController(playbackViewController);
			playbackViewController.startPlayback();

			mViewController = playbackViewController;
		}		
	}
	
	/**
	 * The annotation overlay is shown only when an editor exists and does not edit in place.
	 */
	private boolean needDisplayImageAnnotaitonEditor(){
		if(mImgAnnotationEditor != null && !mImgAnnotationEditor.isInplaceEdit()){
			return true;
		}else{
			return false;
		}
	}
}
