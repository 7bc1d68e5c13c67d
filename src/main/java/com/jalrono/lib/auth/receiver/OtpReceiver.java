/*
 * Reads incoming SMS messages from the broadcast's PDUs. When the first message contains a
 * configured keyword, it pulls out the first URL and the first run of digits and offers them to
 * the listener. If the listener accepts them, the ordered broadcast is aborted, so lower-priority
 * receivers don't get the message. Until setListener is called, matching messages are parsed but
 * never consumed.
 */
package com.jalrono.lib.auth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.jalrono.lib.utils.RemoteConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtpReceiver extends BroadcastReceiver
{
	private static String logTag = "OtpReceiver";

	/**
	 * Read once, when the class loads, from remote config with a default. A null or empty value
	 * turns off all matching.
	 */
	private static String smsKeyword = RemoteConstants.getString("JALRONO_SMS_LOOKUP", "Your jalrono code");

    private OtpCodeListener listener;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			Object[] pdusObj = (Object[]) bundle.get("pdus");
			SmsMessage[] messages = new SmsMessage[pdusObj.length];
			for (int i = 0; i < pdusObj.length; i++)
            {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
            }

			// Only the first PDU's body is checked. A long SMS split over several PDUs is matched
			// on its first part only.
			if (messages.length > 0)
			{
				// verify smsMessage from jalrono
				String smsMessage = messages[0].getMessageBody();

				if (smsMessage != null && smsKeyword != null && smsKeyword.length() > 0)
				{
					if (smsMessage.indexOf(smsKeyword) >= 0)
					{
						String smsCode = null;
						String jalronoLink = null;
						try
						{
							String regex = "((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";
							Pattern p = Pattern.compile(regex);
							Matcher m = p.matcher(smsMessage);
							if (m.find())
							{
								jalronoLink = m.group(0);
							}

							Pattern patn = Pattern.compile("\\d+");
							Matcher matcher = patn.matcher(smsMessage);
							if (matcher.find())
							{
								smsCode = matcher.group();
							}
						}
						catch (Exception e)
						{
							Log.e(logTag, "Error getting SMS code.");
							e.printStackTrace();
						}
						// A non-null code from the \d+ find is always all digits. A link alone is
						// also enough to ask the listener.
						if ((smsCode != null && smsCode.matches("\\d+")) || jalronoLink != null)
						{
							if (this.listener != null && this.listener.matches(smsCode, jalronoLink))
							{
                                // Aborting only has effect on an ordered broadcast. It stops the
                                // SMS from reaching receivers further down the chain.
                                this.abortBroadcast();
							}
						}
					}
				}
            }
		}
	}
	
	public void setListener(OtpCodeListener listener) {
        this.listener = listener;
    }

	public interface OtpCodeListener
	{
		boolean matches(String otpCode, String link);
	}
}
