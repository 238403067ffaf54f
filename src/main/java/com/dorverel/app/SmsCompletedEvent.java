package com.dorverel.app;

/**
 * Told the result code of each pay SMS that SmsSender sent (Activity.RESULT_OK or an
 * SmsManager.RESULT_ERROR_* code).
 */
public abstract class SmsCompletedEvent {

    protected abstract void smsSendCompleted(int errorCode);
}
