/*
 * Defines the callbacks for every engine event the app's UI needs. The ids passed in match those
 * handed out through PelvifenCore.IdOutArg, and integer states arrive already converted to enums
 * such as AccData.RegState. Events, the test listener, records each callback as one text line.
 */
package com.pelvifen;

/**
 * Implemented by the app: receives PelvifenCore's events on the main looper.
 */
public interface IPelvifenModelListener {
    void onTrialModeNotified();
    void onDevicesAudioChanged();
    void onNetworkState(String name, PelvifenCore.NetworkState state);
    /**
     * response carries the status code and reason together, for example "200 OK" in AccountTest.
     */
    void onAccountRegState(int accId, AccData.RegState state, String response);
    void onSubscriptionState(int subscrId, SubscrData.SubscrState state, String response);
    void onPlayerState(int playerId, PelvifenCore.PlayerState state);
    void onMessageSentState(int messageId, boolean success, String response);
    void onMessageIncoming(int messageId, int accId, String hdrFrom, String body);
    void onSipNotify(int accId, String hdrEvent, String body);
    void onVuMeterLevel(int micLevel, int spkLevel);
    void onCallProceeding(int callId, String response);
    /**
     * The tests see statusCode 0 after a bye, 404 for an extension with no account and 486 after a
     * reject.
     */
    void onCallTerminated(int callId, int statusCode);
    void onCallConnected(int callId, String hdrFrom, String hdrTo, boolean withVideo);
    void onCallIncoming(int callId, int accId, boolean withVideo, String hdrFrom, String hdrTo);
    void onCallDtmfReceived(int callId, int tone);
    void onCallHeld(int callId, PelvifenCore.HoldState state);
    void onCallSwitched(int callId);
    void onCallTransferred(int callId, int statusCode);
    void onCallRedirected(int origCallId, int relatedCallId, String referTo);
    void onCallVideoUpgraded(int callId, boolean withVideo);
    void onCallVideoUpgradeRequested(int callId);
}
