/*
 * A form element that shows an audio clip as a button with a microphone icon and a label, backed
 * by a native peer that holds the label, media path, recording duration and recorder features. A
 * tap either starts a download through the peer, in which case the audio editor opens once
 * operationCompleted reports back, or opens the editor at once. When the editor is accepted, its
 * label is written to the view and the peer. Its file path is stored only if the file exists;
 * otherwise the media is cleared.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;

import com.obvavia.StringUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.R;
import com.obvavia.ui.ViewHandlingTouchEvent;

public class LRAudioClip extends LRElement {
  
  /**
   * A single completion listener shared by every editor this element opens.
   */
  private final Internal mInternal = new Internal();
  /**
   * Non-null while an editor dialog is open; cleared when the editor completes.
   */
  private AudioEditor mEditor;
  /**
   * Set when a tap starts a download; operationCompleted opens the editor only while it is set.
   */
  private boolean mIsDownloading = false;
  /**
   * Static, so the default text colour is captured once, from the first view built, and shared by
   * all clips.
   */
  private static DefaultAppearanceInfo mDefaultAppearance;
  
  public LRAudioClip() {
    
    setInnerView(new AudioClipView(getContext()));
  }
  
  protected AudioClipView view() {
    return ((AudioClipView) getInnerView());
  }
  
  @Override
  protected void visualise() {
    super.visualise();
    
    String audioClipLabel = _getLabel(this.peer());
    view().setText(audioClipLabel);
    view().setFocusableInTouchMode(false);
    
    // Keeps an open editor's label in step with the model.
    if (mEditor != null) mEditor.setLabel(audioClipLabel);
  }
  
  @Override
  protected void dispose() {
    if (mEditor != null) mEditor.dismiss();
    super.dispose();
  }
  
  @Override
  protected void handleTouchEvent(ViewHandlingTouchEvent.TouchEventInfo pEventInfo, boolean pInterested) {
    // A disabled view still forwards the event to the base class, but it doesn't open anything and
    // doesn't mark the event handled.
    if (view().isEnabled()) {
      if (pEventInfo.getAction() == MotionEvent.ACTION_UP) {
        // Initiate Download MB Audio clip if required
        boolean needToInitiateDownload = _initiateDownloadAudioClipIfRequired(peer());
        
        // The peer decides whether a download is needed; if so, the dialog waits for
        // operationCompleted.
        if (needToInitiateDownload) {
          mIsDownloading = true;
        } else {
          presentControlDialog();
        }
      }
      
      pEventInfo.setHandled();
    }
    
    super.handleTouchEvent(pEventInfo, pInterested);
  }
  
  private void setLabelInModel(String label) {
    _setLabel(this.peer(), label);
  }
  
  private void presentControlDialog() {
    // Each call builds a new editor that opens on the existing media and saves edits to a new
    // file.
    AudioEditor editor = new AudioEditor();
    editor.setOnCompletedListener(mInternal);
    editor.setLabel(view().getText().toString());
    editor.setFilePath(getMediaInModel());
    editor.setShowLabel(true);
    editor.setAlwaysCreateNewFileAfterEdit(true);
    editor.setEditable(true);
    editor.setRecordingDuration(_getRecordingDuration(this.peer()));
    editor.setRecorderFeatures(_getRecorderFeature(this.peer()));
    editor.show(getContext());
    
    mEditor = editor;
  }
  
  private void setMediaInModel(String mediaPath){
    _setMedia(peer(), mediaPath);
  }
  
  private String getMediaInModel(){
  	String mediaInModel = _getMedia(peer());
    return mediaInModel;
  }

  @Override
  protected void operationCompleted(long pPeer) {
    // Completions that arrive with no pending download are ignored.
    if (mIsDownloading) {
      mIsDownloading = false;
      presentControlDialog();
    }
  }

  private class Internal implements FileEditor.OnCompletedListener {
    public void onCompleted(FileEditor iFileEditor, boolean pAccepted) {
      if (pAccepted) {
        // Apply changes to the model
        view().setText(mEditor.getLabel());
        setLabelInModel(mEditor.getLabel());

        // file path of recorded audio file
        String newFilePath = mEditor.getFilePath();
        // check existence of file First (could have been deleted)
        if (!StringUtil.isNullOrEmpty(newFilePath, false) && FileUtil.exists(newFilePath)) {
          setMediaInModel(mEditor.getFilePath());
        } else {
          setMediaInModel(null);
        }
      }
      
      // Cleared whether or not the edit was accepted, so a later visualise no longer touches this
      // editor.
      mEditor = null;
    }
  }
  
  private class AudioClipView extends Button implements ViewHandlingTouchEvent {

    public AudioClipView(Context pContext) {
      super(pContext);
      
      int drawablePadding = 5;
      setCompoundDrawablePadding(drawablePadding);
      setCompoundDrawablesWithIntrinsicBounds(R.drawable.microphone, 0, 0, 0);
      
      // Captured before any colour is applied, so it holds the button's default text colour.
      if (mDefaultAppearance == null) mDefaultAppearance = new DefaultAppearanceInfo(this);
    }
    
    public void setTextColor(int color) {
      // An undefined colour falls back to the captured default.
      if (ColorUtil.isUndefined(color)) {
        color = mDefaultAppearance.textColor;
      }
      super.setTextColor(color);
    }

    public boolean onTouchEvent(MotionEvent pEvent) {
      // With interaction disabled, touches are consumed without reaching the element or the
      // button.
      if (getInteractionEnabled()) {
        TouchEventInfo eventInfo = new TouchEventInfo(this, pEvent);
        // The element handles the event before the button's own click processing runs.
        passTouchEvent(eventInfo, true);
        boolean handled = super.onTouchEvent(pEvent); 
  
        return handled;
      } else {
        return true;
      }
    }

    public void passTouchEvent(TouchEventInfo pEventInfo, boolean pInterested) {
      LRAudioClip.this.handleTouchEvent(pEventInfo, pInterested);
    }   
  }
  
  private static class DefaultAppearanceInfo {

    public int textColor;

    public DefaultAppearanceInfo(AudioClipView pView) {
      textColor = pView.getTextColors().getDefaultColor();
    }
  }

  private native String _getLabel(long pAudioClipHandle);

  private native void _setLabel(long pAudioClipHandle, String pLabel);
  
  private native void _setMedia(long pAudioClipHandle, String pMedia);
  
  private native boolean _initiateDownloadAudioClipIfRequired(long pAudioClipHandle);
  
  private native int _getRecordingDuration(long pAudioClipHandle);
  
  private native int[] _getRecorderFeature(long pAudioClipHandle);  
 
  private native String _getMedia(long pAudioClipHandle);
}
