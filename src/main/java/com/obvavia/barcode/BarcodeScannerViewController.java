/*
 * Shows a live camera preview under a viewfinder overlay and passes each preview frame to a
 * barcode engine, cropped to the centre rectangle that the overlay marks. startScan checks the
 * camera permission, opens the camera and pushes this controller. surfaceCreated and onResume then
 * call startAnalysing, which enables the formats in the engine, attaches the preview surface and
 * requests a single frame. Each frame reaches decodeWithScannerEngine through the preview
 * listener. A miss requests the next frame at once; a hit notifies the listener and, only in
 * multiple-scan mode, requests the next frame one second later on the main thread. stopAnalysing
 * closes the camera and marks it closed so that the next startAnalysing reopens it, and
 * onDestroyView disposes the views, the camera manager and the engine.
 */
package com.obvavia.barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.ObjectUtil;
import com.obvavia.PermissionHelper;
import com.obvavia.barcode.camera.CameraManager;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.R;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.HardwareUtil;
import com.obvavia.ui.StackedViewGroup;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.util.Arrays;
import java.util.EnumSet;

public class BarcodeScannerViewController extends ViewController implements BarcodeScanner, SurfaceHolder.Callback
{
    /**
     * In multiple-scan mode, a successful read waits this long before the next frame is requested.
     */
    private final static long BULK_MODE_SCAN_DELAY_MS = 1000;

    /**
     * Action IDs shared by onGetActions and onActionSelected; ACTION_DONE stays hidden until the
     * first successful read.
     */
    private final int ACTION_BACKFACING_CAMERA = 1;
    private final int ACTION_FRONTFACING_CAMERA = 2;
    private final int ACTION_AF_ON = 3;
    private final int ACTION_AF_OFF = 4;
    private final int ACTION_FLASHON = 5;
    private final int ACTION_FLASHOFF = 6;
    private final int ACTION_DONE = 7;

    // By default,  scan in the central 80%, by 50%, of the screen
    private int mImageCropPercentageWidth = 80;
    /**
     * onCreateView passes both percentages to the overlay, and decodeWithScannerEngine reads them
     * again for every frame.
     */
    private int mImageCropPercentageHeight = 50;

    // UI
    private LinearLayout mOuterContainer;
    private SurfaceView mSurfaceView;
    private ViewfinderView mViewfinderView;

    /* The camera, surface and preview hardware is created/controlled by us for analysing,
     * whichever engine is used
     */
    private final CameraManager mCameraManager;

    // Barcode decoders
    private final EnumSet<BarcodeFormat> mDecodeFormats = EnumSet.noneOf(BarcodeFormat.class);

    /**
     * Chosen and initialized in the constructor and destroyed in onDestroyView.
     */
    private IBarcodeScannerEngine mScannerEngine;
    private BarcodeScanner.Listener mListener;
    /**
     * When false, a successful read requests no further frame, so decoding stops until
     * startAnalysing runs again.
     */
    private boolean mMultipleScan;
    /**
     * Counts successful reads over the controller's lifetime and is shown in the viewfinder title.
     */
    private int mScannedCount;
    /**
     * Set by startAnalysing, so stopAnalysing closes the camera once per start even if it is
     * called from several callbacks.
     */
    private boolean mScanning;
    private boolean mStartedAsScanner = false; // true if this view controller was started with startScan()
    private boolean mCameraClosed = false; // true once closeCamera() has run and no camera has been opened since
    /**
     * Boxed but always assigned from primitives, so the unboxing in !mUseFrontCamera gets a value.
     */
    private Boolean mUseFrontCamera;
    private Boolean mFlashOn;
    private boolean mShowDoneAction;

    /**
     * onCreateView registers this listener with the camera manager.
     */
    private final OnPreviewImageAvailableListener mOnPreviewImageAvailableListener = new OnPreviewImageAvailableListener();
    private PermissionHelper mPermissionHelper = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_CAMERA);
    /**
     * A single runnable instance, posted again for each delayed restart.
     */
    private final RestartPreviewRunnable mRestartPreviewRunnable = new RestartPreviewRunnable();
    private ActionItemList mActions;

    /**
     * A camera preview image frame has arrived
     */
    private class OnPreviewImageAvailableListener implements CameraManager.OnPreviewImageAvailableListener
    {
        /**
         * As each camera frame becomes available this gets called with the data
         */
        @Override
        public void onImageAvailable(CameraManager manager, byte data[], Size size)
        {
            // Decoding here also decides whether another frame is requested, so frames arrive one
            // at a time.
            BarcodeScannerViewController.this.decodeWithScannerEngine(data, size.getWidth(), size.getHeight());
        }
    }

    public BarcodeScannerViewController(boolean useGoogleEngine)
    {
        // Defaults to the back camera with the torch off.
        this(useGoogleEngine, false, false );
    }

    public BarcodeScannerViewController(boolean useGoogleEngine, boolean useFrontCamera, boolean flashOn)
    {
        mCameraManager = new CameraManager();

        // true selects the Google engine, otherwise ZBar; init runs at once, so the engine is
        // ready before any frame arrives.
        if (useGoogleEngine)
            mScannerEngine = new BarcodeScannerEngine_Google();
        else
            mScannerEngine = new BarcodeScannerEngine_Zbar();

        mScannerEngine.init();

        mUseFrontCamera = useFrontCamera;
        mFlashOn = flashOn;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        if (mCameraManager != null)
        {
            // Re-aligns the camera with the new orientation before the base class handles the
            // change.
            mCameraManager.adjustCameraOrientation();
        }

        super.onConfigurationChanged(newConfig);
    }

    public void setMultipleScan(boolean multiple)
    {
        mMultipleScan = multiple;
    }

    public void setViewfinderSize(int percentageWidth, int percentageHeight)
    {
        // Out-of-range values are ignored and the previous value is kept; for example,
        // setViewfinderSize(0, 60) leaves the width at 80 and sets the height to 60.
        if (percentageWidth > 0 && percentageWidth <= 100) mImageCropPercentageWidth = percentageWidth;
        if (percentageHeight > 0 && percentageHeight <= 100) mImageCropPercentageHeight = percentageHeight;
    }

    public void setListener(BarcodeScanner.Listener listener)
    {
        mListener = listener;
    }

    public void setDecodeFormats(Iterable<BarcodeFormat> formats)
    {
        // Replaces any earlier set; EnumSet keeps one entry per format, so duplicates collapse.
        mDecodeFormats.clear();
        for (BarcodeFormat format : formats)
        {
            // Requesting UPC_A also enables EAN_13, so [UPC_A] yields {EAN_13, UPC_A}.
            if (format.equals(BarcodeFormat.UPC_A))
            {
                // Enable EAN_13 as well, ahead of UPC_A
                mDecodeFormats.add(BarcodeFormat.EAN_13);
            }

            mDecodeFormats.add(format);
        }
    }

    @Override
    public void setDecodeFormats(BarcodeFormat... formats)
    {
        // The varargs form is wrapped as a list and handled by the Iterable overload.
        this.setDecodeFormats(Arrays.asList(formats));
    }

    private void setDecodeHints()
    {
        // mDecodeFormats is final and initialized, so in practice only the empty check can throw,
        // and it does so at each startAnalysing.
        if (mDecodeFormats == null || mDecodeFormats.isEmpty())
            throw new RuntimeException("Barcode scanner: you have to specify at least one barcode format");

        for (BarcodeFormat format: mDecodeFormats)
        {
            // Formats are only switched on here; nothing in this method turns a format off.
            mScannerEngine.setBarcodeSymbol(format, true);
        }
    }

    // Open the camera.
    private boolean openCamera(boolean useBackFacingCamera)
    {
        // Clears the flag that startAnalysing checks and returns the manager's result, which
        // startScan uses to decide whether to push this controller.
        mCameraClosed = false;
        return mCameraManager.openCamera(useBackFacingCamera);
    }

    private void closeCamera()
    {
        mCameraManager.closeCamera();
        // Set after closing so that the next startAnalysing reopens the camera with the current
        // facing.
        mCameraClosed = true;
    }

    private void startAnalysing()
    {
        // Runs first, so an empty format set throws before any camera work.
        setDecodeHints();

        // Reopen the camera if an earlier stopAnalysing closed it
        if (mCameraClosed)
            openCamera(!mUseFrontCamera);

        // Set before the preview starts, so stopAnalysing still closes the camera when attaching
        // the surface fails.
        mScanning = true;

        // Give camera preview the surface it needs
        if (mCameraManager.setPreviewSurface(mSurfaceView.getHolder()))
        {
            // Every start resets continuous focus, which discards an earlier ACTION_AF_OFF choice.
            mCameraManager.setAutoFocusMode(CameraManager.AUTO_FOCUS_MODE_CONTINUOUS); // periodic auto focus

            mCameraManager.startPreview();
            // Only this first frame is requested here; decodeWithScannerEngine requests every
            // later one.
            requestNextFrame();
        }
        else
        {
            // No frame is requested on this path, so decoding stays idle until the next start.
            UIUtil.showMessage(R.string.main_camera_msg_failtostartpreview);
        }
    }

    private void stopAnalysing()
    {
        // surfaceDestroyed and onPause can both arrive, but only the first call closes the camera.
        if (mScanning)
        {
            mScanning = false;
            closeCamera();
        }
    }

    private void decodeWithScannerEngine(byte[] data, int dataWidth, int dataHeight)
    {
        // Local copies, so the swap below leaves the fields unchanged.
        int cropPercentageWidth = mImageCropPercentageWidth;
        int cropPercentageHeight = mImageCropPercentageHeight;

        // Swap the crop percentages round if the video is rotated by 90 or 270 degrees
        int degrees = mCameraManager.getVideoRotation();
        if (degrees == 90 || degrees == 270)
        {
            // With a rotation of 90 and the defaults of 80 and 50, a 640x480 frame uses 50% of 640
            // (320) by 80% of 480 (384), placed at (160, 48).
            cropPercentageWidth = mImageCropPercentageHeight;
            cropPercentageHeight = mImageCropPercentageWidth;
        }

        // Calculate the rect to analyse, inside the image
        int cropWidth = cropPercentageWidth * dataWidth / 100;
        // Integer division truncates; with no rotation, a 640x480 frame at 80 and 50 gives 512x240
        // at (64, 120), and percentages of 100 or less keep the rectangle inside the image.
        int cropHeight = cropPercentageHeight * dataHeight / 100;
        int cropX = (dataWidth - cropWidth) / 2;
        int cropY = (dataHeight - cropHeight) / 2;

        // A null result means nothing was decoded in the rectangle.
        BarcodeScanResult result = mScannerEngine.scanImage(data,dataWidth,dataHeight, cropX, cropY,cropWidth,cropHeight);

        boolean success = (result != null);
        if (success)
        {
            mScannedCount++;
            // Same lock as requestNextFrame and onDestroyView, which nulls mViewfinderView while
            // holding it.
            synchronized (this)
            {
                if (mViewfinderView != null)
                    mViewfinderView.setTitle(AppResourceManager.getString(R.string.main_barcodescanner_scanned) + ": " + mScannedCount);
            }

            // Notify listener
            if (mListener != null)
                mListener.onRead(this, result, "BUILTIN");

            // Runs once, at the first read; mShowDoneAction stops later reads from invalidating
            // the actions again.
            if (mActions != null && !mShowDoneAction)
            {
                mShowDoneAction = true;
                mActions.setActionVisible(ACTION_DONE, true);
                invalidateActions();
            }
        }

        // Get another frame if needed
        if (!success)
        {
            // Each failed frame requests the next one immediately. A success in single-scan mode
            // takes neither branch, so capture stops.
            requestNextFrame();
        }
        else if (mMultipleScan)
        {
            // Delay before the next scan in bulk mode
            restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
        }
    }

    private void requestNextFrame()
    {
        // drawViewfinder discards any result bitmap and invalidates the overlay, so the laser line
        // steps its alpha once per requested frame.
        mCameraManager.requestPreviewFrame();

        synchronized (this)
        {
            if (mViewfinderView != null)
                mViewfinderView.drawViewfinder();
        }
    }

    private void restartPreviewAfterDelay(long delayMS)
    {
        // The runnable runs on the main thread after the delay.
        Application.runOnMainThreadWithDelay(mRestartPreviewRunnable, delayMS);
    }

    private class RestartPreviewRunnable implements Runnable
    {
        @Override public void run()
        {
            requestNextFrame();
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        Context ctx = this.getContext();

        // Registered before the surface exists, so the frame requested by the first startAnalysing
        // reaches decoding.
        mCameraManager.setOnPreviewImageAvailableListener(mOnPreviewImageAvailableListener);

        // Container for the surface and other widgets
        StackedViewGroup outerContainer = new StackedViewGroup(ctx);
        // Keeps the surface drawing beneath the overlay instead of hiding it.
        outerContainer.setKeepAllViewsVisible(true); // Keep all stacked views visible

        // Viewfinder displays the barcode scan guides over the surface
        mViewfinderView = new ViewfinderView(ctx);
        // The overlay uses the unrotated percentages; decodeWithScannerEngine swaps them for
        // rotated video.
        mViewfinderView.setRectPercentageSize(mImageCropPercentageWidth, mImageCropPercentageHeight);
        mViewfinderView.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override public boolean onTouch(View view, MotionEvent event)
                    {
                        // A tap triggers one focus pass; returning false leaves the touch event
                        // unconsumed.
                        mCameraManager.doOneShotFocus();
                        return false;
                    }
                }
        );

        // Outer vertical container
        mOuterContainer = new LinearLayout(ctx);
        mOuterContainer.setOrientation(LinearLayout.VERTICAL);

        // Surface. Camera attaches to this. This receives the camera image feed.
        mSurfaceView = new SurfaceView(ctx);
        SurfaceHolder holder = mSurfaceView.getHolder();
        // These surface callbacks drive startAnalysing and stopAnalysing.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        // Children to the outer container view
        outerContainer.addView(mSurfaceView); // Access direct to surface for analysis. Added first to be beneath all others
        outerContainer.addView(mViewfinderView); // Needs to be after surface to go over the top

        // Put the outer container in a parent, and give it a weight,  so that it can be resized
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        // A height of 0 with weight 1 makes the stack fill the remaining vertical space.
        mOuterContainer.addView(outerContainer,lp);

        return mOuterContainer;
    }

    @Override
    protected void onDestroyView()
    {
        mSurfaceView = ObjectUtil.dispose(mSurfaceView);
        mOuterContainer = ObjectUtil.dispose(mOuterContainer);

        // Locked so that a decode running at the same time sees either the view or null.
        synchronized (this) {
            mViewfinderView = ObjectUtil.dispose(mViewfinderView);
        }

        // The camera and engine are released here, not in destroy().
        mCameraManager.dispose();

        if (mListener != null)
        {
            // onShutdown fires only when a listener is set, and the flag is cleared only in that
            // case.
            mStartedAsScanner = false;
            mListener.onShutdown(this);
        }

        // Stop the barcode engine
        mScannerEngine.destroy();
    }

    @Override
    protected ActionItemList onGetActions()
    {
        // Devices with both cameras also get the switch actions; the list is built once, and later
        // calls only update visibility.
        if (HardwareUtil.hasBackFacingCamera() && HardwareUtil.hasFrontFacingCamera())
        {
            if (mActions == null)
            {
                ActionItem[] aiarray = new ActionItem[]
                        {
                                new ActionItem(ACTION_BACKFACING_CAMERA, R.string.main_camera_cmd_backfacing),
                                new ActionItem(ACTION_FRONTFACING_CAMERA, R.string.main_camera_cmd_frontfacing),
                                new ActionItem(ACTION_AF_ON, R.string.main_camera_cmd_autofocuson),
                                new ActionItem(ACTION_AF_OFF, R.string.main_camera_cmd_autofocusoff),
                                new ActionItem(ACTION_FLASHON, R.string.main_camera_cmd_flashon),
                                new ActionItem(ACTION_FLASHOFF, R.string.main_camera_cmd_flashoff),
                                new ActionItem(ACTION_DONE, R.string.main_cmd_done),
                        };

                mActions = new ActionItemList(aiarray);
                mActions.setActionVisible(ACTION_BACKFACING_CAMERA,false);
                mActions.setActionVisible(ACTION_FRONTFACING_CAMERA,true);
                mActions.setActionVisible(ACTION_DONE,false);
            }
        } else
        {
            if (mActions == null)
            {
                ActionItem[] aiarray = new ActionItem[]
                        {
                                new ActionItem(ACTION_AF_ON, R.string.main_camera_cmd_autofocuson),
                                new ActionItem(ACTION_AF_OFF, R.string.main_camera_cmd_autofocusoff),
                                new ActionItem(ACTION_FLASHON, R.string.main_camera_cmd_flashon),
                                new ActionItem(ACTION_FLASHOFF, R.string.main_camera_cmd_flashoff),
                                new ActionItem(ACTION_DONE, R.string.main_cmd_done),
                        };

                mActions = new ActionItemList(aiarray);
                mActions.setActionVisible(ACTION_DONE, false);
            }
        }

        // AF_ON shows in one-shot mode and AF_OFF in continuous mode; any other mode hides both.
        if (mCameraManager.isAutoFocusSupported())
        {
            // Set auto focus actions based on auto focus state (1 = auto, 2 = periodic auto)
            int afmode = mCameraManager.getAutoFocusMode();
            mActions.setActionVisible(ACTION_AF_ON,afmode == CameraManager.AUTO_FOCUS_MODE_ONESHOT);
            mActions.setActionVisible(ACTION_AF_OFF,afmode == CameraManager.AUTO_FOCUS_MODE_CONTINUOUS);
        }
        else
        {
            // No auto-focus capability
            mActions.setActionVisible(ACTION_AF_ON,false);
            mActions.setActionVisible(ACTION_AF_OFF,false);
        }

        if (!mCameraManager.hasTorch())
        {
            mActions.setActionVisible(ACTION_FLASHON, false);
            mActions.setActionVisible(ACTION_FLASHOFF, false);
        } else
        {
            // The flash actions follow the torch's current state, so invalidateActions after
            // switching flips them.
            mActions.setActionVisible(ACTION_FLASHON, !mCameraManager.isTouchOn());
            mActions.setActionVisible(ACTION_FLASHOFF, mCameraManager.isTouchOn());
        }

        // Offers whichever camera is not in use.
        mActions.setActionVisible(ACTION_BACKFACING_CAMERA,mUseFrontCamera);
        mActions.setActionVisible(ACTION_FRONTFACING_CAMERA,!mUseFrontCamera);

        return mActions;
    }

    @Override
    protected void onActionSelected(ActionItem action)
    {
        switch (action.getID())
        {
            case ACTION_BACKFACING_CAMERA: // Switch to back-facing camera
            {
                // Stopping closes the camera and sets mCameraClosed; openCamera clears it, so
                // startAnalysing keeps the camera just opened. mUseFrontCamera is updated after it
                // has been used.
                stopAnalysing();
                openCamera(true);
                startAnalysing();
                mUseFrontCamera = false;
                invalidateActions();
                break;
            }
            case ACTION_FRONTFACING_CAMERA: // Switch to front-facing camera
            {
                stopAnalysing();
                openCamera(false);
                startAnalysing();
                mUseFrontCamera = true;
                invalidateActions();
                break;
            }
            case ACTION_AF_ON: // Auto focus on
            {
                // Toggles the visibility directly; onGetActions would derive the same from the new
                // mode.
                mCameraManager.setAutoFocusMode(CameraManager.AUTO_FOCUS_MODE_CONTINUOUS); // periodic auto focus
                mActions.setActionVisible(ACTION_AF_ON, false);
                mActions.setActionVisible(ACTION_AF_OFF, true);
                invalidateActions();
                break;
            }
            case ACTION_AF_OFF: // Auto focus off
            {
                mCameraManager.setAutoFocusMode(CameraManager.AUTO_FOCUS_MODE_ONESHOT); // single auto focus
                mActions.setActionVisible(ACTION_AF_ON, true);
                mActions.setActionVisible(ACTION_AF_OFF, false);
                invalidateActions();
                break;
            }
            case ACTION_FLASHON: // Turn torch on
            {
                mCameraManager.switchTorch(true);
                invalidateActions();
                break;
            }
            case ACTION_FLASHOFF: // Turn torch off
            {
                mCameraManager.switchTorch(false);
                invalidateActions();
                break;
            }
            case ACTION_DONE: // Finish scanning
            {
                // Notifies the listener and pops this controller.
                stopScan();
                break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        // A controller started through startScan ends the whole scan on pause; otherwise only the
        // camera is released.
        if (mStartedAsScanner)
            stopScan();
        else
            stopAnalysing();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // surfaceCreated also calls startAnalysing, so both paths can run one after the other.
        startAnalysing();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Let the camera know about the new resolution
        if (holder != null)
        {
            int width = holder.getSurfaceFrame().width();
            int height = holder.getSurfaceFrame().height();

            if (width > 0 && height > 0)
            {
                mCameraManager.setPreviewSurfaceResolution(width, height);
            }
        }

        // Runs even when holder is null or reports an empty frame.
        startAnalysing();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Losing the surface releases the camera.
        stopAnalysing();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (width > 0 && height > 0)
        {
            mCameraManager.setPreviewSurfaceResolution(width, height);
        }
    }

    /*** BARCODE SCANNER INTERFACE ***/

    @Override
    public void initAsync(BarcodeScanner.BarcodeScannerInitListener listener)
    {
        // no async init routine here
    }

    @Override
    public boolean startScan()
    {
        // Without permission it asks for it and returns false; this method does not retry after
        // the request.
        boolean hasCameraPermission = mPermissionHelper.checkPermission();
        boolean wentLive = false;

        if (hasCameraPermission)
        {
            // Open the selected camera
            wentLive = openCamera(!mUseFrontCamera);
            if (wentLive)
            {
                // Applies the constructor's flash setting once the camera is open.
                mCameraManager.switchTorch(mFlashOn);
                mStartedAsScanner = true;
                // The controller is pushed only after the camera opens.
                Application.getMainActivity().pushViewController(this); // Push self onto the view controller stack
            }
        }
        else
        {
            mPermissionHelper.requestPermission(); // Ask for permission
        }

        // false when permission is missing or the camera failed to open.
        return wentLive;
    }

    @Override
    public void stopScan()
    {
        // Notify listener, and get removed from view controller stack
        if (mListener != null)
            mListener.onFinished(this);

        // Called after the listener has been told, so onFinished runs before onShutdown from
        // onDestroyView.
        popViewController();
    }

    @Override
    public void destroy()
    {
        // Camera close,  and any decoders close/destroyed happen in onDestroyView(), after we have been removed from the view controller stack
    }
}
