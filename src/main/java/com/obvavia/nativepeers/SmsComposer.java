/*
 * Shows the text-message composer for native code and reports the send outcome back through
 * _onCompleted.
 */
package com.obvavia.nativepeers;

import com.obvavia.Application;
import com.obvavia.CppObjectReference;
import com.obvavia.NativePeer;
import com.obvavia.mobile.TextMessage;

public class SmsComposer extends NativePeer implements TextMessage.OnSendMessageCompletedListener {
	SmsComposer() {
		super();
	}
	
	protected final boolean NI_show(String[] recipients, String body) {
		TextMessage textMessage = new TextMessage();
		textMessage.setOnSendMessageCompletedListener(this);
		return textMessage.showComposer(Application.getMainActivity(), recipients, body);
	}
	
	public void onSendMessageCompleted(TextMessage textMessage, TextMessage.Status status, String message) {
		// ERROR keeps Status_ERROR, and SENT becomes Status_SENT. Any other reported status, such
		// as a cancellation, becomes Status_CANCELLED.
		int nativeStatus = Status_ERROR;
		switch (status) {
			case ERROR: break;
			case SENT: nativeStatus = Status_SENT; break;
			default: nativeStatus = Status_CANCELLED; break;
		}
		
		_onCompleted(peer(), nativeStatus, message);
	}
	
	private static final int Status_SENT = 0;
	private static final int Status_CANCELLED = 1;
	private static final int Status_ERROR = 2;
	
	private native void _onCompleted(long peer, int status, String message);
	
	private CppObjectReference mCppObject;
}
