/*
 * Serves the web view's showCamera request: it parses options through a native call, checks camera
 * or camera-and-audio permission, then opens the camera, a gallery chooser, or an annotation
 * editor over an existing image. Results come back through onActivityCompleted or the editor's
 * completion listener and are staged in temporary files. Images are returned as a decoded, scaled
 * Bitmap when their pixel area fits IMAGE_SIZE_LIMIT, or else as a file converted in place; videos
 * are read and copied as they are. Each return path fills mResult with a media type, an optional
 * app-storage file URL and path, and optional base64 data, then calls sendSuccess, sendFail or
 * sendCancelled. The option fields set by initInputOptions steer every later step, and
 * mTempCameraOutputFile carries the camera's output path from launchCamera to the result handler.
 */
package com.obvavia.longrange.webview;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.PermissionHelper;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Image;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.longrange.AppFilesContentProvider;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.LRApplication;
import com.obvavia.longrange.R;
import com.obvavia.longrange.forms.FileEditor;
import com.obvavia.longrange.forms.ImageAnnotationEditor;
import com.obvavia.longrange.forms.LRWebView;
import com.obvavia.longrange.forms.NewImageInfo;
import com.obvavia.longrange.forms.PictureEditor;
import com.obvavia.ui.Activity;
import com.obvavia.ui.UIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;

/**
 * Registers itself as the activity-result listener in each Application.launchActivity call, so
 * camera and chooser results come back to onActivityCompleted on this same instance with its
 * option fields still set.
 */
public class JSInterfaceHandlerCamera extends JSInterfaceHandler implements Activity.OnActivityCompletedListener {

    /**
     * Request codes tell onActivityCompleted which branch to take; the gallery chooser reuses
     * them, so camera and gallery results are handled by the same code.
     */
    private final static int REQUEST_CODE_IMAGE = 0;
    private final static int REQUEST_CODE_VIDEO = 1;
    /**
     * Chooser titles used by launchGallary for video and picture picks.
     */
    private final static String GET_VIDEO = "Get Video"; //$NON-NLS-1$
    private final static String GET_PICTURE = "Get Picture"; //$NON-NLS-1$

    /**
     * Static pixel-area ceiling that separates the in-memory Bitmap path from the file-based path;
     * every constructor overwrites it from the current memory class.
     */
    private static Size IMAGE_SIZE_LIMIT;

    /**
     * Target size rule for the returned image, decoded from the native option bytes in the
     * device's byte order.
     */
    private ImageScalingInfo mTargetImgScaling;
    /**
     * Second size rule that applies only to the base64 data placed in the result, not to the saved
     * or copied files.
     */
    private ImageScalingInfo mBase64ImgDataScaling;
    /**
     * Compression format and quality used for every compress and temp-file extension; execute
     * resets the format to JPEG at the start of each request.
     */
    private Bitmap.CompressFormat mReturnImgFmt = Bitmap.CompressFormat.JPEG;
    private int mQuality = 80;
    private String mFilePath;
    /**
     * Logical path in the application file system; getMediaFile turns a folder path into folder
     * plus a generated file name, so after a result it names the file actually written.
     */
    private String mWriteToFilePath;
    private boolean mIsFromCamera = true;
    private boolean mSaveToPhotoAlbum = false;
    private boolean mEnableVideo = false;
    private boolean mEnableImage = true;
    private boolean mEnableAnnotation = false;
    private int mVideoMaxDuration = 0;
    private int mVideoQuality = 0;
    /**
     * Camera output target set by launchCamera and read when the camera result carries no data
     * URI; onActivityCompleted deletes it and clears the field after a non-cancelled result.
     */
    private File mTempCameraOutputFile;

    private PictureEditor mPicEditor;

    private boolean mReturnFile = false;
    private boolean mReturnMediaAsFile = false;
    private boolean mReturnContent = true;

    /**
     * Temporary copy of the mFilePath content handed to the editor; null at completion means no
     * input image was read.
     */
    private File mPicEditorInputImageFile;

    /**
     * Picture capture needs only the camera permission, while video capture also needs audio.
     */
    private PermissionHelper mPermissionHelper_Picture = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_CAMERA);
    private PermissionHelper mPermissionHelper_Video = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_CAMERAAUDIO);

    /** Call this in foreground thread. */
    public JSInterfaceHandlerCamera(LRWebView webView) {
        super(webView);

        ActivityManager am = (ActivityManager) LRApplication.getMainActivity().getSystemService(Context.ACTIVITY_SERVICE);
        int availableMemoryInMB = am.getMemoryClass();
        // getMemoryClass gives the per-app heap in MB, which picks the square limit: 48 MB falls
        // in the second band, giving 2048 x 2048 = 4,194,304 pixels.
        if (availableMemoryInMB < 32)
            IMAGE_SIZE_LIMIT = new Size(1024, 1024);
        else if (availableMemoryInMB < 64)
            IMAGE_SIZE_LIMIT = new Size(2048, 2048);
        else
            IMAGE_SIZE_LIMIT = new Size(4096, 4096);
    }

    public void getOptions() {
        // With empty or "undefined" parameters nothing is parsed, and the fields keep their
        // defaults or the values from the previous request.
        if (!mParams.isEmpty() && !mParams.equals("undefined")) { //$NON-NLS-1$
            initInputOptions(mParams);
            try
            {
                // Plain paths are turned into provider URLs so that both kinds can be opened
                // through the ContentResolver below.
                if (!mFilePath.startsWith("content://")) {
                    mFilePath = AppFilesContentProvider.getFileUrl(mFilePath);
                }
                // Opening a descriptor probes whether the file is readable; success turns
                // annotation on even if the option was false, while failure clears mFilePath so
                // the editor starts with no input image.
                ParcelFileDescriptor fd = Application.getAppContext().getContentResolver().openFileDescriptor(Uri.parse(mFilePath), ""); //$NON-NLS-1$
                if (fd != null) {
                    mEnableAnnotation = true;
                }
                else {
                    mFilePath = null;
                }
            }
            catch (FileNotFoundException e) {
                mFilePath = null;
            }
        }
    }

    /** Call this in foreground thread. */
    @Override
    public void execute() {
        // Options must be parsed first, because every branch below reads the fields they set.
        getOptions();
        mReturnImgFmt = Bitmap.CompressFormat.JPEG;
        // Only the showCamera method is acted on; any other method name makes execute do nothing.
        if (mMethod.equals("showCamera")) //$NON-NLS-1$
        {
            // The annotation editor is used only for image-only requests; with video enabled the
            // capture path below is taken instead.
            if (mEnableAnnotation && mEnableImage && !mEnableVideo)  // Enable image annotation
            {
                if (mPermissionHelper_Picture.checkPermission()) {
                    launchPicEditor();
                }
                else {
                    // On grant the editor is launched from the callback; on denial the caller
                    // receives a cancelled result.
                    mPermissionHelper_Picture.requestPermission(
                            new Runnable() {
                                @Override
                                public void run() {
                                    launchPicEditor();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    sendCancelled(); // Permission denied.
                                }
                            }
                            );
                }
            }
            else if (!mEnableImage && !mEnableVideo) {
                // With both media kinds disabled there is nothing to capture, so a runtime error
                // message showing the two flags is displayed instead.
                UIUtil.showError(AppResourceManager.getString(R.string.main_script_error_runtimeerror)
                        + " (enableImage = false; enableVideo = false)"); //$NON-NLS-1$
            }
            else {
                // Video capture needs the camera-and-audio helper; image capture needs only the
                // camera helper.
                PermissionHelper helper = mEnableVideo ? mPermissionHelper_Video : mPermissionHelper_Picture;
                if (mIsFromCamera) {
                    // From camera
                    if (helper.checkPermission()) {
                        launchCamera();
                    }
                    else {
                        helper.requestPermission(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        launchCamera();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCancelled(); // Permission denied.
                                    }
                                }
                                );
                    }
                }
                else {
                    // From photo library -- choose image from gallery API has no special permission, skip check.
                    launchGallary();
                }
            }
        }
    }

    private void launchCamera() {
        Intent intent;
        if (mEnableVideo) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mVideoMaxDuration);
            // EXTRA_VIDEO_QUALITY takes 0 for low and 1 for high, so an option value of 0 or below
            // requests high quality and any positive value requests low.
            if (mVideoQuality <= 0)
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            else
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            Application.launchActivity(intent, REQUEST_CODE_VIDEO, this);
        }
        else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // The photo goes into a new .jpg in the app-specific external Pictures folder, and
                // its path is kept so the result handler can read it when the camera returns no
                // URI.
                File tempDir = Application.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                tempDir.mkdirs();
                mTempCameraOutputFile = FileUtil.createTempFile(tempDir.getAbsolutePath(), "jpg");
                // If creating the folder or file throws, the exception is swallowed and the intent
                // is launched without EXTRA_OUTPUT.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempCameraOutputFile));
            }
            catch (Exception ex) {
                // ignore
            }
            Application.launchActivity(intent, REQUEST_CODE_IMAGE, this);
        }

    }


    /**
     * Opens a GET_CONTENT chooser filtered to images or videos; the request code matches the media
     * kind, so the result reaches the same branch as a camera result.
     */
    private void launchGallary() {
        Intent intent = new Intent();
        int requestCode = REQUEST_CODE_IMAGE;
        String initialCapText = GET_PICTURE;
        if (mEnableVideo) {
            intent.setType("video/*"); //$NON-NLS-1$
            requestCode = REQUEST_CODE_VIDEO;
            initialCapText = GET_VIDEO;
        }
        else {
            intent.setType("image/*"); //$NON-NLS-1$
        }
        // CATEGORY_OPENABLE limits the choices to content that can be opened as a stream, which
        // copyContentToFile relies on.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Application.launchActivity(Intent.createChooser(intent, new String(initialCapText)), requestCode, this);
    }


    /** Call this in foreground thread. */
    private void launchPicEditor() {
        // A new editor is built on each launch, set to draw red strokes of width 2 and to write a
        // separate output file instead of editing in place.
        mPicEditor = new PictureEditor();
        ImageAnnotationEditor ac = new ImageAnnotationEditor(LRApplication.getMainActivity());
        ac.setInplaceEdit(false);
        ac.setStrokeColor(Color.RED);
        ac.setStrokeWidth(2);
        // The source content is copied into a local temp file so the editor works on a plain path;
        // an earlier temp file is deleted and its path reused for the new copy.
        if (mFilePath != null) {
            FileOutputStream fos = null;
            try {
                InputStream is = Application.getAppContext().getContentResolver().openInputStream(Uri.parse(mFilePath));
                if (is != null){
                    if (mPicEditorInputImageFile != null) {
                        mPicEditorInputImageFile.delete();
                    }
                    else {
                        mPicEditorInputImageFile = FileUtil.createTempFile();
                    }
                    fos = new FileOutputStream(mPicEditorInputImageFile);
                    int b;
                    byte[] buff = new byte[1024];
                    // The copy loop stops at the first read that returns 0 or -1.
                    do {
                        b = is.read(buff);
                        if (b > 0)
                            fos.write(buff, 0, b);
                    } while (b > 0);
                    fos.flush();
                    fos.close();

                    mPicEditor.setFilePath(mPicEditorInputImageFile.getAbsolutePath());
                }
            }
            catch (Exception ex) {
                // On any failure the input reference is dropped so the completion listener treats
                // the session as having no input, and the editor opens without a file.
                ex.printStackTrace();
                mPicEditorInputImageFile = null;
                try {
                    if (fos != null)
                        fos.close();
                }
                catch (IOException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
        mPicEditor.setImageAnnotationEditor(ac);
        mPicEditor.setMediaType(PictureEditor.MediaType.PICTURE);
        mPicEditor.setOnCompletedListener(new FileEditor.OnCompletedListener() {
            @Override
            public void onCompleted(FileEditor editor, boolean isFileModified) {
                // A result is sent as cancelled only when no input was read and the user made no
                // edit.
                if (mPicEditorInputImageFile == null && !isFileModified){
                    sendCancelled(); // No file read and no edit made
                }
                else {
                    boolean hasDone = false;
                    String filePath = mPicEditor.getFilePath();
                    if (filePath != null) {
                        hasDone = true;

                        Size imgSize = BitmapUtil.getImageSize(filePath);
                        // Pixel area decides the return path: a 3000 x 2000 image (6,000,000)
                        // against a 2048 x 2048 limit (4,194,304) is too large, so the editor
                        // renders to a file and the file path is used with no further resize.
                        if (imgSize.getWidth() * imgSize.getHeight() < IMAGE_SIZE_LIMIT.getWidth() * IMAGE_SIZE_LIMIT.getHeight()) {
                            Bitmap rst = mPicEditor.getImageWithAnnotation();
                            returnImageResult_small(rst);
                            // The annotated Bitmap has been fully encoded into mResult by this
                            // point, so it can be recycled.
                            rst.recycle();
                        }
                        else {
                            filePath = mPicEditor.getImageWithAnnotation(mReturnImgFmt);
                            File file = new File(filePath);
                            returnImageResult_large(file, false);
                            // The rendered file is deleted once its content is in the result.
                            file.delete();
                        }
                    }
                    if (!hasDone) {
                        sendFail("failed to get image from PicEditor"); //$NON-NLS-1$
                    }
                }

                // The temp input copy is removed after every completion, whatever the outcome.
                if (mPicEditorInputImageFile != null) {
                    mPicEditorInputImageFile.delete();
                    mPicEditorInputImageFile = null;
                }
            }
        });
        mPicEditor.setAlwaysCreateNewFileAfterEdit(true);
        mPicEditor.setEditable(true);
        // The editor's output size and format come from the same target scaling and format as the
        // camera and gallery paths.
        NewImageInfo newImageInfo = NewImageInfo.fromImageScalingInfoAndFmt(mTargetImgScaling, mReturnImgFmt);
        mPicEditor.setNewImageInfo(newImageInfo);
        mPicEditor.show(LRApplication.getMainActivity());
    }


    /** Call this in foreground thread. */
    @Override
    public void onActivityCompleted(int requestCode, int resultCode, Intent data) {
        // A cancelled activity returns at once, before the temp-file cleanup at the end of this
        // method.
        if (resultCode == android.app.Activity.RESULT_CANCELED) {
            sendCancelled();
            return;
        }
        File tempFile = null;
        String path = null;
        // Camera results written through EXTRA_OUTPUT may carry no data Intent or no URI, which
        // the image branch takes to mean the photo is in mTempCameraOutputFile.
        Uri imgUri = data != null ? data.getData() : null;

        if (requestCode == REQUEST_CODE_IMAGE) {
            // Get image from camera or gallery
            if (imgUri == null) { // Get image from camera
                path = mTempCameraOutputFile == null? null : mTempCameraOutputFile.getAbsolutePath();
            }
            else {
                // Content URIs are copied into a temp file; path is set only when
                // copyContentToFile reports success.
                if (imgUri.getScheme().equalsIgnoreCase("content")) { //$NON-NLS-1$
                    try {
                        tempFile = FileUtil.createTempFile();
                        if (copyContentToFile(imgUri, tempFile))
                            path = tempFile.getAbsolutePath();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                else if (imgUri.getScheme().equalsIgnoreCase("file")) { //$NON-NLS-1$
                    try {
                        // The picked file is copied to a temp file that is deleted at the end of
                        // this method, so a later resize never rewrites the original.
                        tempFile = FileUtil.createTempFile();
                        FileUtil.copy(new File(getRealPathFromURI(imgUri)), tempFile);
                        path = tempFile.getAbsolutePath();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // getScaledBitmap returns null when the image exceeds the limit or cannot be decoded,
            // in which case the file path is used with resize on; that path rewrites the file in
            // place, which here is always a temp copy or the camera's temp file.
            if (path != null) {
                Bitmap rst = getScaledBitmap(path, mTargetImgScaling, IMAGE_SIZE_LIMIT);
                if (rst != null) {
                    returnImageResult_small(rst);
                    rst.recycle();
                }
                else {
                    returnImageResult_large(new File(path), true);
                }
            }
            else {
                sendFail("failed to get image"); //$NON-NLS-1$
            }
        }
        else if (requestCode == REQUEST_CODE_VIDEO) {
            // Get video
            String videoPath = imgUri != null ? getRealPathFromURI(imgUri) : null;
            // The video path comes from the MediaStore DATA column for content URIs, or from the
            // file path for file URIs.
            if (videoPath != null)
                returnVideoResult(videoPath);
            else
                sendFail("failed to get video"); //$NON-NLS-1$
        }
        else {
            sendCancelled();
        }
        // Both temp files are removed after the result has been sent; the camera field is cleared
        // so a later gallery pick does not read a stale file.
        if (tempFile != null) {
            tempFile.delete();
        }
        if (mTempCameraOutputFile != null) {
            mTempCameraOutputFile.delete();
            mTempCameraOutputFile = null;
        }
    }

    private void saveToPhotoGallery(Bitmap img) {
        // Runs only when saving to the album was requested for an image, and never on a recycled
        // Bitmap.
        if (mSaveToPhotoAlbum && mEnableImage && img != null && !img.isRecycled()) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (dir != null && (dir.exists() || dir.mkdirs())) {
                    // getMediaFile may create a file in app storage and rewrite mWriteToFilePath;
                    // a later getMediaFile call then resolves to that same file name.
                    String filename = getMediaFile().getName();
                    File file = new File(dir, filename);
                    Uri pathUri = Uri.fromFile(file);
                    // A previous file of the same name and its MediaStore row are removed before
                    // writing, so the gallery does not keep a stale entry.
                    if (file.exists()) {
                        file.delete();
                        Application.getAppContext().getContentResolver().delete(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?",
                                new String[]{file.getAbsolutePath()});
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    img.compress(mReturnImgFmt, mQuality, fos);
                    fos.flush();
                    fos.close();

                    // The media scan broadcast makes the new file show up in the gallery.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(pathUri);
                    Application.getAppContext().sendBroadcast(mediaScanIntent);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void saveToPhotoGallery(File file) {
        // Same as the Bitmap overload, but the bytes of the existing file are copied instead of
        // being re-encoded.
        if (mSaveToPhotoAlbum && mEnableImage && file != null && file.exists()) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (dir != null && (dir.exists() || dir.mkdirs())) {
                    String filename = getMediaFile().getName();
                    File newFile = new File(dir, filename);
                    Uri pathUri = Uri.fromFile(newFile);
                    if (newFile.exists()) {
                        newFile.delete();
                        Application.getAppContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?",
                                new String[]{newFile.getAbsolutePath()});
                    }
                    FileUtil.copy(file, newFile);

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(pathUri);
                    Application.getAppContext().sendBroadcast(mediaScanIntent);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Must be called in foreground thread */
    private void returnImageResult_small(Bitmap img) {
        // Builds the result from a decoded Bitmap: media type, optional album copy, optional
        // app-storage file, optional base64 data, then sendSuccess; a null Bitmap is reported as
        // cancelled.
        if (img != null) {
            try {
                mResult.put("mediaType", "public.image"); //$NON-NLS-1$ //$NON-NLS-2$
                saveToPhotoGallery( img);
                if (mReturnMediaAsFile) {
                    try {
                        // The file is encoded from the full Bitmap with the request's quality and
                        // format; mWriteToFilePath has already been rewritten by getMediaFile to
                        // the created file.
                        BitmapUtil.saveBitmapToFile(img, getMediaFile(), mQuality, mReturnImgFmt);
                        String url = AppFilesContentProvider.getFileUrl(mWriteToFilePath);
                        mResult.put("fileURL", url); //$NON-NLS-1$
                        mResult.put("filePath", mWriteToFilePath);
                    }
                    catch (Exception ex) {
                        sendFail(ex.toString());
                    }
                }

                if (mReturnContent)
                {
                    try {
                        // The base64 scaling applies only to the data string; the album and file
                        // copies above use the unscaled Bitmap.
                        Bitmap resultImg = (mBase64ImgDataScaling != null && !mBase64ImgDataScaling.isZero()) ?
                                mBase64ImgDataScaling.scaleBitmap(img) : img;
                        // Copy it to the output stream
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (resultImg.compress(mReturnImgFmt, mQuality, baos)) {
                            byte[] imgData = baos.toByteArray();
                            // The compressed bytes are base64-encoded into one unbroken string so
                            // they fit a single JSON value.
                            String sImg = bese64Encode(imgData);
                            mResult.put("data", sImg);//$NON-NLS-1$
                            baos.close();
                        }
                    }
                    catch (Exception ex) {
                        sendFail(ex.toString());
                    }
                }
                sendSuccess();
            }
            catch (JSONException e) {
                e.printStackTrace();
                sendFail(e.toString());
            }
        }
        else {
            sendCancelled();
        }
    }

    /** Must be called in foreground thread */
    private void returnImageResult_large(File file, boolean resize) {
        if (file != null) {
            // Builds the result from an image file without decoding it into a Bitmap; resizing is
            // done by converting the file in place.
            Size imgSize = BitmapUtil.getImageSize(file.getAbsolutePath());
            try {
                mResult.put("mediaType", "public.image"); //$NON-NLS-1$ //$NON-NLS-2$

                if (resize && mTargetImgScaling != null && !mTargetImgScaling.isZero()) {
                    // imgSize is replaced by the resized dimensions, so the base64 scaling below
                    // resolves from the new size, not the original.
                    imgSize = mTargetImgScaling.resolve(imgSize.getWidth(), imgSize.getHeight());
                    if (!imgSize.hasZeroArea()) {
                        if (mReturnImgFmt == Bitmap.CompressFormat.JPEG)
                            Image.convertToJpgFile(file.getAbsolutePath(), 0, imgSize.getWidth(), imgSize.getHeight());
                        else
                            Image.convertToPngFile(file.getAbsolutePath(), 0, imgSize.getWidth(), imgSize.getHeight());
                    }
                }
                // The album and app-storage copies are taken here, after the target resize and
                // before the base64 resize, so they keep the target size.
                saveToPhotoGallery(file);

                if (mReturnMediaAsFile) {
                    try {
                        FileUtil.copy(file, getMediaFile());
                        String url = AppFilesContentProvider.getFileUrl(mWriteToFilePath);
                        mResult.put("fileURL", url); //$NON-NLS-1$
                        mResult.put("filePath", mWriteToFilePath);
                    }
                    catch (Exception ex) {
                        sendFail(ex.toString());
                    }
                }


                if (mReturnContent)
                {
                    try {
                        if (mBase64ImgDataScaling != null && !mBase64ImgDataScaling.isZero()) {
                            // This second conversion also rewrites the same file in place,
                            // shrinking it further only for the base64 data.
                            Size rstSize = mBase64ImgDataScaling.resolve(imgSize.getWidth(), imgSize.getHeight());
                            if (!rstSize.hasZeroArea()) {
                                if (mReturnImgFmt == Bitmap.CompressFormat.JPEG)
                                    Image.convertToJpgFile(file.getAbsolutePath(), 0, rstSize.getWidth(), rstSize.getHeight());
                                else
                                    Image.convertToPngFile(file.getAbsolutePath(), 0, rstSize.getWidth(), rstSize.getHeight());
                            }
                        }

                        // Copy it to the output stream
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The whole file is read into memory in 4096-byte chunks until read
                        // returns -1.
                        FileInputStream fis = new FileInputStream(file);
                        int b;
                        byte[] buff = new byte[4096];
                        do {
                            b = fis.read(buff);
                            if (b != -1)
                                baos.write(buff, 0, b);
                        } while (b != -1);

                        // An empty file leaves the data key out of the result.
                        if (baos.size() > 0) {
                            byte[] imgData = baos.toByteArray();
                            String sImg = bese64Encode(imgData);
                            mResult.put("data", sImg);//$NON-NLS-1$
                            baos.close();
                        }
                    }
                    catch (Exception ex) {
                        sendFail(ex.toString());
                    }
                }
                sendSuccess();
            }
            catch (JSONException e) {
                e.printStackTrace();
                sendFail(e.toString());
            }
        }
        else {
            sendCancelled();
        }
    }

    /** Must be called in foreground thread */
    private void returnVideoResult(String srcPath) {
        try {
            mResult.put("mediaType", "public.movie"); //$NON-NLS-1$ //$NON-NLS-2$
            // Base64 content is built first; an unreadable video fails the request and returns
            // without a file copy.
            if (mReturnContent)
            {
                String imgData = encodeVideoToBase64(srcPath);
                if (imgData == null) {
                    sendFail("failed to read video"); //$NON-NLS-1$
                    return;
                }
                mResult.put("data", imgData);//$NON-NLS-1$
            }
            // The video is copied byte for byte to the file chosen by getMediaFile, named .mp4
            // when that file is generated.
            if (mReturnMediaAsFile) {
                File file = new File(srcPath);
                File destFile = getMediaFile();
                try {
                    FileUtil.copy(file, destFile);
                    String url = AppFilesContentProvider.getFileUrl(mWriteToFilePath);
                    mResult.put("fileURL", url); //$NON-NLS-1$
                    mResult.put("filePath", mWriteToFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendFail(e.toString());
                }
            }
            sendSuccess();
        } catch (Exception e) {
            // Any other exception, including JSON errors, is reported as a failure with its
            // message.
            sendFail(e.getMessage());
        }
    }


    /** Must be called in foreground thread */
    private File getMediaFile() throws Exception {
        File file;

        // A null or empty target path falls back to the root folder, so a generated file is
        // created there.
        if (mWriteToFilePath == null || mWriteToFilePath.length() == 0) {
            mWriteToFilePath = File.separator;
        }

        // Resolves the logical path to a real path; paths that canonicalize outside the
        // application root are rejected before anything is deleted or created.
        String fsPath = ApplicationFileSystem.getAbsolutePathFromLogicalPath(mWriteToFilePath);
        file = new File(fsPath);

        String msg = "path: " + mWriteToFilePath + " is invalid"; //$NON-NLS-1$ //$NON-NLS-2$
        // The same exception is thrown for an out-of-root path and for a folder that cannot be
        // created.
        Exception exception = new Exception(msg);

        String rootPath = ApplicationFileSystem.getAbsolutePathFromLogicalPath(File.separator);
        if (!isWithinFolder(file, rootPath)) {
            throw exception;
        }

        // A path ending in a separator or naming an existing directory counts as a folder: a temp
        // file with an extension for the media kind is created inside it, and the logical path
        // gets that file name, so "/photos/" becomes "/photos/" plus the generated name.
        if (mWriteToFilePath.endsWith("\\") //$NON-NLS-1$
                || mWriteToFilePath.endsWith("/") //$NON-NLS-1$
                || file.isDirectory()) {

            // A plain file occupying the folder path is removed so mkdirs can create the folder.
            if (file.isFile())
                file.delete();

            if (file.exists() || file.mkdirs()) {
                if (mEnableVideo)
                    file = FileUtil.createTempFile(fsPath, ".mp4"); //$NON-NLS-1$
                else {
                    if (mReturnImgFmt == Bitmap.CompressFormat.PNG)
                        file = FileUtil.createTempFile(fsPath, ".png"); //$NON-NLS-1$
                    else
                        file = FileUtil.createTempFile(fsPath, ".jpg"); //$NON-NLS-1$
                }
                mWriteToFilePath = PathUtil.combinePath(mWriteToFilePath, file.getName());
            }
            else {
                throw exception;
            }
        }
        else {
            // A file path is treated as the exact target: any existing file is deleted, missing
            // parent folders are created, and an empty file is created in its place.
            file.delete();
            // The parent folder is found at the last separator of either kind.
            int idx = fsPath.lastIndexOf("/"); //$NON-NLS-1$
            if (idx < 0) {
                idx = fsPath.lastIndexOf("\\"); //$NON-NLS-1$
            }
            if (idx >= 0) {
                File dir = new File(fsPath.substring(0, idx));
                if (dir.isFile())
                    dir.delete();

                if (dir.exists() || dir.mkdirs()) {
                    file.createNewFile();
                }
                else {
                    throw exception;
                }
            }
        }
        return file;
    }


    private static boolean isWithinFolder(File file, String folderPath) throws IOException {
        // Canonical paths resolve ".." segments and symlinks before comparison, so a path that
        // only looks nested is tested by where it really points.
        String base = new File(folderPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        // A trailing separator is added to the prefix so a sibling such as /data/files2/x does not
        // match the base /data/files.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }


    /** Call this in foreground thread. */
    private String getRealPathFromURI(Uri contentUri) {
        // Maps a URI to a file path: content URIs through the MediaStore DATA column, file URIs to
        // their path part, any other scheme to the full URI string.
        String scheme = contentUri.getScheme();
        // compareTo returning 0 means an exact, case-sensitive match with the scheme constant.
        int schemeSSCode = scheme.compareTo(ContentResolver.SCHEME_CONTENT);
        int schemeFSCode = scheme.compareTo(ContentResolver.SCHEME_FILE);
        if (schemeSSCode == 0) {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = Application.getMainActivity().getContentResolver().query(contentUri, proj, null, null, null);
            // Returns null if the provider has no DATA column, no row, or gives a null cursor.
            if (cursor == null)
                return null;
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index < 0 || !cursor.moveToFirst())
                    return null;
                return cursor.getString(column_index);
            }
            finally {
                cursor.close();
            }
        }
        else if (schemeFSCode == 0) {
            return contentUri.getPath();
        }
        else {
            return contentUri.toString();
        }
    }


    /** Call this in foreground thread. */
    private boolean copyContentToFile(Uri uri, File targetFile) {
        // Copies a content URI into targetFile and reports true only if the stream opened and the
        // loop finished; other schemes return false at once.
        boolean rst = false;
        String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
            // Get image from gallery
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = Application.getMainActivity().getContentResolver().openInputStream(uri);
                // A null stream or null target leaves the result false without creating the output
                // file.
                if (inputStream != null && targetFile != null) {
                    outputStream = new FileOutputStream(targetFile);
                    int b;
                    byte[] buff = new byte[4096];
                    do {
                        b = inputStream.read(buff);
                        if (b > 0)
                            outputStream.write(buff, 0, b);
                    } while (b > 0);
                    // Set only after the loop ends, so an exception during the copy leaves the
                    // result false.
                    rst = true;
                }
            }
            catch (Exception ex) {
                // ignore
            }
            finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return rst;
    }



    private String bese64Encode(byte[] imgData) {
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the newlines
        // are removed: 100 bytes give 136 characters in one line.
        byte[] result = android.util.Base64.encode(imgData, android.util.Base64.DEFAULT);
        return new String(result).replaceAll("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // Integer division along the dimension that limits the fit gives the decode sample size:
        // 4000 x 3000 into 1000 x 1000 has ratio 1.33 above 1.0, so 4000 / 1000 = 4.
        float srcRatio = (float)srcWidth / srcHeight;
        float dstRatio = (float)dstWidth / dstHeight;
        // A destination larger than the source yields 0, which BitmapFactory treats as 1; other
        // values are rounded down to a power of two by the decoder.
        if (srcRatio > dstRatio) {
            return srcWidth / dstWidth;
        }
        else {
            return srcHeight / dstHeight;
        }
    }


    /** This method may be called in background thread or UI thread. */
    private Bitmap getScaledBitmap(String path, ImageScalingInfo target, Size limit) {
        // Exif rotation is applied after decoding, and for 90 or 270 degrees the resize target is
        // computed again from the rotated dimensions.
        final boolean exifRotate = true;
        // Decodes a bounded, rotated and exactly scaled Bitmap, or returns null when the result
        // would exceed limit or when decoding fails.
        Size resizeTo = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only decode fills outWidth and outHeight without allocating pixels, giving
        // the source size for the checks below.
        BitmapFactory.decodeFile(path, options);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        Bitmap rst = null;

        try {
            options.inJustDecodeBounds = false;
            if (target != null && !target.isZero()) {
                resizeTo = target.resolve(options.outWidth, options.outHeight);
                if (!resizeTo.hasZeroArea()){
                    // Subsampling during decode keeps memory near the target size; the exact size
                    // is set by the scale step afterwards.
                    options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, resizeTo.getWidth(), resizeTo.getHeight());

                }
            }
            // A requested resize is checked against the limit. With no target scaling, the full
            // image size is checked.
            if (limit != null && !limit.hasZeroArea() && (resizeTo != null ?
                    resizeTo.getWidth() * resizeTo.getHeight() : srcWidth * srcHeight) > limit.getWidth() * limit.getHeight()) {
                // For example, with no target scaling a 5000 x 4000 image (20,000,000 pixels)
                // exceeds a 4096 x 4096 limit (16,777,216) and returns null, sending the caller
                // down the file-based path.
                return null;
            }

            rst = BitmapFactory.decodeFile(path, options);
            if (rst == null)
                return null;

            int rotate = 0;
            if (exifRotate) {
                ExifInterface exif = new ExifInterface(path);
                // A missing orientation tag reads as 1 (normal); only the three pure rotations are
                // applied, and mirrored orientations are left as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotate = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotate = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotate = 270;
                }
            }

            if (rotate != 0) {
                // The rotated copy replaces the decoded Bitmap, which is recycled at once to free
                // its memory.
                Bitmap rstRot = BitmapUtil.rotate(rst, rotate);
                rst.recycle();
                rst = rstRot;
            }

            if (resizeTo != null && !resizeTo.hasZeroArea()) {
                // A 4000 x 3000 source rotated by 90 degrees becomes 3000 x 4000, so the target is
                // resolved with the swapped dimensions to keep the aspect ratio.
                if (rotate == 90 || rotate == 270)
                    resizeTo = target.resolve(srcHeight, srcWidth);
                Bitmap rstScaled = Bitmap.createScaledBitmap(rst, resizeTo.getWidth(), resizeTo.getHeight(), false);
                rst = rstScaled;
            }
        }
        catch (Exception ex) {
            // Any exception yields null, which callers treat the same as an image too large to
            // decode.
            ex.printStackTrace();
            rst = null;
        }

        return rst;
    }

    private String encodeVideoToBase64(String srcPath) {
        FileInputStream fis;
        try {
            File file = new File(srcPath);
            fis = new FileInputStream(file);
            // The buffer is sized from available() and filled by one read call; the whole video is
            // held in memory before encoding.
            byte imgData[] = new byte[fis.available()];
            fis.read(imgData);
            fis.close();
            // Returns the base64 string, or null on any I/O failure, which returnVideoResult
            // reports as a failed read.
            return bese64Encode(imgData);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] fromByteArray(Byte[] bytes) {
        // Unboxes each element into a primitive array of the same length; a null element throws
        // NullPointerException when unboxed.
        byte unboxed[] = new byte[bytes.length];
        for (int i=0; i<bytes.length; i++)
            unboxed[i] = bytes[i];
        return unboxed;
    }

    /** Call this in the foreground thread. */
    private void initInputOptions(String param) {
        // The native parser returns a positional array; each index below has a fixed meaning and
        // element type, and a type that does not match its cast throws ClassCastException.
        Object[] cmds = _getInputOptions(param);

        mIsFromCamera       = (boolean)cmds[0];
        mEnableImage        = (boolean)cmds[1];
        // Video is kept only when image capture is off, so a request enabling both is treated as
        // image-only.
        mEnableVideo        = (boolean)cmds[2] && !mEnableImage;
        mReturnContent      = (boolean)cmds[3];
        mReturnFile         = (boolean)cmds[4];
        mReturnMediaAsFile  = (boolean)cmds[5];
        mSaveToPhotoAlbum   = (boolean)cmds[6];
        mEnableAnnotation   = (boolean)cmds[7];
        // Numbers arrive as Double and are truncated toward zero, so 30.7 becomes 30.
        mVideoMaxDuration   = ((Double)cmds[8]).intValue();
        mVideoQuality       = ((Double)cmds[9]).intValue();
        mFilePath           = (String)cmds[10];

        byte[] bImgScaling = (byte[])cmds[11];
        ByteBuffer buf = ByteBuffer.wrap(bImgScaling);
        // The target scaling block is read in the device's native byte order, while the base64
        // scaling block below is read as little-endian.
        buf.order(ByteOrder.nativeOrder());
        mTargetImgScaling = ImageScalingInfo.fromByteBuffer(buf);

        mWriteToFilePath    = (String)cmds[12];

        bImgScaling = (byte[])cmds[13];
        buf = ByteBuffer.wrap(bImgScaling);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        mBase64ImgDataScaling = ImageScalingInfo.fromByteBuffer(buf);
    }

    /** Call this in foreground thread. */
    private native Object[] _getInputOptions(String param);
}
