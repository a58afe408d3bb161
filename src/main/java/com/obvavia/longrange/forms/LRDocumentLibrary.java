/*
 * Shows a browsable, server-synchronised document library as a list view with a title bar, back
 * button and toolbar, keeping the current folder on a stack of logical paths. The adapter reads a
 * two-section cache (folders, then documents) built lazily from the application file system for
 * the folder on top of the stack. Moving between folders, menu actions and editor completion all
 * clear that cache and notify the adapter. Server work goes through native methods on the peer,
 * and the NI_ completion callbacks refresh the list and then finish any open or share action that
 * was waiting for a download. Native property callbacks set the titles, the root folder and
 * whether the user may create and upload files.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.StringUtil;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.DocumentLibraryItemsActionsViewController;
import com.obvavia.longrange.R;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.SingleViewLayout;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;

import java.io.File;
import java.util.Stack;

public class LRDocumentLibrary extends LRElement {
    /**
     * These values index the first dimension of mFileListCache, so FILE_TYPES (2) is the size of
     * that dimension and of the counters used to build it.
     */
    private static final int FILETYPE_FILE = 0;
    private static final int FILETYPE_DIRECTORY = 1;
    private static final int FILE_TYPES = FILETYPE_DIRECTORY + 1;

    private final static Toolbar.ButtonItem BUTTON_NEW = new Toolbar.ButtonItem(1, R.string.main_documentlibrary_cmd_new, R.drawable.add);
    private final static Toolbar.ButtonItem BUTTON_SYNC = new Toolbar.ButtonItem(2, R.string.main_documentlibrary_cmd_synchronise, R.drawable.synchronize);
    private final static Toolbar.ButtonItem BUTTON_LOCAL = new Toolbar.ButtonItem(3, R.string.main_documentlibrary_cmd_local, R.drawable.tablet);
    // The tag of each "new" button is the content type of the item to create.
    private final static CommonDialog.ButtonItem BUTTON_NEWFOLDER = new CommonDialog.ButtonItem(1, R.string.main_documentlibrary_cmd_newfolder, true, Integer.valueOf(0));
    private final static CommonDialog.ButtonItem BUTTON_NEWNOTE  = new CommonDialog.ButtonItem(2, R.string.main_documentlibrary_cmd_newnote, true, Integer.valueOf(4));
    private final static CommonDialog.ButtonItem BUTTON_NEWPICTURE = new CommonDialog.ButtonItem(3, R.string.main_documentlibrary_cmd_newpicture, true, Integer.valueOf(1));
    private final static CommonDialog.ButtonItem BUTTON_NEWVIDEO = new CommonDialog.ButtonItem(4, R.string.main_documentlibrary_cmd_newvideo, true, Integer.valueOf(2));
    private final static CommonDialog.ButtonItem BUTTON_NEWAUDIO = new CommonDialog.ButtonItem(5, R.string.main_documentlibrary_cmd_newaudio, true, Integer.valueOf(3));

    private final static CommonDialog.ButtonItem BUTTON_SYNCFILELIST = new CommonDialog.ButtonItem(1, R.string.main_documentlibrary_cmd_synclist);
    private final static CommonDialog.ButtonItem BUTTON_DOWNLOAD = new CommonDialog.ButtonItem(2, R.string.main_documentlibrary_cmd_downloadfilesinfolder);
    private final static CommonDialog.ButtonItem BUTTON_UPLOAD = new CommonDialog.ButtonItem(3, R.string.main_documentlibrary_cmd_uploadall);

    private final static CommonDialog.ButtonItem BUTTON_DELETELOCAL = new CommonDialog.ButtonItem(1, R.string.main_documentlibrary_cmd_deletelocalcopies);
    private final static CommonDialog.ButtonItem[] BUTTONS_NEW = new CommonDialog.ButtonItem[] { BUTTON_NEWFOLDER, BUTTON_NEWNOTE, BUTTON_NEWPICTURE, BUTTON_NEWVIDEO, BUTTON_NEWAUDIO };
    private final static CommonDialog.ButtonItem[] BUTTONLIST_SYNC = new CommonDialog.ButtonItem[] { BUTTON_SYNCFILELIST, BUTTON_DOWNLOAD, BUTTON_UPLOAD };
    private final static CommonDialog.ButtonItem[] BUTTONLIST_LOCAL = new CommonDialog.ButtonItem[] { BUTTON_DELETELOCAL };
    /**
     * Used as the root when no root directory is set, or when it is set to null or blank.
     */
    private final static String DEFAULT_ROOT_DIR = "/";
    /**
     * The two dialog tags are compared by reference in onDismiss, so dialogs must be tagged with
     * these exact constants.
     */
    private final static String DIALOG_MENU = "menu";
    private final static String DIALOG_NEWFILE = "newfile";

    /**
     * A single instance, mInternal, is handed to every editor and to the system editor launch, so
     * closing any editor refreshes the list of the folder on top of the stack.
     */
    private class Internal implements FileEditor.OnCompletedListener{

        @Override
        public void onCompleted(FileEditor sender, boolean fileModified) {
            // The list is refreshed whether the file was modified or not, because a file may have
            // been created or saved either way.
            visualiseFiles(true, false);
        }
    }

    /**
     * Builds the title row, the file list and the toolbar, and routes clicks, toolbar actions and
     * dialog results back into the enclosing library.
     */
    private class DocumentLibraryView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener, Toolbar.OnActionListener, CommonDialog.OnDismissListener {
        private final ListView mFileListView;
        private final Toolbar mToolbar;
        private final TextView mTitleView;
        private final Button mBackButton;
        /**
         * Mirrors the last value applied to the toolbar, so the toolbar items are rebuilt only
         * when the permission actually changes, and the sync menu can leave out upload when
         * changes are not allowed.
         */
        private boolean mAllowUserChange = true;

        public DocumentLibraryView(Context context) {
            super(context);

            mFileListView = new ListView(context);
            mToolbar = new Toolbar(context);

            mTitleView = new TextView(context, null, R.attr.formDocLibTitleTextStyle);

            setOrientation(VERTICAL);

            SingleViewLayout titleView = new SingleViewLayout(context, null, R.attr.formDocLibTitleStyle);

            mBackButton = new Button(context, null, R.attr.formDocLibTitleBackButtonStyle);

            LinearLayout titleIn = new LinearLayout(context);
            mBackButton.setOnClickListener(this);
            titleView.setChildView(titleIn);
            titleIn.addView(mBackButton);
            titleIn.addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            addView(mFileListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
            mToolbar.setDisplayText(true);
            mToolbar.setItems(new Toolbar.ButtonItem[] { BUTTON_NEW, BUTTON_SYNC, BUTTON_LOCAL });
            mToolbar.setOnActionListener(this);

            addView(mToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The adapter belongs to the outer library object, so the library can invalidate and
            // notify it without going through this view.
            mFileListView.setAdapter(mFileAdapter);
            mFileListView.setOnItemClickListener(this);
        }

        public void setTitle(String title){
            mTitleView.setText(title);
        }

        public void enableBackButton(boolean enable){
            mBackButton.setVisibility(enable ? VISIBLE : GONE);
        }

        /**
         * When changes are not allowed, the New button is removed from the toolbar, and the sync
         * menu built in action is shortened as well.
         */
        public void setAllowUserChange(boolean allowUserChange){
            if(mAllowUserChange != allowUserChange){
                if(allowUserChange){
                    mToolbar.setItems(new Toolbar.ButtonItem[] { BUTTON_NEW, BUTTON_SYNC, BUTTON_LOCAL });
                }
                else{
                    mToolbar.setItems(new Toolbar.ButtonItem[] { BUTTON_SYNC, BUTTON_LOCAL });
                }

                mAllowUserChange = allowUserChange;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            mTitleView.setVisibility(mTitleView.getText().length() == 0 ? GONE : VISIBLE); // Hides the title view if there's no title.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Section header rows return null from getItem, so clicking a header does nothing.
            ApplicationFileSystem.File file = (ApplicationFileSystem.File)parent.getAdapter().getItem(position);

            if(file != null){
                if(file.isDirectory()){
                    pushDirectory(file.getName());
                    scrollListToTop();
                }
                else{
                    openDocument(file, true);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if(v == mBackButton){
                popDirectory();
                scrollListToTop();
            }
        }

        private void scrollListToTop(){
            // Posted to the list's handler so the selection reset runs after the current click is
            // handled, by which time push or pop has already notified the adapter of the new
            // folder.
            mFileListView.getHandler().post(new Runnable(){
                @Override
                public void run() {
                    mFileListView.setSelectionAfterHeaderView();
                }
            });
        }

        @Override
        public void action(int key) {
            CommonDialog.ButtonItem[] buttons = null;

            if(key == BUTTON_NEW.getKey()){
                buttons = BUTTONS_NEW;
            }
            else if(key == BUTTON_LOCAL.getKey()){
                buttons = BUTTONLIST_LOCAL;
            }
            else if(key == BUTTON_SYNC.getKey()){
                // Without permission to change files, the sync menu offers only refreshing the
                // list and downloading, leaving out upload.
                if(!mAllowUserChange){
                    buttons = new CommonDialog.ButtonItem[] { 
                            BUTTON_SYNCFILELIST, BUTTON_DOWNLOAD, 
                        };
                }
                else{
                    buttons = BUTTONLIST_SYNC;
                }
            }

            if(buttons != null){
                CommonDialog dlg = new CommonDialog();

                dlg.setButtons(buttons);
                dlg.setButtonsOrientation(CommonDialog.ButtonsOrientation.VERTICAL);
                dlg.setOnDismissListener(this);
                dlg.setTag(DIALOG_MENU);
                dlg.show(getContext());
            }
        }

        private void syncFileListWithServer(){
            retrieveStructureFromServer(false);
        }

        private void downloadFilesFromServer(){
            _getDocumentsFromServerUnderDirectory(peer(), currentDir());
        }
        
        private void uploadFilesToServer(){
            _putDocumentsUnderDirectoryToServer(peer(), currentDir(), true);
        }

        /**
         * Passes false for onlyFilesAlreadyOnServer, then drops the cache so the list shows what
         * is left on disk.
         */
        private void deleteLocalFiles(){
            _deleteAllLocalDocuments(peer(), currentDir(), false);
            LRDocumentLibrary.this.visualiseFiles(true, false);
        }

        @Override
        public void onDismiss(CommonDialog sender, EventInfo info, CommonDialog.ButtonItem item) {
            Object dlgTag = sender.getTag();

            // Reference comparison works because each dialog is tagged with the DIALOG_MENU or
            // DIALOG_NEWFILE constant itself. Menu items tagged with an Integer are the "new"
            // buttons, whose tag is the content type. Every other item is matched by identity
            // against the static buttons.
            if(dlgTag == DIALOG_MENU){
                if(item != null){
                    if(item.getTag() instanceof Integer){
                        newFile(((Integer)item.getTag()).intValue());
                    }
                    else{
                        if(item == BUTTON_SYNCFILELIST){
                            syncFileListWithServer();
                        }
                        else if(item == BUTTON_DOWNLOAD){
                            downloadFilesFromServer();
                        }
                        else if(item == BUTTON_UPLOAD){
                            uploadFilesToServer();
                        }
                        else if(item == BUTTON_DELETELOCAL){
                            deleteLocalFiles();
                        }
                    }
                }
            }
            else if(dlgTag == LRDocumentLibrary.DIALOG_NEWFILE){
                if(item == CommonDialog.BUTTON_OK){
                    FileNameInputView tb = (FileNameInputView)sender.getContentView();
                    String fileName = tb.getValue();

                    // A name that is null, empty or only whitespace is ignored and nothing is
                    // created.
                    if(!StringUtil.isNullOrEmpty(fileName, true)){
                        // Content type 0 is a folder.
                        if(mNewFileContentType == 0){
                            createDirectory(fileName);
                        }
                        else{
                            editNewFile(fileName, mNewFileContentType);
                        }
                    }
                }
            }
        }

        private void editNewFile(String fileName, int contentType){
            fileName = fileName.trim();

            String ext = ApplicationFileSystem.getDefaultExtensionForContentType(contentType);
            String fileNameWithExtension = fileName;

            // The extension check ignores letter case, so a name that already ends in "." plus the
            // default extension is kept as it is. For example, "Notes" becomes "Notes.<ext>".
            if(!StringUtil.toLowerInvariant(fileNameWithExtension).endsWith("." + ext)){
                fileNameWithExtension = fileNameWithExtension + "." + ext;
            }

            String filePath = getAbsolutePathOfFileInCurrentDir(fileNameWithExtension);

            // An existing file is never overwritten; the user gets a message and no editor opens.
            if(FileUtil.exists(filePath)){
                UIUtil.showMessage(R.string.main_documentlibrary_error_filealreadyexists);
            }
            else{
                editFileWithAbsolutePath(filePath, contentType);
            }
        }

        /**
         * mkdirs also creates any missing parent folders. The cache is then dropped so the new
         * folder appears in the folder section.
         */
        private void createDirectory(String dirName){
            (new File(getAbsolutePathOfFileInCurrentDir(dirName))).mkdirs();
            visualiseFiles(true, false);
        }

        /**
         * Stores the content type in mNewFileContentType so that onDismiss knows what to create
         * when the name dialog closes with OK. A type with no case below keeps the blank label.
         */
        private void newFile(int type) {
            mNewFileContentType = type;
            int titleResId = R.string.blank;

            switch(type){
                case 3:
                    titleResId = R.string.main_documentlibrary_text_entersoundclipname;
                    break;

                case 0:
                    titleResId = R.string.main_documentlibrary_text_enterfoldername;
                    break;

                case 1:
                    titleResId = R.string.main_documentlibrary_text_enterimagename;
                    break;

                case 4:
                    titleResId = R.string.main_documentlibrary_text_enternotename;
                    break;

                case 2:
                    titleResId = R.string.main_documentlibrary_text_entervideoname;
                    break;

                case 5:
                    titleResId = R.string.main_documentlibrary_text_enterformname;
                    break;
            }

            FileNameInputView tb = new FileNameInputView(getContext());
            CommonDialog dlg = new CommonDialog();

            tb.setLabel(titleResId);
            dlg.setContentSize(new Size(350, 0));
            dlg.setTag(DIALOG_NEWFILE);
            dlg.setContentView(tb);
            dlg.setButtons(CommonDialog.BUTTONS_OK_CANCEL);
            dlg.show(getContext());
            dlg.setOnDismissListener(this);
        }
    }

    /**
     * A label above a single-line text field, used as the content of the new-name dialog.
     */
    private static class FileNameInputView extends LinearLayout{
        private final TextView mLabel;
        private final EditText mTextBox;

        public FileNameInputView(Context context) {
            super(context);

            setOrientation(VERTICAL);
            mLabel = new TextView(context, null, android.R.attr.textAppearance);
            mLabel.setPadding(0, 0, 0, 10);
            mTextBox = new EditText(context);

            addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mTextBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        public void setLabel(int labelResId){
            mLabel.setText(labelResId);
        }

        public void setValue(String value){
            mTextBox.setText(value);
        }

        public String getValue(){
            return mTextBox.getText().toString();
        }

        /**
         * Focus is requested after every measure pass, so typing goes straight into the name field
         * once the dialog is laid out.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mTextBox.requestFocus();
        }
    }

    /**
     * Lays out rows as a folder header at 0, the folders, then a document header, then the
     * documents. getCount computes the header positions from the cache, so it must run before
     * getItemViewType, getItem or getView give correct answers.
     */
    private class FileListAdapter extends BaseAdapter{
        static final int VIEWTYPE_FILEITEM = 0;
        static final int VIEWTYPE_SECTIONHEADER_FOLDER = 1;
        static final int VIEWTYPE_SECTIONHEADER_DOC = 2;
        /**
         * Both header positions start at 0 and are only set by getCount.
         */
        private int mFolderSectionHeaderPosition;
        private int mDocSectionHeaderPosition;
        private int mFolderCounts;
        private int mDocCounts;

        public FileListAdapter(){
        }

        public ApplicationFileSystem.File getFileFromCache(int position){
            ApplicationFileSystem.File file = null;

            if((getItemViewType(position) == VIEWTYPE_FILEITEM) && mFileListCache != null){
                // Rows at or after the document header belong to the file section and rows before
                // it to the folder section.
                int section = (position >= mDocSectionHeaderPosition) ? FILETYPE_FILE : FILETYPE_DIRECTORY;
                // Worked example with 2 folders and 3 documents: the headers are at 0 and 3.
                // Position 2 maps to folder index 2-0-1=1, and position 5 maps to document index
                // 5-3-1=1.
                int offset = (position < mDocSectionHeaderPosition ? mFolderSectionHeaderPosition : mDocSectionHeaderPosition);
                file = mFileListCache[section][position - offset - 1];
            }

            return file;
        }

        /**
         * Any row that is not one of the two header positions is a file row.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == mFolderSectionHeaderPosition){
                return VIEWTYPE_SECTIONHEADER_FOLDER;
            }
            else if(position == mDocSectionHeaderPosition){
                return VIEWTYPE_SECTIONHEADER_DOC;
            }
            else{
                return VIEWTYPE_FILEITEM;
            }
        }

        /**
         * Three view types: the file item and the two section titles (Folder vs Document).
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Builds the cache if it was cleared, then recomputes the header positions. Both headers
         * always count, so an empty folder gives 2 rows. With no current folder there is no cache,
         * and the count is 0.
         */
        @Override
        public int getCount() {
            constructFileListCacheIfRequired();
            int count = 0;

            if(mFileListCache != null){
                mFolderCounts = mFileListCache[FILETYPE_DIRECTORY].length;
                mDocCounts = mFileListCache[FILETYPE_FILE].length;
                mFolderSectionHeaderPosition = 0;
                // The document header comes straight after the folder header and the folder rows;
                // for example, 2 folders put it at position 3.
                mDocSectionHeaderPosition = 1 + mFolderCounts;
                // Two header rows plus one row per folder and per document, so 2 folders and 3
                // documents give 7 rows.
                count = 2 + mFolderCounts + mDocCounts;
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            if(getItemViewType(position) == VIEWTYPE_FILEITEM){
                return getFileFromCache(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItemView fileItemView = null;

            // Creates the view
            if(convertView instanceof FileItemView){
                // A recycled FileItemView is rebound below. A recycled TextView is returned
                // unchanged, because the list only recycles views of the same type and the header
                // text never changes.
                fileItemView = (FileItemView)convertView;
            }
            else if(!(convertView instanceof TextView)){
                int viewType = getItemViewType(position);

                switch(viewType){
                    case VIEWTYPE_FILEITEM:
                        fileItemView = new FileItemView(parent.getContext());
                        convertView = fileItemView;
                        break;

                    case VIEWTYPE_SECTIONHEADER_FOLDER: {
                        TextView tv = new TextView(parent.getContext(), null, R.attr.formDocLibSectionHeaderStyle);
                        convertView = tv;
                        tv.setText(R.string.main_documentlibrary_sectiontitle_folders);
                        break;
                    }

                    case VIEWTYPE_SECTIONHEADER_DOC: {
                        TextView tv = new TextView(parent.getContext(), null, R.attr.formDocLibSectionHeaderStyle);
                        convertView = tv;
                        tv.setText(R.string.main_documentlibrary_sectiontitle_documents);
                        break;
                    }

                    default:
                        convertView = null;
                        break;
                }
            }

            // Sets the data
            if(fileItemView != null){
                // A new or recycled file row is rebound to the file at this position, since rows
                // are reused as the list scrolls.
                ApplicationFileSystem.File file = getFileFromCache(position);
                boolean isDirectory = file.isDirectory();

                fileItemView.setText(file.getName());
                fileItemView.showDisclosureButton(isDirectory);
                fileItemView.setIcon(isDirectory ? R.drawable.doc_folder : R.drawable.doc_file);
                fileItemView.enableActionButton(!isDirectory);
                fileItemView.setFile(file);
                // Blocking descendant focus keeps the row clickable as a list item even though it
                // contains an ImageButton.
                fileItemView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                // Directories are never marked outdated; only files are compared with the server
                // copy.
                boolean outdated = !isDirectory && !file.isUpToDateWithServer();
                boolean modifiedLocally = file.isModifiedLocally();
                boolean isLocalOnly = !file.cameFromServer();

                int textColorIndex = R.attr.formDocLibFileItemTextColor_Normal;

                // The colour follows the first rule that matches: local-only, then locally
                // modified, then outdated, otherwise normal.
                if(isLocalOnly){
                    textColorIndex = R.attr.formDocLibFileItemTextColor_LocalOnly;
                }
                else if(modifiedLocally){
                    textColorIndex = R.attr.formDocLibFileItemTextColor_LocallyModified;
                }
                else if(outdated){
                    textColorIndex = R.attr.formDocLibFileItemTextColor_Outdated;
                }

                fileItemView.setTextColorToAttr(textColorIndex);
            }

            return convertView;
        }
    }

    /**
     * One list row with an icon, the name, a disclosure arrow shown only for folders, and an
     * action button shown only for files.
     */
    private class FileItemView extends SingleViewLayout{
        private final TextView mTextView;
        private final ImageView mIcon;
        private final ImageView mDisclosureButton;
        private final ImageButton mActionButton;

        private ApplicationFileSystem.File mFile;

        public FileItemView(Context context) {
            super(context, null, R.attr.formDocLibFileItemStyle);

            LinearLayout in = new LinearLayout(context);

            mIcon = new ImageView(context);

            in.addView(mIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
            mTextView = new TextView(context, null, R.attr.formDocLibFileItemTextStyle);
            in.addView(mTextView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            mDisclosureButton = new ImageView(context, null, R.attr.formDocLibFileItemDisclosureStyle);
            mDisclosureButton.setVisibility(View.INVISIBLE);
            in.addView(mDisclosureButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
            mActionButton = new ImageButton(context);
            mActionButton.setImageResource(R.drawable.about);
            mActionButton.setBackgroundColor(0);
            // The click reads mFile when it happens, so it always acts on the file last bound by
            // getView, even after the row has been recycled.
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mFile != null){
                        presentActionSheet(mFile, true);
                    }
                }
            });
            in.addView(mActionButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
            setChildView(in);
        }

        public void setText(String text){
            mTextView.setText(text);
        }

        public void setTextColorToAttr(int attributeIndex){
            mTextView.setTextColor(AppResourceManager.getIntValueFromAttribute(attributeIndex));
        }

        public void showDisclosureButton(boolean show){
            mDisclosureButton.setVisibility(show ? VISIBLE : INVISIBLE);
        }

        public void setIcon(int resId){
            mIcon.setImageResource(resId);
        }

        public void enableActionButton(boolean show){
            mActionButton.setVisibility(show ? VISIBLE : GONE);
        }

        public void setFile(ApplicationFileSystem.File file){
            mFile = file;
        }
    }

    /**
     * mTitle, mRootTitle, mRootDirectory and mAllowChange are set through the NI_updateProperty
     * callbacks and read when the view is visualised.
     */
    private String mTitle;
    private String mRootTitle;
    private String mRootDirectory;
    private boolean mAllowChange = true;
    /**
     * Carries the chosen content type from newFile to the new-name dialog's dismissal.
     */
    private int mNewFileContentType;
    /**
     * The top of the stack is the logical path of the current folder. A size of 1 means the view
     * is at the root.
     */
    private final Stack<String> mDirStack = new Stack<String>();
    private final Internal mInternal = new Internal();
    private final FileListAdapter mFileAdapter = new FileListAdapter();

    /**
     * Set while a structure request is in flight and cleared by NI_onGetStructureCompleted, so
     * overlapping structure requests are not sent.
     */
    private boolean isRetrievingStructureFromServer;
    /**
     * A file waiting for its download to finish; NI_onGetDocumentsCompleted then opens it or shows
     * its action sheet.
     */
    private ApplicationFileSystem.File mFileToOpenOnceDownloaded;
    private ApplicationFileSystem.File mFileToShareOnceDownloaded;

    /**
     * Holds [FILETYPE_FILE] and [FILETYPE_DIRECTORY] arrays for the current folder. It is null
     * when it needs rebuilding, and the adapter rebuilds it lazily in getCount.
     */
    private ApplicationFileSystem.File[][] mFileListCache;

    protected DocumentLibraryView view(){
        return (DocumentLibraryView)getInnerView();
    }

    /**
     * Constructor.
     */
    public LRDocumentLibrary() {
        setInnerView(new DocumentLibraryView(getContext()));
        mRootDirectory = DEFAULT_ROOT_DIR;
        // Starting with the root on the stack means currentDir is not null and the view begins at
        // the root.
        mDirStack.push(DEFAULT_ROOT_DIR);
    }

    @Override
    public Size calculatePreferredSize(int fixedWidth, int fixedHeight) {
        return null;
    }

    @Override
    protected void visualise() {
        super.visualise();
        // Creates the native model before any other native call uses the peer. The files are then
        // shown with auto-retrieve on, so an unvisited folder fetches its structure first.
        _newDocLibModel(peer());
        visualiseTitle();
        visualiseFiles(false, true);

        view().setAllowUserChange(mAllowChange);
    }

    /**
     * Returns null when the stack is empty; the callers then skip listing.
     */
    private String currentDir(){
        return mDirStack.size() > 0 ? mDirStack.peek() : null;
    }

    /**
     * Maps the document logical path to the path form that ApplicationFileSystem expects, using
     * the native model.
     */
    private String afsPathOfCurrentDir(){
        String dir = currentDir();
        return (dir != null) ? _getAfsLogicalPathOfDocumentLogicalPath(peer(), dir) : null;
    }

    /**
     * Builds the logical path of a name in the current folder, then asks the native model for its
     * absolute path on disk.
     */
    private String getAbsolutePathOfFileInCurrentDir(String fileName){
        String dir = PathUtil.combinePath(currentDir(), fileName);

        return _getAbsolutePathOfDocumentLogicalPath(peer(), dir);
    }

    /**
     * Returns false without sending anything if a structure request is already pending.
     * autoRetrieve is passed on to the native request.
     */
    private boolean retrieveStructureFromServer(boolean autoRetrieve) {
        boolean didTriggerRequest = true;

        if(!isRetrievingStructureFromServer){
            isRetrievingStructureFromServer = true;
            _getDocumentLibraryStructureFromServer(peer(), currentDir(), autoRetrieve);
        }
        else{
            didTriggerRequest = false;
        }

        return didTriggerRequest;
    }

    /**
     * The new top is the current path combined with the folder name. Auto-retrieve is on, so a
     * folder whose list has not yet come from the server is fetched before the list changes.
     */
    private void pushDirectory(String subDir){
        String dir = PathUtil.combinePath(currentDir(), subDir);
        mDirStack.push(dir);

        visualiseTitle();
        visualiseFiles(true, true);
    }

    /**
     * The back button is hidden when the stack holds only the root, so popping from it does not
     * remove the root.
     */
    private void popDirectory(){
        if(mDirStack.size() > 0){
            mDirStack.pop();
            visualiseTitle();
            visualiseFiles(true, false);
        }
    }

    /**
     * Chooses the title in this order: the root title when at the root, then the general title,
     * then the current path. For example, in a subfolder with no title set, the title is the
     * folder's path.
     */
    private void visualiseTitle(){
        boolean isRoot = (mDirStack.size() == 1);
        String title = null;

        if(StringUtil.isNullOrEmpty(title, true) && isRoot){
            title = mRootTitle;
        }

        if(StringUtil.isNullOrEmpty(title, true)){
            title = mTitle;
        }

        if(StringUtil.isNullOrEmpty(title, true)){
            title = currentDir();
        }

        view().setTitle(title);
        view().enableBackButton(!isRoot);
    }

    /**
     * invalidateCache forces the adapter to rebuild from disk. isAutoRetrieve lets a folder not
     * yet listed from the server fetch its structure instead of being shown.
     */
    private void visualiseFiles(boolean invalidateCache, boolean isAutoRetrieve){
        if(currentDir() != null){
            boolean hasRetrievedFileList = ApplicationFileSystem.getDirectoryAttributes(afsPathOfCurrentDir()).hasRetrievedFileListFromServer();
            boolean changeObjectVisible = true;

            // In that case the current rows stay on screen, and NI_onGetStructureCompleted
            // refreshes the list when the structure arrives.
            if(isAutoRetrieve && !hasRetrievedFileList){
                changeObjectVisible = false;
            }

            if(!hasRetrievedFileList && isAutoRetrieve){
                retrieveStructureFromServer(true);
            }

            if(changeObjectVisible){
                // Without invalidation, notifyDataSetChanged redraws from the existing cache.
                if(invalidateCache){
                    mFileListCache = null;
                }

                mFileAdapter.notifyDataSetChanged();
            }
        }
    }

    private int getFileType(ApplicationFileSystem.File file){
        return file.isDirectory() ? FILETYPE_DIRECTORY : FILETYPE_FILE;
    }

    /**
     * The content type is derived from the file name, and the factory may return null for types it
     * has no editor for.
     */
    private FileEditor getEditorForPath(String filePath){
        return FileEditorFactory.createEditorForContentType(ApplicationFileSystem.getContentTypeOfFileWithName(filePath));
    }

    private FileEditor getEditorForContentType(int contentType){
        return FileEditorFactory.createEditorForContentType(contentType);
    }

    private void openDocument(ApplicationFileSystem.File file, boolean triggerRetrieve){
        // A download comes first only for a file that came from the server and is not up to date.
        // Local-only files and up-to-date files open directly.
        boolean shouldRetrieve = triggerRetrieve && !file.isUpToDateWithServer() && file.cameFromServer();

        if(shouldRetrieve){
            // Only one pending file is kept, so a second download request before completion
            // replaces the first.
            mFileToOpenOnceDownloaded = file;
            String path = PathUtil.combinePath(currentDir(), file.getName());
            _getDocumentFromServer(peer(), path);
        }
        else{
            editFile(file);
        }
    }

    /**
     * Follows the same download-first rule as openDocument, but shows the items-actions controller
     * as a dialog instead of an editor.
     */
    private void presentActionSheet(ApplicationFileSystem.File file, boolean triggerRetrieve){
        boolean shouldRetrieve = triggerRetrieve && !file.isUpToDateWithServer() && file.cameFromServer();

        if(shouldRetrieve){
            mFileToShareOnceDownloaded = file;
            String path = PathUtil.combinePath(currentDir(), file.getName());
            _getDocumentFromServer(peer(), path);
        }
        else {
            DocumentLibraryItemsActionsViewController ctl = new DocumentLibraryItemsActionsViewController(file);

            Application.getMainActivity().showViewControllerAsDialog(ctl, null, false, false);
        }
    }

    /**
     * Passes content type 0, so the editor is chosen from the file name.
     */
    private void editFile(ApplicationFileSystem.File file){
        editFileWithAbsolutePath(file.getAbsolutePath(), 0);
    }

    private void editFileWithAbsolutePath(String filePath, int contentType){
        FileEditor editor = null;

        // Content type 0 means it is derived from the file name.
        if(contentType == 0){
            editor = getEditorForPath(filePath);
        }
        else{
            editor = getEditorForContentType(contentType);
        }

        // With no in-app editor, the file is handed to the system default editor, with the same
        // completion listener so the list still refreshes.
        if(editor != null){
            editor.setFilePath(filePath);
            editor.setEditable(true);
            editor.setOnCompletedListener(mInternal);
            editor.show(getContext());
        }
        else{
            FileEditorFactory.launchSystemDefaultEditorForFile(filePath, mInternal);
        }
    }

    /** Helper methods **/
    private void constructFileListCacheIfRequired(){
        // The cache is rebuilt only when cleared and only when there is a current folder.
        if(mFileListCache == null && currentDir() != null){
            // Make a copy of the file list to make it easier for us to read/manipulate.
            mFileListCache = new ApplicationFileSystem.File[FILE_TYPES][];

            // The two passes below sort the files into folders and documents while keeping their
            // original order within each group.
            ApplicationFileSystem.File[] files = ApplicationFileSystem.getFilesInDirectory(afsPathOfCurrentDir());
            int[] typeCounters = new int[FILE_TYPES];

            // 1st pass to get the number of files of each type.
            for(ApplicationFileSystem.File file: files){
                // For example, [FolderA, doc1, FolderB, doc2, doc3] gives counts of 3 files and 2
                // folders.
                typeCounters[getFileType(file)]++;
            }

            // Allocate
            for(int i=0; i < typeCounters.length; i++){
                // Each counter is reset to 0 after its array is sized, so the second pass can
                // reuse it as the next free index in that array.
                mFileListCache[i] = new ApplicationFileSystem.File[typeCounters[i]];
                typeCounters[i] = 0;
            }

            // 2nd pass to fill the cache.
            for(ApplicationFileSystem.File file: files){
                int type = getFileType(file);
                mFileListCache[type][typeCounters[type]++] = file;
            }
        }
    }

    /**
     * On error, the message is shown and any pending open or share stays stored. On success, the
     * list is rebuilt first so the file shows as up to date before the pending action runs.
     */
    private void NI_onGetDocumentsCompleted(long completedArgs){
        String errorMessage = _getModelRequestOnCompletedArgsErrorMessage(completedArgs);

        if(errorMessage != null){
            UIUtil.showError(errorMessage);
        }
        else{
            visualiseFiles(true, false);

            // A pending share is checked before a pending open, and triggerRetrieve is false on
            // the follow-up calls so no second download is started.
            if(mFileToShareOnceDownloaded != null){
                presentActionSheet(mFileToShareOnceDownloaded, false);
                mFileToShareOnceDownloaded = null;
            }
            else if(mFileToOpenOnceDownloaded != null){
                // The field is cleared before openDocument runs, so the pending slot is free again
                // when the editor opens.
                ApplicationFileSystem.File f = mFileToOpenOnceDownloaded;
                mFileToOpenOnceDownloaded = null;
                openDocument(f, false);
            }
        }
    }

    /**
     * After a successful upload, the structure is fetched again so the server state of each file
     * is refreshed in the list.
     */
    private void NI_onPutDocumentsCompleted(long completedArgs){
        String errorMessage = _getModelRequestOnCompletedArgsErrorMessage(completedArgs);

        if(errorMessage != null){
            UIUtil.showError(errorMessage);
        }
        else{
            retrieveStructureFromServer(false);
        }
    }

    private void NI_onGetStructureCompleted(long completedArgs) {
        // The in-flight flag is cleared before the error check, so a failed request does not block
        // later ones.
        isRetrievingStructureFromServer = false;

        String errorMessage = _getModelRequestOnCompletedArgsErrorMessage(completedArgs);

        if(errorMessage != null){
            UIUtil.showError(errorMessage);
        }

        visualiseFiles(true, false);
    }

    protected void NI_updatePropertyTitle(String title){
        mTitle = title;
    }

    protected void NI_updatePropertyRootTitle(String title) {
        mRootTitle = title;
    }

    /**
     * Changing the root discards the folder history and the cache and restarts at the new root,
     * with null or blank giving "/". The view is not refreshed here; the next visualise shows the
     * new root.
     */
    protected void NI_updatePropertyRootDirectory(String rootDirectory) {
        // A null argument never equals the current root, so it always falls through and resets to
        // the default root.
        if(!mRootDirectory.equals(rootDirectory)){
            mRootDirectory = rootDirectory;

            if(StringUtil.isNullOrEmpty(mRootDirectory, true)){
                mRootDirectory = DEFAULT_ROOT_DIR;
            }

            mDirStack.clear();
            mDirStack.push(mRootDirectory);
            mFileListCache = null;
        }
    }

    protected void NI_updatePropertyIncludedObjectTypes(int[] fileTypes) {
    }

    protected void NI_updatePropertyAllowUserChanges(boolean allow) {
        mAllowChange = allow;
    }

    /**
     * The peer argument is the handle of this element's native counterpart, and the methods below
     * use the model that _newDocLibModel sets up.
     */
    private native void _newDocLibModel(long peer);
    private native void _getDocumentsFromServerUnderDirectory(long peer, String dir);
    private native void _putDocumentsUnderDirectoryToServer(long peer, String dir, boolean forceOverwrite);
    private native void _getDocumentFromServer(long peer, String path);
    private native void _getDocumentLibraryStructureFromServer(long peer, String path, boolean autoRetrieve);
    private native String _getModelRequestOnCompletedArgsErrorMessage(long completedArgs);
    private native void _deleteAllLocalDocuments(long peer, String path, boolean onlyFilesAlreadyOnServer);
    private native String _getAbsolutePathOfDocumentLogicalPath(long peer, String path);
    private native String _getAfsLogicalPathOfDocumentLogicalPath(long peer, String path);
}
