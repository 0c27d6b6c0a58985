/*
 * Implements both listener interfaces by turning every callback into a space-joined text line,
 * appended to lines in arrival order. The tests then search lines by exact match with has or by
 * prefix with last. Methods declared in both interfaces, such as onCallIncoming, share one
 * implementation, so the model and service logs produce identical lines for them.
 */
package com.pelvifen;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener that records each event as one line of text, e.g. "callHeld 3 LOCAL".
 */
class Events implements IPelvifenModelListener, IPelvifenServiceListener {
    /**
     * Package-visible so the tests can stream and count it directly, as the DTMF and ringer checks
     * do.
     */
    final List<String> lines = new ArrayList<>();

    /**
     * A space goes before every part except the first, which is detected by the builder's length.
     * Parts are appended in their string form, so enums print their names and booleans print true
     * or false; for example ("callHeld", 3, LOCAL) gives "callHeld 3 LOCAL".
     */
    private void add(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) line.append(line.length() == 0 ? "" : " ").append(part);
        lines.add(line.toString());
    }

    /**
     * Matches the whole line exactly, so the caller must supply every field, including the
     * response text.
     */
    boolean has(String line) { return lines.contains(line); }

    /** The last event whose line starts with prefix, or null. */
    String last(String prefix) {
        // Scans backward so the newest match wins; because it matches by prefix, "call" matches
        // any call event and "playerState" any player event.
        for (int i = lines.size() - 1; i >= 0; i--) if (lines.get(i).startsWith(prefix)) return lines.get(i);
        return null;
    }

    @Override public void onTrialModeNotified() { add("trialMode"); }
    @Override public void onDevicesAudioChanged() { add("devicesAudioChanged"); }
    @Override public void onNetworkState(String name, PelvifenCore.NetworkState state) { add("networkState", name, state); }
    @Override public void onAccountRegState(int accId, AccData.RegState state, String response) { add("accountRegState", accId, state, response); }
    @Override public void onSubscriptionState(int subscrId, SubscrData.SubscrState state, String response) { add("subscriptionState", subscrId, state, response); }
    @Override public void onPlayerState(int playerId, PelvifenCore.PlayerState state) { add("playerState", playerId, state); }
    @Override public void onMessageSentState(int messageId, boolean success, String response) { add("messageSentState", messageId, success, response); }
    @Override public void onMessageIncoming(int messageId, int accId, String hdrFrom, String body) { add("messageIncoming", messageId, accId, hdrFrom, body); }
    @Override public void onSipNotify(int accId, String hdrEvent, String body) { add("sipNotify", accId, hdrEvent, body); }
    @Override public void onVuMeterLevel(int micLevel, int spkLevel) { add("vuMeterLevel", micLevel, spkLevel); }
    @Override public void onCallProceeding(int callId, String response) { add("callProceeding", callId, response); }
    @Override public void onCallTerminated(int callId, int statusCode) { add("callTerminated", callId, statusCode); }
    @Override public void onCallConnected(int callId, String hdrFrom, String hdrTo, boolean withVideo) { add("callConnected", callId, hdrFrom, hdrTo, withVideo); }
    @Override public void onCallIncoming(int callId, int accId, boolean withVideo, String hdrFrom, String hdrTo) { add("callIncoming", callId, accId, withVideo, hdrFrom, hdrTo); }
    @Override public void onCallDtmfReceived(int callId, int tone) { add("callDtmfReceived", callId, tone); }
    @Override public void onCallHeld(int callId, PelvifenCore.HoldState state) { add("callHeld", callId, state); }
    @Override public void onCallSwitched(int callId) { add("callSwitched", callId); }
    @Override public void onCallTransferred(int callId, int statusCode) { add("callTransferred", callId, statusCode); }
    @Override public void onCallRedirected(int origCallId, int relatedCallId, String referTo) { add("callRedirected", origCallId, relatedCallId, referTo); }
    @Override public void onCallVideoUpgraded(int callId, boolean withVideo) { add("callVideoUpgraded", callId, withVideo); }
    @Override public void onCallVideoUpgradeRequested(int callId) { add("callVideoUpgradeRequested", callId); }
    /**
     * Only the service interface declares this callback; it records ringer starts and stops as
     * true or false.
     */
    @Override public void onRingerState(boolean start) { add("ringerState", start); }
}
