/*
 * Sends one text message, optionally after a confirmation dialog, and reports the result through a
 * callback. init must run first: it stores the activity and callback, makes a random token and
 * registers a receiver for the send-status broadcast. send shows a spinner and asks SmsManager to
 * broadcast that token back when sending ends. The receiver ignores any broadcast without the
 * current token, then closes the spinner and passes the result code to the callback. destroy
 * unregisters the receiver.
 */
package com.dorverel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.security.SecureRandom;

public class SmsSender {
	private static final String SMS_SEND_ACTIOIN = "JY_SMS_SEND_ACTIOIN";
	private static final String SMS_SEND_TOKEN = "JY_SMS_SEND_TOKEN";
	/**
	 * The receiver acts only on intents carrying this value, so another broadcast with the same
	 * action is ignored.
	 */
	private static String sendToken;
	private static Activity curActivity;
	private static BroadcastReceiver mReceiver01;
	private static ProgressDialog sendingDialog;
	private static SmsCompletedEvent event;
	private static boolean s_toSend;

	public static boolean askToSend(final String phoneNumber,
			final String content, final String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(curActivity);
		s_toSend = true;
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				send(phoneNumber, content);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int i) {
				SaveData.saveRecords();
				s_toSend = false;
			}
		});

		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.show();
		return s_toSend;
	}

	public static void destroy() {
		if (curActivity != null && mReceiver01 != null) {
			curActivity.unregisterReceiver(mReceiver01);
		}
	}

	public static void init(Activity thisActivity, SmsCompletedEvent event) {
		curActivity = thisActivity;
		SmsSender.event = event;
		// A new token on each init, so a status broadcast for a send made before the latest init
		// no longer matches.
		sendToken = Long.toHexString(new SecureRandom().nextLong());
		IntentFilter itFilter = new IntentFilter(SMS_SEND_ACTIOIN);
		mReceiver01 = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (sendToken == null
						|| !sendToken.equals(intent.getStringExtra(SMS_SEND_TOKEN))) {
					return;
				}
				// sendingDialog is assigned in send, so a matching broadcast is expected only
				// after send has run.
				sendingDialog.cancel();
				SmsSender.event.smsSendCompleted(this.getResultCode());
			}
		};
		// Registered as not exported; together with setPackage in send, the status broadcast stays
		// inside this app.
		curActivity.registerReceiver(mReceiver01, itFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	public static void send(String phoneNumber, String content) {
		sendingDialog = new ProgressDialog(curActivity);
		sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		sendingDialog.setMessage("短信发送中，请稍侯...");
		sendingDialog.show();
		SmsManager smsManager = SmsManager.getDefault();
		Intent sentIntent = new Intent(SMS_SEND_ACTIOIN);
		sentIntent.setPackage(curActivity.getPackageName());
		sentIntent.putExtra(SMS_SEND_TOKEN, sendToken);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the current token; no delivery intent is requested.
		smsManager.sendTextMessage(phoneNumber, null, content, PendingIntent
				.getBroadcast(curActivity, 0, sentIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
				null);
	}
}
