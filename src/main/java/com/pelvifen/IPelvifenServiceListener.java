/*
 * Its three call and message methods share their signatures with IPelvifenModelListener, so one
 * class, like Events, can implement both and log them the same way.
 */
package com.pelvifen;

/**
 * Implemented by the app's background service: receives the events that need it (ringing,
 * incoming calls and messages, ended calls) on the main looper.
 */
public interface IPelvifenServiceListener {
    void onRingerState(boolean start);
    void onMessageIncoming(int messageId, int accId, String hdrFrom, String body);
    void onCallTerminated(int callId, int statusCode);
    void onCallIncoming(int callId, int accId, boolean withVideo, String hdrFrom, String hdrTo);
}
