package com.obvavia.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvavia.Application;
import com.obvavia.StringUtil;
import com.obvavia.ui.Activity;

/**
 * An interface to the text messages facility.
 *
 */
public class TextMessage
{
    /**
     * Text message status values.
     */
    public enum Status
    {

        /**
         * The text message has been sent successfully.
         */
        SENT,
        /**
         * The text message has been cancelled.
         */
        CANCELLED,
        /**
         * There was an error sending the text message.
         */
        ERROR
    }
    ;
    /**
     * A listener to receive the text message results of sending the message.
     */
    public interface OnSendMessageCompletedListener
    {
        /**
         * Called when the sending of the text has completed.
         * @param sender the TextMessage instance that sent the notification.
         * @param status The result of sending the text message.
         * @param message The sent message.
         */
        public void onSendMessageCompleted(TextMessage sender, Status status, String message);
    }

    /**
     * Assigns the listener to receive the status of sent text messages.
     *
     * @param listener
     *            The text message delivery status listener.
     */
    public void setOnSendMessageCompletedListener(
            OnSendMessageCompletedListener listener)
    {
        mOnSendMessageCompletedListener = listener;
    }

    public TextMessage()
    {

    }

    /**
     * Opens a SMS/MMS composer , allowing the user to confirm the sending of
     * the text message.
     *
     * @param aContext Unused.
     * @param recipients The recipients we want to send the message to. E.g.:
     *            addresses=new String[]{"+15550100","+15550101"}
     * @param message The message we want to send.
     * @return false when the device has no telephony feature, true when the
     *         message composer has been launched (notice that the message might not
     *         be delivered because the user can cancel it).
     */
    public boolean showComposer(Context aContext, final String[] recipients,
            final String message)
    {
        // aContext is not used. When the telephony feature is missing, the method returns false
        // before anything is launched.
        if (mAppContext.getPackageManager().hasSystemFeature("android.hardware.telephony") != true)
        {
            return false;
        }

        // All recipients go into one smsto: URI, joined with ';' separators.
        final Uri smsUri = Uri.parse("smsto:"
                + StringUtil.join(";", true, false, recipients));

        final Intent composer = new Intent(android.content.Intent.ACTION_SENDTO,
                smsUri);

        // The "sms_body" extra pre-fills the composer with the message text.
        composer.putExtra("sms_body", message);

        // The composer is wrapped in a chooser with an empty title, and 100 is used as the request
        // code.
        Application.launchActivity(Intent.createChooser(composer, ""), 100, new Activity.OnActivityCompletedListener()
        {
            @Override
            public void onActivityCompleted(int requestCode, int resultCode,
                    Intent data)
            {
                if (mOnSendMessageCompletedListener != null)
                {
                    //The result code is not inspected; the message is always reported as sent.
                    mOnSendMessageCompletedListener.onSendMessageCompleted(TextMessage.this, Status.SENT, message);
                }
            }
        });
        return true;
    }

    private Context mAppContext;
    private OnSendMessageCompletedListener mOnSendMessageCompletedListener;

    {
        // Captured when the instance is created, so the application context must already be
        // available at construction.
        mAppContext = Application.getAppContext();
    }

}
