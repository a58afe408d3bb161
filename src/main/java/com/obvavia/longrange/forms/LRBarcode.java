/*
 * Binds a barcode form element to its model, which is read and written through native calls keyed
 * by peer(). It shows the element either as a single-line text field or as a list with scan and
 * stop buttons, chosen by the model's multiple-entries flag. Scans start through performAction
 * using one of three scanners: a camera controller built from model settings, an external device
 * scanner loaded by class name, or a manual scanner created when the user types. While mScanner is
 * set, no second scan can start. Reads flow through InternalListener to the current entry view,
 * and the shutdown callback clears mScanner and, if anything was read, writes the entries back to
 * the model.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.IntEnumUtil;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.barcode.BarcodeScannerViewController;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.Font;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class LRBarcode extends LRElement {

    /**
     * Action IDs are shared by the element's action items and the multiple-entry toolbar buttons,
     * so both kinds of control end up in performAction.
     */
    private static final int ACTION_STARTSCAN = 1;
    private static final int ACTION_STOPSCAN = 2;
    /**
     * These action items are static, so all barcode elements share them. The single-entry view
     * shows mScanAction while idle and mStopAction while a scan runs.
     */
    private static final ActionItem mScanAction = new ActionItem(ACTION_STARTSCAN, R.drawable.scan, 1);
    private static final ActionItem mStopAction = new ActionItem(ACTION_STOPSCAN, R.drawable.stop_scan, 1);

    /**
     * The toolbar buttons of the multiple-entry view use the same IDs, so InternalListener.action
     * can pass them straight to performAction.
     */
    private final Toolbar.ButtonItem mScanButton = new Toolbar.ButtonItem(ACTION_STARTSCAN, R.string.main_barcodescanner_button_startscanning, R.drawable.scan);
    private final Toolbar.ButtonItem mStopButton = new Toolbar.ButtonItem(ACTION_STOPSCAN, R.string.main_barcodescanner_button_stopscanning, R.drawable.stop_scan);

    /**
     * Set in visualise when the model names a supported device. While it is non-null, a start
     * request uses it instead of building a camera controller.
     */
    BarcodeScanner mExternalScanner;
    /**
     * This is the scanner currently active. Null means canStartScan allows a new start, and
     * onShutdown sets it back to null through scanEnded.
     */
    private BarcodeScanner mScanner;
    private final LRBarcode.InternalListener mInternalListener = new LRBarcode.InternalListener();
    /**
     * Both entry views are built up front. visualiseMultipleEntries decides which one is the inner
     * view, and barcodeEntryView() casts whichever is current.
     */
    private final SingleEntryView mSingleEntryView = new SingleEntryView(getContext());
    private final MultipleEntryView mMultipleEntryView = new MultipleEntryView(getContext());
    /**
     * Set by every read, cleared when presentScanner starts a session and after write-back on
     * shutdown. This way the model is only written when a session actually read something.
     */
    private boolean mModified;
    private Font mTextFont;
    /**
     * The UNDEFINED sentinel means both views keep their default text color.
     */
    private int mTextColor = ColorUtil.UNDEFINED;

    /**
     * The decoded font is only applied to the views on the next visualise call.
     */
    protected void NI_updatePropertyFont(ByteBuffer fontBytes) {
        mTextFont = Font.fromByteBuffer(fontBytes);
    }

    protected void NI_updatePropertyTextColor(int color) {
        mTextColor = color;
    }

    /**
     * Returns the current inner view, which is one of the two entry views.
     */
    protected View view() {
        return getInnerView();
    }

    @Override
    protected void visualise() {
        super.visualise();

        // The view is switched before the value is loaded, so the model value always lands in the
        // view that is now current.
        visualiseMultipleEntries();

        visualiseValue();

        final String hint = _getPlaceHolderText(peer());
        mSingleEntryView.setHint(hint);
        mMultipleEntryView.setPlaceholder(hint);

        if (!ColorUtil.isUndefined(mTextColor)) {
            mSingleEntryView.setTextColor(mTextColor);
            mMultipleEntryView.setTextColor(mTextColor);
        }

        if (mTextFont != null) {
            mSingleEntryView.setTextFont(mTextFont);
            mMultipleEntryView.setFont(mTextFont);
        }

        final int dataType = _getInputDataType(peer());
        mSingleEntryView.setDataType(dataType);

        // Auto-start fires once, because the flag is cleared in the model right after the start
        // request. On the first visualise this runs before the external device is probed, so
        // mExternalScanner is still null and a camera controller is started.
        if (getAutoStartInModel()) {
            performAction(ACTION_STARTSCAN);
            setAutoStartInModel(false);
        }

        // Only the first setting is used, matched case-insensitively. Any other value leaves
        // className null, and no external scanner is created.
        final String[] settings = _getExternalDeviceSettings(peer());
        if (settings != null && settings.length > 0) {
            String className = null;
            final String firstSetting = settings[0];
            if ("bht".equalsIgnoreCase(firstSetting)) {
                className = "com.obvavia.barcode.bht.BHTScanner";
            } else if ("honeywell".equalsIgnoreCase(firstSetting)) {
                className = "com.obvavia.barcode.honeywell.HoneywellScanner";
            } else if ("zebra".equalsIgnoreCase(firstSetting)) {
                className = "com.obvavia.barcode.zebra.ZebraScanner";
            }
            Application.trace("Barcode - probe external scanner, class name is:" + className);
            if (className != null) {
                try {
                    // The class is loaded by name and built with its no-argument constructor. A
                    // missing class or a failing constructor is caught and printed, and
                    // mExternalScanner keeps its previous value.
                    final Class<?> cls = Class.forName(className);
                    final Object obj = cls.getConstructor().newInstance();
                    if (obj != null && obj instanceof BarcodeScanner) {
                        mExternalScanner = (BarcodeScanner) obj;
                        mExternalScanner.setListener(mInternalListener);
                        mExternalScanner.setMultipleScan(this.getMultipleEntriesInModel());
                        // When no scan is active, the external scanner becomes mScanner
                        // immediately. canStartScan then returns false until a shutdown callback
                        // runs scanEnded.
                        if (canStartScan()) {
                            mScanner = mExternalScanner;
                        }
                        // Initialisation finishes asynchronously. Only a failure that carries a
                        // message is reported to the user; a success ignores the data.
                        mExternalScanner.initAsync(new BarcodeScanner.BarcodeScannerInitListener() {
                            @Override
                            public void onFinished(boolean success, String data) {
                                if (!success && data != null) {
                                    UIUtil.showError(data);
                                }
                            }
                        });
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isInNextFocusSequence() {
        final View view = getInnerView();
        // Only the single-entry text field takes part in the next-focus sequence, and only while
        // it is enabled and visible.
        return view == mSingleEntryView && view.isEnabled() && view.getVisibility() == View.VISIBLE;
    }

    @Override
    public void requestFocus(LRElement fromElement) {
        // The view is made focusable, also in touch mode, before requesting focus. fromElement is
        // not used.
        final View view = getInnerView();
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }

    @Override
    protected void finaliseEditing() {
        // Stopping first lets the scanner's shutdown callback run scanEnded and, if needed, the
        // write-back before destroy is called.
        performAction(ACTION_STOPSCAN);

        if (mScanner != null) {
            mScanner.destroy();
        }
    }

    protected BarcodeEntryView barcodeEntryView() {
        return (BarcodeEntryView) view();
    }

    protected boolean getMultipleEntriesInModel() {
        return _getMultipleEntries(peer());
    }

    protected boolean getAllowDuplicateInModel() {
        return _getAllowDuplicate(peer());
    }

    protected boolean getAutoStartInModel() {
        return _getAutoStart(peer());
    }

    protected void setAutoStartInModel(boolean value) {
        _setAutoStart(peer(), value);
    }

    protected void playBeepAndVibrationInModel() {
        _playBeepAndVibration(peer());
    }

    private void visualiseMultipleEntries() {
        final boolean usedForMultipleEntry = getMultipleEntriesInModel();
        // Each branch acts only when the current view differs, so repeated visualise calls don't
        // rebuild anything. Single mode gets the scan action; multiple mode gets none and uses its
        // own toolbar buttons instead.
        if (!usedForMultipleEntry && getInnerView() != mSingleEntryView) {
            setInnerViewAndActions(mSingleEntryView, mScanAction);
        }
        if (usedForMultipleEntry && getInnerView() != mMultipleEntryView) {
            setInnerViewAndActions(mMultipleEntryView);
        }
    }

    private void visualiseValue() {
        barcodeEntryView().setBarcodeValues(getBarcodeValueInModel());
    }

    private void presentScanner(BarcodeScanner scanner) {
        // Requests are ignored while a scanner is active. Clearing mModified ties the write-back
        // to this session's reads, and scanStarted runs only if startScan reports success.
        if (canStartScan()) {
            mModified = false;
            boolean scanOK = scanner.startScan();
            if (scanOK) {
                scanStarted(scanner);
            }
        }
    }

    private void stopScanner() {
        if (mScanner != null) {
            mScanner.stopScan();
        }
    }

    private boolean canStartScan() {
        return mScanner == null;
    }

    private void scanStarted(BarcodeScanner scanner) {
        // The listener, decode formats and multiple-scan flag are applied only after the start
        // succeeded. Then the entry view switches its stop/scan controls.
        mScanner = scanner;
        mScanner.setListener(mInternalListener);
        mScanner.setDecodeFormats(getEnabledBarcodeFormatsInModel());
        mScanner.setMultipleScan(getMultipleEntriesInModel());
        barcodeEntryView().scanStarted();
    }

    private void scanEnded() {
        // Called from the shutdown callback. Clearing mScanner lets the next start request
        // through.
        mScanner = null;
        barcodeEntryView().scanEnded();
    }

    private BarcodeFormat[] getEnabledBarcodeFormatsInModel() {
        ArrayList<BarcodeFormat> entries = new ArrayList<BarcodeFormat>();
        final int[] IDs = _getEnabledBarcodeFormats(peer());
        BarcodeFormat item;
        for (int id : IDs) {
            // IDs that don't map to a format yield null and are skipped.
            item = IntEnumUtil.toEnumValue(id, BarcodeFormat.values(), null);
            if (item != null)
                entries.add(item);
        }

        // If no IDs are enabled, or none of them map to a format, UPC_A becomes the only decode
        // format.
        if (entries.size() == 0)
            entries.add(BarcodeFormat.UPC_A);
        return entries.toArray(new BarcodeFormat[entries.size()]);
    }

    private void setBarcodeValueInModel(ArrayList<BarcodeItem> items) {
        // Each item becomes three strings: value, source and format number. Nulls become "" and
        // UNKNOWN, so an item ("123", null, null) is stored as {"123", "", text of
        // UNKNOWN.toInt()}.
        final ArrayList<Object[]> values = new ArrayList<Object[]>();
        for (BarcodeItem item : items) {
            values.add(new String[]{item.mValue != null ? item.mValue : "", item.mSource != null ? item.mSource : "",
                    Integer.toString((item.mBarcodeType != null ? item.mBarcodeType : BarcodeFormat.UNKNOWN).toInt())});
        }
        _setValue(peer(), values.toArray());
    }

    private String[] getBarcodeValueInModel() {
        return _getValue(peer());
    }

    private void performAction(int actionID) {
        switch (actionID) {
            // Without an external scanner, a new camera controller is built from the current model
            // settings on every start. A scanner engine or camera position of 2 selects the Google
            // engine or the front camera.
            case ACTION_STARTSCAN:
                if (mExternalScanner == null) {
                    boolean useGoogleEngine = _getScannerEngine(peer()) == 2;
                    boolean useFrontCamera = _getCameraPosition(peer()) == 2;
                    boolean isFlashOn = _getFlashOn(peer());
                    int width = _getViewfinderWidth(peer());
                    int height = _getViewfinderHeight(peer());
                    BarcodeScannerViewController controller = new BarcodeScannerViewController(useGoogleEngine, useFrontCamera, isFlashOn);
                    controller.setViewfinderSize(width, height);
                    presentScanner(controller);
                } else if (mExternalScanner != null && canStartScan()) {
                    boolean scanOK = mExternalScanner.startScan();
                    if (scanOK) {
                        scanStarted(mExternalScanner);
                    }
                }
                break;
            case ACTION_STOPSCAN:
                // This only asks the scanner to stop. mScanner is cleared later, when the
                // scanner's shutdown callback arrives.
                stopScanner();
        }
    }

    @Override
    protected void onActionSelected(ActionItem item) {
        performAction(item.getID());
    }

    private native String _getPlaceHolderText(long controlPeer);

    private native boolean _getMultipleEntries(long controlPeer);

    private native boolean _getAllowDuplicate(long controlPeer);

    private native boolean _getAutoStart(long controlPeer);

    private native void _setAutoStart(long controlPeer, boolean value);

    private native void _playBeepAndVibration(long controlPeer);

    private native int[] _getEnabledBarcodeFormats(long controlPeer);

    private native String[] _getValue(long controlPeer);

    private native int _getInputDataType(long controlPeer);

    private native int _getScannerEngine(long controlPeer);

    private native int _getCameraPosition(long controlPeer);

    private native boolean _getFlashOn(long controlPeer);

    private native int _getViewfinderWidth(long controlPeer);

    private native int _getViewfinderHeight(long controlPeer);

    private native void _setValue(long controlPeer, Object[] objects);

    private native String[] _getExternalDeviceSettings(long controlPeer);

    /**
     * Holds one read: its text, the source tag the scanner gave, and its format.
     */
    private class BarcodeItem {

        public BarcodeFormat mBarcodeType;
        public String mValue;
        public String mSource;

        public BarcodeItem(String value, String source, BarcodeFormat type) {
            mValue = value;
            mSource = source;
            mBarcodeType = type;
        }
    }

    /**
     * The common surface of both entry views. LRBarcode reaches the current view only through
     * barcodeEntryView() and these methods.
     */
    private interface BarcodeEntryView {
        void setBarcodeValues(String[] values);

        ArrayList<BarcodeItem> getBarcodeValues();

        void onBarcodeRead(String value, String source, BarcodeFormat format);

        void scanStarted();

        void scanEnded();
    }

    /**
     * The field acts as its own input filter, which lets it notice typing, start a manual scan,
     * and reject edits while another scanner is active.
     */
    private class SingleEntryView extends EditTextBase implements BarcodeEntryView, InputFilter {

        /**
         * True between the view's scanStarted and scanEnded calls.
         */
        private boolean mInput;
        /**
         * The last read taken by this view. It stays null until a read arrives.
         */
        private BarcodeItem mValues;

        /**
         * The filter array is installed only while the field has focus; otherwise no filters are
         * set.
         */
        private final InputFilter[] mEditFilters = new InputFilter[]{this};
        private final InputFilter[] mNoFilters = new InputFilter[0];

        public SingleEntryView(Context context) {
            super(context);
            this.setSingleLine();
            setImeOptions(EditorInfo.IME_ACTION_DONE);
            this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done key ends a manual scan only, which lets ManualBarcodeScanner report
                    // the typed text. For any other scanner the key is left to default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE && mScanner instanceof ManualBarcodeScanner) {
                        performAction(ACTION_STOPSCAN);
                        return true;
                    }
                    return false;
                }
            });

            this.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clearing the field stops the scan. For a manual scan, stopScan then sees
                    // empty text and reports no read, only finish and shutdown.
                    if (s.length() == 0) {
                        performAction(ACTION_STOPSCAN);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * Filters are removed while text is set in code, so a programmatic value neither starts a
         * manual scan nor gets rejected. The previous filters are restored afterwards.
         */
        private void setTextProgrammatically(String text) {
            final InputFilter[] oldFilters = this.getFilters();
            setFilters(mNoFilters);
            setText(text);
            setFilters(oldFilters);
        }

        @Override
        public void setBarcodeValues(String[] values) {
            // Only the first model value is shown. A null or empty array leaves the text
            // unchanged.
            if (values != null && values.length > 0) {
                setTextProgrammatically(values[0]);
            }
        }

        @Override
        public void onBarcodeRead(String value, String source, BarcodeFormat format) {
            mValues = new BarcodeItem(value, source, format);
            setTextProgrammatically(value);
        }

        @Override
        public ArrayList<BarcodeItem> getBarcodeValues() {
            // Always returns a one-element list, whose item is null if this view has taken no
            // read.
            ArrayList<BarcodeItem> items = new ArrayList<BarcodeItem>();
            items.add(mValues);
            return items;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When the element is not interactive, touches are swallowed. A disabled field
            // forwards them to the element's own handler and reports whether that handler consumed
            // them.
            if (LRBarcode.this.getInteractionEnabled()) {
                if (getInnerView().isEnabled()) {
                    return super.onTouchEvent(event);
                } else {
                    ViewHandlingTouchEvent.TouchEventInfo tInfo = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
                    LRBarcode.this.handleTouchEvent(tInfo, true);
                    return tInfo.isHandled();
                }
            } else {
                return true;
            }
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction,
                                      Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);

            // Gaining focus installs the filter and forces the keyboard when input is allowed.
            // Losing focus ends a manual scan, which may write the value, then removes the filter
            // and hides the keyboard.
            if (focused) {
                setFilters(mEditFilters);
                if (LRBarcode.this.getInteractionEnabled() && this.isEnabled()) {
                    final InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
                }
            } else {
                if (mScanner instanceof ManualBarcodeScanner) {
                    mScanner.stopScan();
                }
                setFilters(mNoFilters);
                final InputMethodManager imm = (InputMethodManager)
                        Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        @Override
        public void scanStarted() {
            mInput = true;
            LRBarcode.this.setActions(mStopAction);
        }

        @Override
        public void scanEnded() {
            mInput = false;
            LRBarcode.this.setActions(mScanAction);
        }

        // Typing starts a manual scan; while another scanner is active, edits are rejected.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null accepts an edit, and returning the replaced slice of dest keeps the
            // old text. For example, with "12" shown and a camera scan running, typing "3" at the
            // end gives dstart = dend = 2, an empty slice, and no change. When the element is not
            // ready for interaction, every edit is accepted.
            if (LRBarcode.this.isReadyForUserInteraction()) {
                if (!mInput && mScanner == null) {
                    final ManualBarcodeScanner scanner = new ManualBarcodeScanner(this);
                    presentScanner(scanner);
                }
                if (!(mScanner instanceof ManualBarcodeScanner))
                    return dest.subSequence(dstart, dend);
            }
            return null;
        }

        /**
         * Data types other than the five below keep plain text input.
         */
        public void setDataType(int dataType) {
            int inputType = InputType.TYPE_CLASS_TEXT;
            switch (dataType) {
                case InputDataType.UNSPECIFIED:
                    inputType = InputType.TYPE_CLASS_TEXT;
                    break;
                // NUMBER allows signed decimals, while WHOLENUMBER further down allows signed
                // values without a decimal point.
                case InputDataType.NUMBER:
                    inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER;
                    break;
                case InputDataType.PHONE_NUMBER:
                    inputType = InputType.TYPE_CLASS_PHONE;
                    break;
                case InputDataType.EMAIL:
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                case InputDataType.WHOLENUMBER:
                    inputType = InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER;
                    break;
            }
            setInputType(inputType);
        }

    }

    /**
     * A vertical stack of a placeholder, a list of read values and a scan/stop toolbar. reloadData
     * shows either the placeholder or the list.
     */
    private class MultipleEntryView extends LinearLayout implements BarcodeEntryView {
        private final TextView mPlaceholder;
        private final ListView mListView;
        private final Toolbar mToolbar;
        private final ArrayList<BarcodeItem> mValues = new ArrayList<BarcodeItem>();

        public MultipleEntryView(Context context) {
            super(context);

            this.setOrientation(LinearLayout.VERTICAL);
            mListView = new ListView(context);
            final Toolbar toolbar = new Toolbar(context);
            toolbar.setAlignment(HorizontalAlignment.CENTER);
            toolbar.setDisplayText(true);
            toolbar.setItems(new Toolbar.ButtonItem[]{mScanButton, mStopButton});
            toolbar.setOnActionListener(mInternalListener);
            // The stop button stays hidden until scanStarted swaps it with the scan button.
            toolbar.showItem(mStopButton, false);
            mToolbar = toolbar;
            mPlaceholder = new TextView(context);
            mPlaceholder.setPadding(10, 10, 0, 0);
            mPlaceholder.setEnabled(false);

            // The placeholder and the list have the same weight, and only one of them is visible
            // at a time, so the visible one fills the space above the toolbar.
            this.addView(mPlaceholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            this.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            this.addView(mToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

            reloadData();
        }

        public void setBarcodeValues(String[] values) {
            mValues.clear();
            if (values != null) {
                for (String value : values) {
                    // Values from the model get an empty source and the UNKNOWN format. A later
                    // write-back stores these for the older entries.
                    mValues.add(new BarcodeItem(value, "", BarcodeFormat.UNKNOWN));
                }
            }
            reloadData();
        }

        public void setPlaceholder(String placeholder) {
            mPlaceholder.setText(placeholder);
        }

        public void setFont(Font font) {
            if (font != null) {
                font.applyTo(mPlaceholder);
            }
        }

        public void setTextColor(int color) {
            if (!ColorUtil.isUndefined(color)) {
                mPlaceholder.setTextColor(color);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Only the toolbar items are enabled or disabled. super is not called, so the layout's
            // own enabled state stays as it is.
            mToolbar.enableAllItem(enabled);
        }

        @Override
        public void onBarcodeRead(String value, String source, BarcodeFormat format) {
            // The duplicate check compares text only. If "ABC" is already listed, a new read of
            // "ABC" in another format is dropped when the model disallows duplicates.
            if (!getAllowDuplicateInModel()) {
                boolean found = false;
                for (BarcodeItem item : mValues) {
                    if (item != null && item.mValue.equals(value)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mValues.add(new BarcodeItem(value, source, format));
                }
            } else {
                mValues.add(new BarcodeItem(value, source, format));
            }
            reloadData();
        }

        private void reloadData() {
            // A new adapter is built from the current values on every reload.
            if (mValues.size() > 0) {
                mPlaceholder.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                final ArrayList<Object> strings = new ArrayList<Object>();
                for (BarcodeItem item : mValues) {
                    strings.add(item.mValue);
                }
                final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getContext(), R.layout.barcode_listview_item, strings.toArray());
                mListView.setAdapter(adapter);
            } else {
                mPlaceholder.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }

        public ArrayList<BarcodeItem> getBarcodeValues() {
            // Returns the live list rather than a copy, so the write-back sees every entry the
            // view holds.
            return mValues;
        }

        @Override
        public void scanStarted() {
            mToolbar.showItem(mScanButton, false);
            mToolbar.showItem(mStopButton, true);
        }

        @Override
        public void scanEnded() {
            mToolbar.showItem(mScanButton, true);
            mToolbar.showItem(mStopButton, false);
        }
    }

    /**
     * Treats text typed into the field as a scan. It has no device to initialise, decode formats
     * or multiple-scan mode, and it reports the result only when stopped.
     */
    private class ManualBarcodeScanner implements BarcodeScanner {

        private final EditText mTextBox;
        private String mInitialEditingValue;
        private Listener mListener;

        public ManualBarcodeScanner(EditText textBox) {
            mTextBox = textBox;
        }

        @Override
        public void initAsync(BarcodeScannerInitListener finishListener) {

        }

        @Override
        public void setListener(Listener listener) {
            mListener = listener;
        }

        @Override
        public void setDecodeFormats(BarcodeFormat... formats) {
            //this is only manual, not relating to the barcode formats
        }

        @Override
        public void setMultipleScan(boolean enable) {
        }

        @Override
        public boolean startScan() {
            // The text at start is kept so stopScan can tell whether the user changed it.
            mInitialEditingValue = mTextBox.getText().toString();
            return true;
        }

        @Override
        public void stopScan() {
            final String value = mTextBox.getText().toString();
            // If the text started as "12" and the user typed "123", one read of "123" with source
            // "MANUAL" is reported. Unchanged or empty text reports nothing. Finish and shutdown
            // follow either way, as long as a listener is set.
            final boolean hasNewValue = value != null && value.length() > 0 && !value.equals(mInitialEditingValue);
            if (mListener != null) {
                if (hasNewValue)
                    mListener.onRead(this, new BarcodeScanResult(value, null, null, System.currentTimeMillis()), "MANUAL");
                mListener.onFinished(this);
                mListener.onShutdown(this);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * Receives toolbar button actions and scanner callbacks, and routes both back into the
     * enclosing element.
     */
    private class InternalListener implements Toolbar.OnActionListener, BarcodeScanner.Listener {
        @Override
        public void action(int actionID) {
            performAction(actionID);
        }

        @Override
        public void onRead(BarcodeScanner scanner, BarcodeScanResult data, String source) {
            if (data != null) {
                playBeepAndVibrationInModel();
                barcodeEntryView().onBarcodeRead(data.getText(), source, data.getBarcodeFormat());
                mModified = true;
                // In single-entry mode a camera or device scan stops after the first read. A
                // manual scan keeps running until Done, focus loss or an empty field, and
                // multiple-entry scans continue.
                boolean stopScan = barcodeEntryView() instanceof SingleEntryView && !(mScanner instanceof ManualBarcodeScanner);
                if (stopScan) {
                    scanner.stopScan();
                }
            }
        }

        @Override
        public void onFinished(BarcodeScanner scanner) {

        }

        @Override
        public void onShutdown(BarcodeScanner scanner) {
            // Shutdown ends the session. If it read anything, every entry the current view holds
            // is written to the model, and mModified is cleared first.
            scanEnded();
            if (mModified) {
                mModified = false;
                setBarcodeValueInModel(barcodeEntryView().getBarcodeValues());
            }
        }
    }
}
