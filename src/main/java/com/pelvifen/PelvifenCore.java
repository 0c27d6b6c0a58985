/*
 * Connects Android app code to a native calling and media module that is loaded from two shared
 * libraries, and keeps the Android-side resources in step with that module's calls. Public
 * commands pass a native handle, obtained once in the constructor, to the private native functions
 * and return their status codes. The native side reports back through the private On... methods,
 * which pack arguments into a Bundle and post a message to a handler on the main looper; that
 * handler updates shared state and notifies the model and service listeners. Call events drive the
 * audio router, the camera capturer and the proximity wake lock, using the sets calls_,
 * videoCalls_ and telHeldCalls_. Network, airplane-mode, telephony and volume receivers also post
 * to the same handler. Calls must follow the order constructor, optional listener setters,
 * initialize(IniData), commands, then unInitialize or close.
 */
package com.pelvifen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.apprtc.AppRTCAudioManager;

/**
 * Implements the audio manager's events interface so that routing changes reach
 * onAudioDeviceChanged, and AutoCloseable so that try-with-resources ends by calling close, which
 * uninitializes the module.
 */
@SuppressWarnings("unused")
public class PelvifenCore implements AppRTCAudioManager.AudioManagerEvents, AutoCloseable {

    /**
     * Opaque handle returned by module_Create and passed as the first argument of every instance
     * native call. It is final, so repeated initialize/unInitialize cycles reuse the same native
     * object.
     */
    final private long nativeModule_;
    /**
     * Cached copy of the native initialized flag, re-read after create, initialize and
     * unInitialize; initialize returns kOK at once while it is true.
     */
    private boolean isInitialized_;
    /**
     * Set to true only by the handler when a kTrialModeNotified message arrives; nothing in this
     * class sets it back to false.
     */
    private boolean trialMode_;
    /**
     * Static and not final: setHomeFolder may replace it with the brand name plus "Core", which
     * changes the log tag of every instance and of all nested classes from then on.
     */
    private static String TAG = "PelvifenCore";
    private Context appContext_;
    /**
     * Receives most events; checked for null at each dispatch, so it may be set, replaced or
     * cleared at any time.
     */
    private IPelvifenModelListener modelListener_;
    /**
     * Receives only ringer state, incoming calls, terminated calls and incoming messages, each
     * after the same null check.
     */
    private IPelvifenServiceListener serviceListener_;
    /**
     * Created in initialize on the main looper and cleared in unInitialize and close; every On...
     * and post... method sends through it.
     */
    private EventsHandler handler_;

    //Video params
    private int capturerFrameWidth_ = 640;
    /**
     * The 640x480 at 15 fps defaults stay until dvcSetVideoParams supplies non-zero values; every
     * startCapture reads the current three fields.
     */
    private int capturerFrameHeight_ = 480;
    private int capturerFps_ = 15;

    //The 'Utilities'
    private VolChangeReceiver volChangeReceiver_ = null;
    /**
     * Non-null only between createNetMonitor and stopNetMonitor, which uses the null check to
     * avoid unregistering twice.
     */
    private AirplaneModeReceiver airplaneModeReceiver_ = null;
    private  NetMonReceiver netMonReceiver_ = null;
    private NetMonCallback netMonCallback_ = null;
    private NetworkInfo curNetworkInfo_ = null;
    /**
     * Last active network seen; checkIsNetworkChanged compares it with the newly active one to
     * choose LOST, RESTORED or SWITCHED, then overwrites it.
     */
    private Network curNetwork_ = null;

    /**
     * Single camera holder shared by all video calls: created lazily by createCameraCapturer and
     * discarded by stopCameraCapturer once videoCalls_ is empty or the module uninitializes.
     */
    private CameraCapturerHolder capturerHolder_ = null;
    /**
     * Stays null when proximity use is off, the wake-lock permission is missing or the device
     * lacks the proximity level; toggleProximity then does nothing.
     */
    private PowerManager.WakeLock proximityWakeLock_;
    /**
     * At most one of these two listeners is created, chosen by SDK level in
     * createTelStateListener.
     */
    private TelCallbackListener telCallbackListener_;
    private TelStateListener telStateListener_;

    /**
     * Created in initialize, started on each call audio event, stopped when calls_ empties, and
     * set to null only by unInitialize.
     */
    private AppRTCAudioManager rtcAudioManager_ = null;
    /**
     * None means the app has made no choice; any other value is reapplied each time the audio
     * manager starts and when Bluetooth appears.
     */
    private AudioDevice appSelAudioDevice_ = AudioDevice.None; //Audio device set by user
    /**
     * Rebuilt from scratch on every audio device report; null until the first report, which
     * dvcGetAudioDevices counts as zero devices.
     */
    private ArrayList<AudioDevice> availableAudioDevices_;
    /**
     * Maps call id to whether that call currently wants camera frames. False marks an incoming
     * call that is not yet accepted or a held call; capture runs while any value is true, and the
     * holder lives while the map is non-empty.
     */
    private final HashMap<Integer, Boolean> videoCalls_ = new HashMap<>();
    /**
     * Call ids put on hold because the phone went off hook; they are revisited and the set cleared
     * when the phone returns to idle.
     */
    private final HashSet<Integer> telHeldCalls_ = new HashSet<>();
    /**
     * Call ids whose audio is running: added on proceeding, connected and resume, removed on hold
     * and termination. The audio manager stops when this set empties.
     */
    private final HashSet<Integer> calls_ = new HashSet<>();


    /**
     * Plain assignments with no thread hand-off; events are delivered on the main looper to
     * whichever listener is set when the message is handled.
     */
    public void setModelListener(IPelvifenModelListener listener) { modelListener_ = listener; }
    public void setServiceListener(IPelvifenServiceListener listener) { serviceListener_ = listener; }

    static { System.loadLibrary("pelvifenMedia"); System.loadLibrary("pelvifen");}

    /**
     * Success status shared by the native commands and the Java-side checks; a non-zero result is
     * a native error code or EMicPermRequired.
     */
    public static final int kOK = 0;

    /**
     * Zero is passed where no call is meant, as in unInitialize, where the forcing flag makes the
     * id irrelevant.
     */
    public static final int kEmptyCallId = 0;

    /**
     * WebRTC ContextUtils gets the context before the native module is created, and the module is
     * created right away so getters such as getVersion work before initialize; handler_ stays null
     * until initialize.
     */
    public PelvifenCore(Context appContext) {
        appContext_ = appContext;
        ContextUtils.initialize(appContext_);

        nativeModule_ = module_Create();
        isInitialized_ = module_IsInitialized(nativeModule_);
        trialMode_ = false;
    }

    /**
     * Returns early with kOK when already initialized. Otherwise it prepares iniData, the EGL
     * context and the codec factories, runs native initialization and, only on kOK, creates the
     * Android helpers.
     */
    public int initialize(IniData iniData) {
        if(isInitialized_) return kOK;

        // Created before anything else because every On... and post... method sends its message
        // through handler_.
        handler_ = new EventsHandler(this, Looper.getMainLooper());

        // Both steps write into iniData, so they must run before module_Initialize reads it
        // through its handle.
        setHomeFolder(iniData);
        addDnsServers(iniData);

        // The shared EGL context must exist before the codec factories and later
        // SurfaceTextureHelper instances read it.
        PelvifenEglBase.getInstance().create();

        // Passes WebRTC's two flags, Intel VP8 encoding on and H.264 High profile off, to the
        // default hardware-backed encoder factory.
        VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(PelvifenEglBase.getInstance().getContext(),
                true, false);
        VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(PelvifenEglBase.getInstance().getContext());

        int code = module_Initialize(nativeModule_, iniData.getHandle(), encoderFactory, decoderFactory);
        // Refreshed even when initialization failed, so isInitialized reports the native state
        // rather than the attempt.
        isInitialized_ = module_IsInitialized(nativeModule_);
        // On failure none of the helpers below are created and the native code is returned
        // unchanged.
        if(code != kOK) return code;

        // Each helper checks its own IniData flag or context, so a disabled feature simply leaves
        // its field null.
        createNetMonitor();
        createRtcAudioManager();
        createProximityWakeLock(iniData.getUseProximity());
        createTelStateListener(iniData.getUseTelState());
        createVolChangeReceiver(iniData.getUseVolChange());

        return code;
    }

    /**
     * The camera is stopped first, with the forcing flag, while the native module that supplied
     * its capturer observer is still initialized. Callers pass kEmptyCallId because the flag
     * alone decides.
     */
    public int unInitialize() {
        stopCameraCapturer(kEmptyCallId, true);
        // Native shutdown runs after the camera is released and before the Android helpers are
        // torn down.
        int code = module_UnInitialize(nativeModule_);
        isInitialized_ = module_IsInitialized(nativeModule_);

        // The network, telephony and volume listeners are unregistered so the system stops calling
        // into this object.
        stopNetMonitor();
        stopTelStateListener();
        stopVolChangeReceiver();
        // The forcing flag stops the audio manager even with calls still listed and drops both it
        // and the proximity wake lock, so the next initialize creates fresh ones.
        stopRtcAudioManager(kEmptyCallId, true);
        // Released last, after the capturer's SurfaceTextureHelper that used this context is gone.
        PelvifenEglBase.getInstance().release();

        // A later initialize creates a new handler on the main looper.
        handler_ = null;
        return code;
    }

    @Override
    public void close() {
        // Full uninitialization comes first because it still needs appContext_ to reach system
        // services; clearing the context afterwards makes the helper create methods skip their
        // work.
        unInitialize();
        appContext_ = null;
        handler_ = null;
    }

    /**
     * These getters query the native module directly, except isInitialized and isTrialMode, which
     * return the cached flags.
     */
    public String getHomeFolder() { return module_HomeFolder(nativeModule_); }
    public String getVersion()    { return module_Version(nativeModule_); }
    public int getVersionCode()   { return module_VersionCode(nativeModule_); }
    public boolean isInitialized(){ return isInitialized_; }
    public boolean isTrialMode()  { return trialMode_; }
    public void moduleWriteLog(String msg) { module_WriteLog(nativeModule_, msg); }

    /**
     * Called only from the handler's kNetworkChanged case, so the native module hears of network
     * changes on the main thread.
     */
    private void moduleHandleNetworkChanges(String name, int state, String dns, boolean hasIpv4, boolean hasIpv6) {
        module_HandleNetworkChanges(nativeModule_, name, state, dns, hasIpv4, hasIpv6);
    }

    private void moduleSetNetworkDetails(IniData iniData, String dns, boolean hasIpv4, boolean hasIpv6) {
        module_SetNetworkDetails(nativeModule_, iniData.getHandle(), dns, hasIpv4, hasIpv6);
    }

    //List of public commands
    public int accountAdd(AccData accData, IdOutArg accId)                   { return account_Add(nativeModule_,accData.getHandle(),accId); }
    /**
     * Account commands pass the data object's native handle; a new account id comes back in
     * IdOutArg.value, and each returns a native status, kOK on success.
     */
    public int accountUpdate(AccData accData, int accId)                     { return account_Update(nativeModule_, accData.getHandle(),accId);}
    public int accountRegister(int accId, int expireTime)                    { return account_Register(nativeModule_, accId,expireTime); }
    public int accountUnregister(int accId)                                  { return account_Unregister(nativeModule_, accId); }
    public int accountDelete(int accId)                                      { return account_Delete(nativeModule_, accId); }
    public String accountGenInstId()                                         { return account_GenInstId(nativeModule_);}
    /**
     * Returns EMicPermRequired without any native call when microphone permission is missing. The
     * capturer is created before the invite so its native observer exists when the call starts,
     * and capture starts only if the invite returned kOK, using the id the native side wrote into
     * callId.
     */
    public int  callInvite(DestData destData, IdOutArg callId) {
        if (!grantedMicPermission()) return EMicPermRequired;
        createCameraCapturer(destData.withVideo());
        int code = call_Invite(nativeModule_, destData.getHandle(), callId);
        startCameraCapturer(code, callId.value, destData.withVideo());
        return code;
    }

    /**
     * Both overloads hand the renderer to the same native function, whose parameter is a WebRTC
     * VideoSink, so either renderer type receives decoded frames for that call.
     */
    public int callSetVideoRenderer(int callId, PelvifenVideoRenderer videoRenderer) {
        return call_SetVideoRenderer(nativeModule_, callId, videoRenderer);
    }
    // Sets the renderer based on external EglBase
    public int callSetVideoRenderer(int callId, EglRenderer eglRenderer) {
        return call_SetVideoRenderer(nativeModule_, callId, eglRenderer);
    }

    /**
     * Uses 486 as the default status code when the caller gives none.
     */
    public int callReject(int callId)                                        { return callReject(callId, 486); }
    public int callReject(int callId, int statusCode)                        { return call_Reject(nativeModule_, callId, statusCode); }
    /**
     * Checks microphone permission first, exactly like callInvite, and returns EMicPermRequired
     * without touching the call.
     */
    public int callAccept(int callId, boolean withVideo)                     {
        if (!grantedMicPermission()) return EMicPermRequired;

        // Video is used only when requested and the call has a videoCalls_ entry, which the
        // kCallIncoming handler adds; an id never seen as incoming is accepted audio-only even
        // when withVideo is true.
        boolean useVideo = withVideo && videoCalls_.containsKey(callId);

        createCameraCapturer(useVideo);      //create camera before call_Accept
        int code = call_Accept(nativeModule_, callId, useVideo);
        startCameraCapturer(code, callId, useVideo); //start camera right after call_Accept
        // An audio-only accept drops the entry of the incoming event, so that call does not keep
        // the camera holder after the last video call.
        if (code == kOK && !useVideo) stopCameraCapturer(callId, false);
        return code;
    }
    /**
     * Also called by checkTelStateChanged for every affected call on both the off-hook and idle
     * telephone states.
     */
    public int callHold(int callId)                                          { return call_Hold(nativeModule_, callId);}
    /**
     * The integer written to holdState converts with HoldState.fromInt, and the one written by
     * callGetVideoState holds the call's video state.
     */
    public int callGetHoldState(int callId, IdOutArg holdState)              { return call_GetHoldState(nativeModule_, callId, holdState);}
    public int callGetVideoState(int callId, IdOutArg withVideo)             { return call_GetVideoState(nativeModule_, callId, withVideo);}
    public String callGetSipHeader(int callId, String headerName)            { return call_GetSipHeader(nativeModule_, callId, headerName);}
    public String callGetStats(int callId)                                   { return call_GetStats(nativeModule_, callId); }
    public int  callMuteMic(int callId, boolean mute)                        { return call_MuteMic(nativeModule_, callId, mute);}
    public int  callMuteCam(int callId, boolean mute)                        { return call_MuteCam(nativeModule_, callId, mute);}
    /**
     * Defaults to 200 ms tones with 50 ms gaps sent by the RTP method.
     */
    public int  callSendDtmf(int callId, String dtmf)                        { return callSendDtmf(callId, dtmf, 200, 50, DtmfMethod.RTP); }
    /**
     * The enum is sent to native code as its integer value, 0 for RTP and 1 for INFO.
     */
    public int  callSendDtmf(int callId, String dtmf, int durationMs, int intertoneGapMs, DtmfMethod method) {
        return call_SendDtmf(nativeModule_, callId, dtmf, durationMs, intertoneGapMs, method.getValue());
    }
    public int callPlayFile(int callId, String filePathUtf8, boolean loop, IdOutArg playerId) {
        return call_PlayFile(nativeModule_, callId, filePathUtf8, loop, playerId);
    }
    public int callStopPlayFile(int callId)                                  { return call_StopPlayFile(nativeModule_, callId);}
    public int callRecordFile(int callId, String filePathUtf8)               { return call_RecordFile(nativeModule_, callId, filePathUtf8);}
    public int callStopRecordFile(int callId)                                { return call_StopRecordFile(nativeModule_, callId);}
    public int  callTransferBlind(int callId, String referTo)                { return call_TransferBlind(nativeModule_, callId, referTo); }
    public int  callTransferAttended(int callId, int withCallId)             { return call_TransferAttended(nativeModule_, callId, withCallId); }
    public int  callUpgradeToVideo(int callId)                               { return call_UpgradeToVideo(nativeModule_, callId); }
    public int  callAcceptVideoUpgrade(int callId, boolean accept)           { return call_AcceptVideoUpgrade(nativeModule_, callId, accept); }
    public int callRenegotiate(int callId)                                   { return call_Renegotiate(nativeModule_, callId); }
    public int callBye(int callId)                                           { return call_Bye(nativeModule_, callId);}
    public int callStopRingtone()                                            { return call_StopRingtone(nativeModule_);}

    /**
     * Mixer commands take only the handle and call id; their results arrive as return codes and
     * later events.
     */
    public int  mixerSwitchToCall(int callId)                                { return mixer_SwitchToCall(nativeModule_, callId); }
    public int  mixerMakeConference()                                        { return mixer_MakeConference(nativeModule_); }

    public int subscrCreate(SubscrData subscrData, IdOutArg subscrId)        { return subscr_Create(nativeModule_, subscrData.getHandle(), subscrId); }
    public int subscrDestroy(int subscrId)                                   { return subscr_Destroy(nativeModule_, subscrId);}

    /**
     * The message id written to messageId is the one later carried by kMessageSentState events
     * that report delivery.
     */
    public int  messageSend(MsgData data, IdOutArg messageId)                { return message_Send(nativeModule_, data.getHandle(), messageId); }

    //device
    public int dvcSwitchCamera() {
        // Does nothing without a holder, which exists only while a video call is listed, and
        // returns kOK in every case.
        if (capturerHolder_ != null)
            capturerHolder_.switchCamera();
        return kOK;
    }

    public int dvcSetVideoParams(VideoData videoData) {
        // Zero fields keep the previous values: width 1280, height 0 and fps 0 gives 1280x480 at
        // 15 fps. A running capture keeps its format because startCapture returns early while
        // capturing, and the native side also receives the whole VideoData.
        if (videoData.getWidth() != 0)
            capturerFrameWidth_ = videoData.getWidth();
        if (videoData.getHeight() != 0)
            capturerFrameHeight_ = videoData.getHeight();
        if (videoData.getFramerate() != 0)
            capturerFps_ = videoData.getFramerate();
        return dvc_SetVideoParams(nativeModule_, videoData.getHandle());
    }

    //RtcAudio devices
    public int dvcGetAudioDevices(){
         // Counts devices from the latest audio report; zero before the first report.
         return availableAudioDevices_==null ? 0 : availableAudioDevices_.size();
    }
    public AudioDevice dvcGetSelAudioDevice() { return appSelAudioDevice_; }
    public AudioDevice dvcGetAudioDevice(int deviceId) {
        // Indexes outside 0..size-1, or a query before any report, yield AudioDevice.None rather
        // than an exception.
        if(availableAudioDevices_==null || deviceId>=availableAudioDevices_.size() || deviceId<0)
            return AudioDevice.None;
        return availableAudioDevices_.get(deviceId);
    }

    /**
     * Ignored before initialize or after unInitialize, for None, and when the device is already
     * selected. Otherwise the choice is stored so that startRtcAudioManager and the Bluetooth
     * check can reapply it, then forwarded, and the proximity lock is held for every route except
     * the speakerphone.
     */
    public void dvcSetAudioDevice(AudioDevice appSelectedAudioDevice) {
        if(rtcAudioManager_==null || appSelectedAudioDevice==AudioDevice.None
                || appSelAudioDevice_==appSelectedAudioDevice)
            return; //unchanged

        appSelAudioDevice_ = appSelectedAudioDevice;
        moduleWriteLog(TAG+" setAudioDevice "+ appSelAudioDevice_.name());
        rtcAudioManager_.selectAudioDevice(appSelAudioDevice_.getRtcDevice());
        toggleProximity(appSelAudioDevice_ != AudioDevice.SpeakerPhone);
    }


    //Utilities
    public String getErrText(int errorCode)   { return getErrorText(errorCode); }

    /**
     * These permission checks query the runtime state each time, so a permission granted
     * mid-session takes effect on the next call attempt.
     */
    private boolean grantedMicPermission() {
        return (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean grantedCamPermission() {
        return ContextCompat.checkSelfPermission(appContext_, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean grantedWakeLockPermission() { return ContextCompat.checkSelfPermission(appContext_, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED; }

    /**
     * An empty or null home folder becomes the app's external files directory with a trailing
     * separator; a non-empty brand name also replaces the shared log tag.
     */
    private void setHomeFolder(IniData iniData){
        if(iniData.getHomeFolder()==null || iniData.getHomeFolder().isEmpty()) {
            iniData.setHomeFolder(appContext_.getExternalFilesDir("").getAbsolutePath() + File.separator);
        }
        if(iniData.getBrandName()!=null && !iniData.getBrandName().isEmpty()) {
            TAG = iniData.getBrandName() + "Core";
        }
    }


    /**
     * Creates the audio manager only once and only while a context is held.
     */
    void createRtcAudioManager() {
        if(rtcAudioManager_==null && appContext_!=null)
            rtcAudioManager_ = AppRTCAudioManager.create(appContext_);
    }

    /**
     * The id is recorded before the null check so that calls_ stays accurate, and start is invoked
     * on every proceeding, connected or resume event for the call, not only the first. A device
     * chosen by the app is reapplied after each start.
     */
    void startRtcAudioManager(int callId) {
        calls_.add(callId);
        if(rtcAudioManager_==null) return;
        rtcAudioManager_.start(this);

        //if app has chosen a device
        if(appSelAudioDevice_!=AudioDevice.None){
            rtcAudioManager_.selectAudioDevice(appSelAudioDevice_.getRtcDevice());
        }
    }

    /**
     * The id is removed first, and the manager stops only when no calls remain or on uninitialize.
     * Example: with calls {3, 5}, terminating 3 leaves {5}, so audio keeps running; terminating 5
     * empties the set, stopping the manager and releasing the proximity lock.
     */
    void stopRtcAudioManager(int callId, boolean isModuleUnInitialize) {
        calls_.remove(callId);
        if(rtcAudioManager_==null || !(isModuleUnInitialize || calls_.isEmpty())) return;
        rtcAudioManager_.stop();

        toggleProximity(false);
        // Only a full uninitialize drops the manager and the wake lock; toggleProximity(false) has
        // already released the lock just above.
        if(isModuleUnInitialize) {
            rtcAudioManager_ = null;
            proximityWakeLock_ = null;
        }
    }

    /**
     * Called by the audio manager with its current choice and available set. The set is converted
     * into availableAudioDevices_, and if Bluetooth is available while the app chose Bluetooth but
     * the manager picked another device, Bluetooth is selected again. Listeners are then notified,
     * and proximity follows the device the manager reported.
     */
    @Override
    public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
        AudioDevice sipixSelDev = AudioDevice.fromRtcDevice(selectedAudioDevice);
        availableAudioDevices_  = new ArrayList<>();
        for (AppRTCAudioManager.AudioDevice dev: availableAudioDevices){
            availableAudioDevices_.add(AudioDevice.fromRtcDevice(dev));
        }

        if(availableAudioDevices.contains(AppRTCAudioManager.AudioDevice.BLUETOOTH))
        {
            moduleWriteLog(TAG+" appAudioDevice "+appSelAudioDevice_.name());
            // Only Bluetooth is re-forced here; any other app choice is applied when the audio
            // manager starts.
            if(appSelAudioDevice_==AudioDevice.Bluetooth && appSelAudioDevice_!=sipixSelDev){
                rtcAudioManager_.selectAudioDevice(appSelAudioDevice_.getRtcDevice());
            }
        }

        // Posted through handler_, so the model listener hears of the change on the main thread
        // after this method returns.
        OnDevicesAudioChanged();
        // Uses the device reported in this callback, not a Bluetooth device just reselected above.
        toggleProximity(sipixSelDev != AudioDevice.SpeakerPhone);
    }

    /**
     * Creates a holder only for video, with camera permission, and when none exists, so all video
     * calls share one camera. A holder is null on a device without cameras, and the call then
     * proceeds with no capture; the native observer receives the frames.
     */
    void createCameraCapturer(boolean withVideo) {
        if (withVideo && grantedCamPermission() && capturerHolder_ == null) {
            capturerHolder_ = CameraCapturerHolder.create(appContext_);
            if (capturerHolder_ != null)
                capturerHolder_.initialize(appContext_, call_CreateCapturerObserver(nativeModule_));
        }
    }

    /**
     * Marks the call active and starts capture only after a successful native command; a second
     * video call finds the camera already capturing, so startCapture returns early.
     */
    void startCameraCapturer(int code, int callId, boolean withVideo) {
        if (withVideo && code == kOK && capturerHolder_ != null) {
            videoCalls_.put(callId, true);  //set active
            capturerHolder_.startCapture(capturerFrameWidth_, capturerFrameHeight_, capturerFps_);
        }
    }

    /**
     * The id is removed first so that a last video call empties the map. The holder is released
     * when the map is empty or the module is uninitializing, and kept otherwise.
     */
    void stopCameraCapturer(int callId, boolean isModuleUnInitialize) {
        videoCalls_.remove(callId);

        if (capturerHolder_ == null || !(isModuleUnInitialize || videoCalls_.isEmpty())) return;
        capturerHolder_.uninitialize();
        capturerHolder_ = null;
    }

    /**
     * Calls with no videoCalls_ entry are ignored. Capture runs while any call is active: with
     * calls 1 and 2 both active, holding 1 gives {1:false, 2:true} and capture continues; holding
     * 2 then leaves every value false and capture pauses.
     */
    void pauseCameraCapturer(int callId, boolean active) {
        if (capturerHolder_ == null || !videoCalls_.containsKey(callId))
            return;

        videoCalls_.put(callId, active);

        if (videoCalls_.containsValue(true)) {
            capturerHolder_.startCapture(capturerFrameWidth_, capturerFrameHeight_, capturerFps_);
        } else {
            capturerHolder_.pauseCapture();
        }
    }

    /**
     * Records the active network before registering the default network callback, so the first
     * callback compares against a real starting point.
     */
    void createNetMonitor() {
        if (appContext_ == null) return;

        airplaneModeReceiver_ = new AirplaneModeReceiver(this);
        IntentFilter intfilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        appContext_.registerReceiver(airplaneModeReceiver_, intfilter);

        netMonCallback_ = new NetMonCallback(this);
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);
        curNetwork_ = connectivityManager.getActiveNetwork();
        connectivityManager.registerDefaultNetworkCallback(netMonCallback_);
    }

    /**
     * Each registration is undone only when its field is set, and the network fields are cleared
     * so a later createNetMonitor starts fresh.
     */
    void stopNetMonitor() {
        if (appContext_ == null) return;

        if (airplaneModeReceiver_ != null) {
            appContext_.unregisterReceiver(airplaneModeReceiver_);
            airplaneModeReceiver_ = null;
        }

        if (netMonCallback_ != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(netMonCallback_);
        }

        netMonCallback_ = null;
        curNetwork_ = null;
    }

    /**
     * Registers only when the app asked for volume-change handling and a context is held.
     */
    void createVolChangeReceiver(boolean useVolChange) {
        if (appContext_ == null || !useVolChange)
            return;

        volChangeReceiver_ = new VolChangeReceiver(this);

        IntentFilter intfilter = new IntentFilter(VolChangeReceiver.kVolChangedAction);
        appContext_.registerReceiver(volChangeReceiver_, intfilter);
    }

    void stopVolChangeReceiver() {
        if (appContext_ == null) return;

        if (volChangeReceiver_ != null) {
            appContext_.unregisterReceiver(volChangeReceiver_);
            volChangeReceiver_ = null;
        }
    }

    /**
     * Classifies the change against curNetwork_, stores the new network, gathers DNS and IP
     * families, logs, and posts OnNetworkChanged unless the state is UNDEFINED. An address change
     * on the same network therefore produces no event.
     */
    void checkIsNetworkChanged(boolean airplaneModeOn) {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network newNetwork = connectivityManager.getActiveNetwork();
        NetworkState netState = calcNetworkState(curNetwork_, newNetwork);
        // Network info is read for the new network; with no active network it is null and the
        // reported name becomes "NoNetwork".
        NetworkInfo curNetInfo = connectivityManager.getNetworkInfo(newNetwork);
        curNetwork_ = newNetwork;

        NetworkDetails netDetails = collectNetwokDetails();

        moduleWriteLog(TAG+" CheckIsNetworkChanged: " + netState.name() + " newInfo:" + curNetInfo);

        // Without link properties the event still goes out with an empty DNS string and both IP
        // flags false.
        if (netState != NetworkState.UNDEFINED) {
            String netName = (curNetInfo == null) ? "NoNetwork" : curNetInfo.getTypeName();
            String dns = (netDetails == null) ? "" : netDetails.dns;
            boolean hasIpv4 = (netDetails != null && netDetails.hasIPv4);
            boolean hasIpv6 = (netDetails != null && netDetails.hasIPv6);

            OnNetworkChanged(netName, netState.getValue(), dns, hasIpv4, hasIpv6);
            moduleWriteLog(TAG+" OnNetworkChanged: ipv4:" + hasIpv4 + " ipv6:" + hasIpv6 + " dns:" + dns);
        }
    }

    /**
     * The cases are: old set and new null gives LOST; old null and new set gives RESTORED; both
     * set and different gives SWITCHED; both null or equal gives UNDEFINED.
     */
    NetworkState calcNetworkState(Object curNetwork, Object newNetwork) {
        if (curNetwork != null && newNetwork == null)
            return NetworkState.LOST;
        else if (curNetwork == null && newNetwork != null)
            return NetworkState.RESTORED;
        else if (curNetwork != null && newNetwork != null) {
            if (!curNetwork_.equals(newNetwork))
                return NetworkState.SWITCHED;
        }
        return NetworkState.UNDEFINED;
    }

    /**
     * Reads the active network's link properties and returns null when they are unavailable;
     * otherwise the DNS servers become one list string and each address family seen sets its flag.
     */
    private NetworkDetails collectNetwokDetails() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network currentNetwork = connectivityManager.getActiveNetwork();
        LinkProperties linkProp = connectivityManager.getLinkProperties(currentNetwork);

        if (linkProp == null) {
            moduleWriteLog(TAG+" CollectNetwokDetails linkProp is null.");
            return null;
        }

        NetworkDetails details = new NetworkDetails();
        details.dns = linkProp.getDnsServers().toString();

        ArrayList<String> addresses = new ArrayList<>();
        for (LinkAddress laddr : linkProp.getLinkAddresses()) {
            if (!details.hasIPv4 && laddr.getAddress() instanceof Inet4Address)
                details.hasIPv4 = true;
            else if (!details.hasIPv6 && laddr.getAddress() instanceof Inet6Address)
                details.hasIPv6 = true;
            addresses.add(laddr.toString());
        }

        moduleWriteLog(TAG+" CollectNetwokDetails: ipv4:" + details.hasIPv4 + " ipv6:" + details.hasIPv6 + " addrs:" + addresses);

        //Set hasIpv4 by default
        if (!details.hasIPv4 && !details.hasIPv6)
            details.hasIPv4 = true;

        return details;
    }

    /**
     * Runs from initialize before module_Initialize, so the native module starts with the current
     * DNS and address families; without link properties iniData keeps whatever it held.
     */
    private void addDnsServers(IniData data) {
        NetworkDetails details = collectNetwokDetails();
        if (details != null) {  //set dns by default
            module_SetNetworkDetails(nativeModule_, data.getHandle(), details.dns, details.hasIPv4, details.hasIPv6);
        }
    }

    /**
     * Logs every non-loopback address of every interface at debug level; a SocketException is
     * logged and whatever was gathered before it is still printed.
     */
    private void printNetworkInterfaces() {
        ArrayList<String> addresses = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        addresses.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        Log.d(TAG, "NetworkInterfaces: " + addresses);
    }

    /**
     * The lock is created only when proximity is wanted, WAKE_LOCK is granted and the device
     * supports the proximity screen-off level; it is not acquired here.
     */
    void createProximityWakeLock(boolean useProximity) {
        if (!useProximity || !grantedWakeLockPermission()) {
            return;
        }

        PowerManager powerManager = (PowerManager) appContext_.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock_ = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PelvifenCore:com.pelvifen.core");
            Log.d(TAG, "Created PROXIMITY_SCREEN_OFF_WAKE_LOCK");
        }
    }

    /**
     * Returns when no lock exists or it already has the requested state, so at most one acquire is
     * outstanding and a release is never issued on an unheld lock.
     */
    private void toggleProximity(boolean enable) {
        if (proximityWakeLock_ == null || enable == proximityWakeLock_.isHeld()) {
            return;
        }

        Log.d(TAG, "toggleProximity acquire=" + enable);
        if (enable) {
            proximityWakeLock_.acquire();
        } else {
            proximityWakeLock_.release();
        }
    }

    /**
     * API 31 and above use TelephonyCallback on the main executor, which needs READ_PHONE_STATE,
     * while older levels use PhoneStateListener for call state. Any exception is caught and
     * logged, so telephony trouble never fails initialize.
     */
    private void createTelStateListener(boolean useTelState) {
        if (!useTelState) return;

        try {
            TelephonyManager tel = (TelephonyManager) appContext_.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if ( ContextCompat.checkSelfPermission(appContext_, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telCallbackListener_ = new TelCallbackListener(this);
                    tel.registerTelephonyCallback(appContext_.getMainExecutor(), telCallbackListener_);
                }
                else Log.w(TAG, "Can't register TelCallback lack of permission 'READ_PHONE_STATE'");
            }
            else {
                telStateListener_ = new TelStateListener(this);
                tel.listen(telStateListener_, PhoneStateListener.LISTEN_CALL_STATE);
            }

            moduleWriteLog(TAG + " Registered TelCallback");

        } catch (Exception exception) {
            Log.w(TAG, "Can't create TelCallback: " + exception.getMessage());
        }
    }

    /**
     * Unregisters the listener that matches the SDK level, mirroring the choice made at
     * registration.
     */
    private void stopTelStateListener() {
        TelephonyManager tel = (TelephonyManager) appContext_.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (telCallbackListener_ != null) {
                tel.unregisterTelephonyCallback(telCallbackListener_);
            }
        } else {
            if (telStateListener_ != null) {
                tel.listen(telStateListener_, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * The same TelephonyManager call states arrive from both listener kinds.
     */
    private void checkTelStateChanged(int state) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            moduleWriteLog(TAG + " TEL state has changed to 'IDLE' - unhold calls");
            // On return to idle, callHold is issued for each call recorded when the phone went off
            // hook, then the record is cleared.
            for (Integer callId : telHeldCalls_) {
                callHold(callId);
            }
            telHeldCalls_.clear();
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            moduleWriteLog(TAG + " TEL state has changed to 'OFFHOOK' - hold calls");
            // On off hook, every call with running audio is recorded first and then held, so the
            // idle branch knows which calls to revisit.
            telHeldCalls_.addAll(calls_);
            for (Integer callId : calls_) {
                callHold(callId);
            }
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            moduleWriteLog(TAG + " TEL state has changed to 'RINGING'");
        }
    }

    //---------------
    // Devices
    //---------------
    public enum AudioDevice { SpeakerPhone, WiredHeadset, Earpiece, Bluetooth, None;

        /**
         * Maps the audio manager's device to this enum; any other value, such as NONE, becomes
         * Earpiece rather than None.
         */
        public static AudioDevice fromRtcDevice(AppRTCAudioManager.AudioDevice audioDevice)
        {
            switch(audioDevice){
                case SPEAKER_PHONE: return SpeakerPhone;
                case WIRED_HEADSET: return WiredHeadset;
                case EARPIECE:      return Earpiece;
                case BLUETOOTH:     return Bluetooth;
                default: return AudioDevice.Earpiece;
            }
        }

        /**
         * The inverse mapping, with None becoming the audio manager's NONE value.
         */
        AppRTCAudioManager.AudioDevice getRtcDevice()
        {
            switch(this){
                case WiredHeadset: return AppRTCAudioManager.AudioDevice.WIRED_HEADSET;
                case Earpiece:     return AppRTCAudioManager.AudioDevice.EARPIECE;
                case Bluetooth:    return AppRTCAudioManager.AudioDevice.BLUETOOTH;
                case SpeakerPhone: return AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
                default:           return AppRTCAudioManager.AudioDevice.NONE;
            }
        }
    }

    //---------------
    // Enums
    //---------------
    public enum DtmfMethod {
        RTP(0),
        INFO(1);

        private final int value;
        /**
         * The stored integer is what callSendDtmf sends to native code.
         */
        DtmfMethod(final int newValue) { value = newValue; }
        public int getValue() { return value; }

        /**
         * Only 1 maps to INFO; every other integer, including unknown ones, gives RTP.
         */
        public static DtmfMethod fromInt(int value) {
            return (value == INFO.value) ? INFO: RTP;
        }
    }

    public enum PlayerState {
        STARTED(0),
        STOPPED(1),
        FAILED(2);

        private final int value;
        PlayerState(final int newValue) { value = newValue; }
        public int getValue() { return value; }

        /**
         * Unknown integers from native events map to FAILED.
         */
        public static PlayerState fromInt(int value) {
            for(PlayerState item : PlayerState.values()) {
                if(item.getValue() == value) return item;
            }
            return FAILED;
        }
    }

    public enum HoldState {
        NONE(0),
        LOCAL(1),
        REMOTE(2),
        LOCAL_AND_REMOTE(3);

        private final int value;
        HoldState(final int newValue) { value = newValue; }
        public int getValue() { return value; }

        /**
         * Unknown integers map to NONE, which the kCallHeld handler treats as a resumed call.
         */
        public static HoldState fromInt(int value) {
            for(HoldState item : HoldState.values()) {
                if(item.getValue() == value) return item;
            }
            return NONE;
        }
        /**
         * The values work as two flags, local and remote, so 3 answers true to both tests and 0 to
         * neither.
         */
        public boolean isLocal()  { return value==LOCAL.value  || value==LOCAL_AND_REMOTE.value; }
        public boolean isRemote() { return value==REMOTE.value || value==LOCAL_AND_REMOTE.value; }
    }

    public enum NetworkState {
        LOST(0),
        RESTORED(1),
        SWITCHED(2),
        UNDEFINED(3);

        private final int value;
        NetworkState(final int newValue) { value = newValue; }
        public int getValue() { return value; }

        /**
         * The handler converts the integer carried by kNetworkChanged back with this method;
         * unknown values give UNDEFINED.
         */
        public static NetworkState fromInt(int value) {
            for(NetworkState item : NetworkState.values()) {
                if(item.getValue() == value) return item;
            }
            return UNDEFINED;
        }
    }


    //---------------
    // JAVA->JNI
    //---------------
    public static class IdOutArg { public int value; }
    /**
     * Returned by callInvite and callAccept when microphone permission is missing, before any
     * native call.
     */
    private static final int EMicPermRequired = -1111;

    /**
     * Instance natives take the handle from module_Create as their first argument; IdOutArg
     * parameters are output slots whose value field the native side fills in.
     */
    private native long module_Create();
    private native boolean module_IsInitialized(long nativeModule);
    private native int module_Initialize(long nativeModule, long iniDataHandle, VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory);
    private native int module_UnInitialize(long nativeModule);
    private native String module_HomeFolder(long nativeModule);
    private native String module_Version(long nativeModule);
    private native int module_VersionCode(long nativeModule);
    private native void module_WriteLog(long nativeModule, String message);

    private native String account_GenInstId(long nativeModule);
    private native int account_Add(long nativeModule, long accDataHandle, IdOutArg accId);
    private native int account_Update(long nativeModule, long accDataHandle, int accId);
    private native int account_Register(long nativeModule, int accId, int expireTime);
    private native int account_Unregister(long nativeModule, int accId);
    private native int account_Delete(long nativeModule, int accId);

    private native int call_Invite(long nativeModule, long destDataHandle, IdOutArg callId);
    private native int call_SetVideoRenderer(long nativeModule, int callId, VideoSink videoRenderer);
    private native int call_Reject(long nativeModule, int callId, int statusCode);
    private native int call_Accept(long nativeModule, int callId, boolean withVideo);
    private native int call_Hold(long nativeModule, int callId);
    private native int call_GetHoldState(long nativeModule, int callId, IdOutArg holdState);
    private native int call_GetVideoState(long nativeModule, int callId, IdOutArg withVideo);
    private native String call_GetSipHeader(long nativeModule, int callId, String headerName);
    private native int call_MuteMic(long nativeModule, int callId, boolean mute);
    private native int call_MuteCam(long nativeModule, int callId, boolean mute);
    private native int call_Bye(long nativeModule, int callId);
    private native int call_StopRingtone(long nativeModule);
    private native int call_Renegotiate(long nativeModule, int callId);
    private native int call_TransferBlind(long nativeModule, int callId, String destUri);
    private native int call_TransferAttended(long nativeModule, int fromCallId, int toCallId);
    private native int call_UpgradeToVideo(long nativeModule, int callId);
    private native int call_AcceptVideoUpgrade(long nativeModule, int callId, boolean withVideo);
    private native int call_SendDtmf(long nativeModule, int callId, String dtmfs, int durationMs, int intertoneGapMs, int method);
    private native int call_PlayFile(long nativeModule, int callId, String filePathUtf8, boolean loop, IdOutArg playerId);
    private native int call_StopPlayFile(long nativeModule, int callId);
    private native int call_RecordFile(long nativeModule, int callId, String filePathUtf8);
    private native int call_StopRecordFile(long nativeModule, int callId);
    private native String call_GetStats(long nativeModule, int callId);
    /**
     * Its result is passed to CameraCapturerHolder.initialize, so camera frames flow into the
     * native module.
     */
    private native CapturerObserver call_CreateCapturerObserver(long nativeModule);

    private native int mixer_SwitchToCall(long nativeModule, int callId);
    private native int mixer_MakeConference(long nativeModule);

    private native int subscr_Create(long nativeModule, long subscrDataHandle, IdOutArg subscrId);
    private native int subscr_Destroy(long nativeModule, int subscrId);
    private native int message_Send(long nativeModule, long MsgHandle, IdOutArg messageId);

    private native void module_HandleNetworkChanges(long nativeModule, String name, int state, String dns, boolean hasIpv4, boolean hasIpv6);
    private native void module_SetNetworkDetails(long nativeModule, long iniDataHandle, String dns, boolean hasIpv4, boolean hasIpv6);

    private native String getErrorText(int err);
    private native int dvc_SetVideoParams(long nativeModule, long videoDataHandle);


    //---------------
    // JNI->JAVA
    //---------------
    //Following methods are called by the native module; each event is posted to the main-thread handler.
    @SuppressWarnings("unused")
    private void OnTrialModeNotified() {
        // Carries no data; the handler sets trialMode_ before telling the model listener.
        Message msg = Message.obtain();
        msg.what = kTrialModeNotified;
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnDevicesAudioChanged() {
        Message msg = Message.obtain();
        msg.what = kDevicesAudioChanged;
        handler_.sendMessage(msg);
    }

    /**
     * The telephony listeners post rather than act, so checkTelStateChanged reads and changes
     * calls_ only on the main thread.
     */
    private void postTelStateChanged(int state) {
        Bundle bundle = new Bundle();
        bundle.putInt(kState, state);

        Message msg = Message.obtain();
        msg.what = kTelStateChanged;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    /**
     * Network callbacks do not run on the main looper; posting keeps curNetwork_ updates and
     * network checks on the main thread.
     */
    private void postCheckNetworkChanged() {
        Message msg = Message.obtain();
        msg.what = kCheckNetworkChanged;
        handler_.sendMessage(msg);
    }

    /**
     * The airplane-mode flag travels in the Bundle to the handler, which passes it to
     * checkIsNetworkChanged.
     */
    private void postAirplaneModeChanged(boolean airplaneModeOn) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(kAirplaneModeOn, airplaneModeOn);

        Message msg = Message.obtain();
        msg.what = kAirPlaneModeChanged;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    /**
     * Called from checkIsNetworkChanged, which already runs on the main thread, yet it still
     * posts, so native handling and the listener run in a later message.
     */
    private void OnNetworkChanged(String name, int state, String dns, boolean hasIPv4, boolean hasIPv6) {
        Bundle bundle = new Bundle();
        bundle.putString(kName, name);
        bundle.putString(kDns, dns);
        bundle.putInt(kState, state);
        bundle.putBoolean(kHasIpv4, hasIPv4);
        bundle.putBoolean(kHasIpv6, hasIPv6);

        Message msg = Message.obtain();
        msg.what = kNetworkChanged;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnRingerState(boolean start) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(kStart, start);

        Message msg = Message.obtain();
        msg.what = kRingerState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnAccountRegState(int accId, int state, String response) {
        Bundle bundle = new Bundle();
        bundle.putInt(kAccId, accId);
        bundle.putInt(kState, state);
        bundle.putString(kResponse, response);

        Message msg = Message.obtain();
        msg.what = kAccountRegState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnSubscriptionState(int subscrId, int stateId, String response) {
        Bundle bundle = new Bundle();
        bundle.putInt(kSubscrId, subscrId);
        bundle.putInt(kState, stateId);
        bundle.putString(kResponse, response);

        Message msg = Message.obtain();
        msg.what = kSubscriptionState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnPlayerState(int playerId, int state) {
        Bundle bundle = new Bundle();
        bundle.putInt(kPlayerId, playerId);
        bundle.putInt(kState, state);

        Message msg = Message.obtain();
        msg.what = kPlayerState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallProceeding(int callId, String response) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putString(kResponse, response);

        Message msg = Message.obtain();
        msg.what = kCallProceeding;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallTerminated(int callId, int statusCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kStatus, statusCode);

        Message msg = Message.obtain();
        msg.what = kCallTerminated;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallConnected(int callId, String hdrFrom, String hdrTo, boolean withVideo) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putString(kHdrFrom, hdrFrom);
        bundle.putString(kHdrTo, hdrTo);
        bundle.putBoolean(kVideo, withVideo);

        Message msg = Message.obtain();
        msg.what = kCallConnected;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallIncoming(int callId, int accId, boolean withVideo, String hdrFrom, String hdrTo) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kAccId, accId);
        bundle.putBoolean(kVideo, withVideo);
        bundle.putString(kHdrFrom, hdrFrom);
        bundle.putString(kHdrTo, hdrTo);

        Message msg = Message.obtain();
        msg.what = kCallIncoming;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallDtmfReceived(int callId, int tone) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kTone, tone);

        Message msg = Message.obtain();
        msg.what = kCallDtmfReceived;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallSwitched(int callId) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);

        Message msg = Message.obtain();
        msg.what = kCallSwitched;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallTransferred(int callId, int statusCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kStatus, statusCode);

        Message msg = Message.obtain();
        msg.what = kCallTransferred;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallRedirected(int origCallId, int relatedCallId, String referTo) {
        Bundle bundle = new Bundle();
        bundle.putInt(kOrigCallId, origCallId);
        bundle.putInt(kRelatedCallId, relatedCallId);
        bundle.putString(kReferTo, referTo);

        Message msg = Message.obtain();
        msg.what = kCallRedirected;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallVideoUpgraded(int callId, boolean withVideo){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putBoolean(kVideo, withVideo);

        Message msg = Message.obtain();
        msg.what = kCallVideoUpgraded;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallVideoUpgradeRequested(int callId){
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);

        Message msg = Message.obtain();
        msg.what = kCallVideoUpgradeRequested;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnCallHeld(int callId, int holdState) {
        Bundle bundle = new Bundle();
        bundle.putInt(kCallId, callId);
        bundle.putInt(kHoldState, holdState);

        Message msg = Message.obtain();
        msg.what = kCallHeld;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnMessageSentState(int msgId, boolean success, String response) {
        Bundle bundle = new Bundle();
        bundle.putInt(kMessageId, msgId);
        bundle.putBoolean(kSuccess, success);
        bundle.putString(kResponse, response);

        Message msg = Message.obtain();
        msg.what = kMessageSentState;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnMessageIncoming(int messageId, int accId, String hdrFrom, String body) {
        Bundle bundle = new Bundle();
        bundle.putInt(kMessageId, messageId);
        bundle.putInt(kAccId, accId);
        bundle.putString(kHdrFrom, hdrFrom);
        bundle.putString(kBody, body);

        Message msg = Message.obtain();
        msg.what = kMessageIncoming;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnSipNotify(int accId, String hdrEvent, String body) {
        Bundle bundle = new Bundle();
        bundle.putInt(kAccId, accId);
        bundle.putString(kHdrEvent, hdrEvent);
        bundle.putString(kBody, body);

        Message msg = Message.obtain();
        msg.what = kSipNotify;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }

    @SuppressWarnings("unused")
    private void OnVuMeterLevel(int micLevel, int spkLevel) {
        Bundle bundle = new Bundle();
        bundle.putInt(kMicLevel, micLevel);
        bundle.putInt(kSpkLevel, spkLevel);

        Message msg = Message.obtain();
        msg.what = kVuMeterLevel;
        msg.setData(bundle);
        handler_.sendMessage(msg);
    }


    //---------------
    // EventsHandler
    //---------------
    private static final String kSuccess = "Success";
    private static final String kResponse = "Response";
    private static final String kName        = "Name";
    private static final String kDns         = "Dns";
    private static final String kState       = "State";
    private static final String kHoldState   = "HoldState";
    private static final String kAccId       = "AccId";
    private static final String kStart       = "Start";
    private static final String kPlayerId    = "PlayerId";
    private static final String kTone        = "Tone";
    private static final String kStatus      = "Status";
    private static final String kHdrFrom     = "HdrFrom";
    private static final String kHdrTo       = "HdrTo";
    private static final String kVideo       = "Video";
    private static final String kReferTo     = "ReferTo";
    private static final String kOrigCallId  = "OrigCallId";
    private static final String kRelatedCallId = "RelatedCallId";
    private static final String kCallId        = "CallId";
    private static final String kSubscrId        = "SubscrId";
    private static final String kAirplaneModeOn        = "AirplaneModeOn";
    private static final String kHasIpv4 = "HasIpv4";
    private static final String kHasIpv6 = "HasIpv6";
    private static final String kMessageId = "MessageId";
    private static final String kHdrEvent = "HdrEvent";
    private static final String kBody = "Body";
    private static final String kMicLevel = "Mic";
    private static final String kSpkLevel = "Spk";
    private static final int kStartRtcAudioMgr      = -2;
    private static final int kStopRtcAudioMgr       = -1;
    /**
     * Message codes switched on by EventsHandler; a code without a case is ignored.
     */
    private static final int kTrialModeNotified     = 0;
    private static final int kDevicesAudioChanged   = 1;
    private static final int kNetworkChanged        = 2;
    private static final int kAccountRegState       = 3;
    private static final int kPlayerState           = 4;
    private static final int kRingerState           = 5;
    private static final int kCallProceeding        = 6;
    private static final int kCallTerminated        = 7;
    private static final int kCallConnected         = 8;
    private static final int kCallIncoming          = 9;
    private static final int kCallDtmfReceived      = 10;
    private static final int kCallSwitched          = 11;
    private static final int kCallTransferred       = 12;
    private static final int kCallRedirected        = 13;
    private static final int kCallVideoUpgraded     = 14;
    private static final int kCallVideoUpgradeRequested = 15;
    private static final int kCallHeld              = 16;
    private static final int kCheckNetworkChanged   = 17;
    private static final int kTelStateChanged       = 18;
    private static final int kSubscriptionState     = 19;
    private static final int kAirPlaneModeChanged   = 20;
    private static final int kMessageSentState      = 21;
    private static final int kMessageIncoming       = 22;
    private static final int kSipNotify             = 23;
    private static final int kVuMeterLevel          = 24;

    /**
     * Static nested class holding a strong reference to the core, so every event updates that
     * core's fields and listeners on the main looper.
     */
    private static class EventsHandler extends Handler {

        PelvifenCore core_;

        public EventsHandler(PelvifenCore sipCore, Looper looper){
            super(looper);
            core_ = sipCore;
        }

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){

                case kTrialModeNotified:
                {
                    // The flag is set before the listener runs, so isTrialMode already returns
                    // true inside the callback.
                    core_.trialMode_ = true;

                    if(core_.modelListener_!=null)
                        core_.modelListener_.onTrialModeNotified();
                    break;
                }

                case kDevicesAudioChanged:
                {
                    if(core_.modelListener_ != null)
                        core_.modelListener_.onDevicesAudioChanged();
                    break;
                }

                case kNetworkChanged:
                {
                    String name = msg.getData().getString(kName);
                    String dns = msg.getData().getString(kDns);
                    int state = msg.getData().getInt(kState);
                    boolean hasIPv4 = msg.getData().getBoolean(kHasIpv4);
                    boolean hasIPv6 = msg.getData().getBoolean(kHasIpv6);

                    // The native module learns of the change first; the listener then gets the
                    // name and the state as an enum.
                    core_.moduleHandleNetworkChanges(name, state, dns, hasIPv4, hasIPv6);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onNetworkState(name, NetworkState.fromInt(state));
                    break;
                }

                case kRingerState:
                {
                    boolean isStart = msg.getData().getBoolean(kStart);
                    // Ringer changes go only to the service listener.
                    if(core_.serviceListener_ != null)
                        core_.serviceListener_.onRingerState(isStart);
                    break;
                }

                case kAccountRegState:
                {
                    int accId = msg.getData().getInt(kAccId);
                    int state = msg.getData().getInt(kState);
                    String response = msg.getData().getString(kResponse);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onAccountRegState(accId, AccData.RegState.fromInt(state), response);
                    break;
                }

                case kSubscriptionState:
                {
                    int subscrId = msg.getData().getInt(kSubscrId);
                    int state = msg.getData().getInt(kState);
                    String response = msg.getData().getString(kResponse);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onSubscriptionState(subscrId, SubscrData.SubscrState.fromInt(state), response);
                    break;
                }

                case kPlayerState:
                {
                    int playerId = msg.getData().getInt(kPlayerId);
                    int state = msg.getData().getInt(kState);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onPlayerState(playerId, PlayerState.fromInt(state));
                    break;
                }

                case kMessageSentState:
                {
                    int messageId = msg.getData().getInt(kMessageId);
                    boolean success = msg.getData().getBoolean(kSuccess);
                    String response = msg.getData().getString(kResponse);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onMessageSentState(messageId, success, response);
                    break;
                }

                case kMessageIncoming:
                {
                    int accId = msg.getData().getInt(kAccId);
                    int messageId = msg.getData().getInt(kMessageId);
                    String hdrFrom = msg.getData().getString(kHdrFrom);
                    String body = msg.getData().getString(kBody);

                    if(core_.serviceListener_ != null)
                        core_.serviceListener_.onMessageIncoming(messageId, accId, hdrFrom, body);
                    if(core_.modelListener_ != null)
                        core_.modelListener_.onMessageIncoming(messageId, accId, hdrFrom, body);

                    break;
                }

                case kSipNotify:
                {
                    int accId = msg.getData().getInt(kAccId);
                    String hdrEvent = msg.getData().getString(kHdrEvent);
                    String body = msg.getData().getString(kBody);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onSipNotify(accId, hdrEvent, body);
                    break;
                }

                case kVuMeterLevel:
                {
                    int micLevel = msg.getData().getInt(kMicLevel);
                    int spkLevel = msg.getData().getInt(kSpkLevel);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onVuMeterLevel(micLevel, spkLevel);
                    break;
                }

                case kCallProceeding:
                {
                    int callId = msg.getData().getInt(kCallId);
                    String response = msg.getData().getString(kResponse);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallProceeding(callId, response);

                    // Audio starts after the listener call, so the call is counted in calls_ once
                    // this message finishes.
                    core_.startRtcAudioManager(callId);
                    break;
                }

                case kCallTerminated:
                {
                    int callId = msg.getData().getInt(kCallId);
                    int status = msg.getData().getInt(kStatus);

                    // Audio and camera are released before listeners run, so a listener that
                    // starts a new call finds the shared resources already reset.
                    core_.stopRtcAudioManager(callId, false);
                    core_.stopCameraCapturer(callId, false);

                    if(core_.serviceListener_ != null)
                        core_.serviceListener_.onCallTerminated(callId, status);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallTerminated(callId, status);
                    break;
                }

                case kCallConnected:
                {
                    int callId = msg.getData().getInt(kCallId);
                    String hdrFrom = msg.getData().getString(kHdrFrom);
                    String hdrTo = msg.getData().getString(kHdrTo);
                    boolean withVideo = msg.getData().getBoolean(kVideo);

                    // Audio starts before the listener is told, so routing is active when the app
                    // reacts to the connection.
                    core_.startRtcAudioManager(callId);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallConnected(callId, hdrFrom, hdrTo, withVideo);
                    break;
                }

                case kCallIncoming:
                {
                    int callId = msg.getData().getInt(kCallId);
                    int accId = msg.getData().getInt(kAccId);
                    boolean withVideo = msg.getData().getBoolean(kVideo);
                    String hdrFrom = msg.getData().getString(kHdrFrom);
                    String hdrTo = msg.getData().getString(kHdrTo);
                    // Every incoming call gets an inactive entry, video or not; callAccept then
                    // decides, and the entry is removed on termination or an audio-only accept.
                    core_.videoCalls_.put(callId, false); //set inactive

                    if(core_.serviceListener_ != null)
                        core_.serviceListener_.onCallIncoming(callId, accId, withVideo, hdrFrom, hdrTo);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallIncoming(callId, accId, withVideo, hdrFrom, hdrTo);
                    break;
                }

                case kCallDtmfReceived:
                {
                    int callId = msg.getData().getInt(kCallId);
                    int tone = msg.getData().getInt(kTone);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallDtmfReceived(callId, tone);
                    break;
                }

                case kCallHeld:
                {
                    int callId = msg.getData().getInt(kCallId);
                    HoldState holdState = HoldState.fromInt(msg.getData().getInt(kHoldState));
                    // NONE means the call resumed, so its audio comes back; any local or remote
                    // hold removes it from calls_, which may stop the audio manager.
                    if (holdState == HoldState.NONE) {
                        core_.startRtcAudioManager(callId);
                    } else {
                        core_.stopRtcAudioManager(callId, false);
                    }
                    // The call's camera flag follows the same rule, so capture pauses only when
                    // every video call is held.
                    core_.pauseCameraCapturer(callId, holdState == HoldState.NONE);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallHeld(callId, holdState);
                    break;
                }

                case kCallSwitched:
                {
                    int callId = msg.getData().getInt(kCallId);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallSwitched(callId);
                    break;
                }

                case kCallTransferred:
                {
                    int callId = msg.getData().getInt(kCallId);
                    int status = msg.getData().getInt(kStatus);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallTransferred(callId, status);
                    break;
                }

                case kCallRedirected:
                {
                    int origCallId = msg.getData().getInt(kOrigCallId);
                    int relatedCallId = msg.getData().getInt(kRelatedCallId);
                    String referTo = msg.getData().getString(kReferTo);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallRedirected(origCallId, relatedCallId, referTo);

                    break;
                }

                case kCallVideoUpgraded:
                {
                    int callId = msg.getData().getInt(kCallId);
                    boolean withVideo = msg.getData().getBoolean(kVideo);

                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallVideoUpgraded(callId, withVideo);

                    break;
                }

                case kCallVideoUpgradeRequested:
                {
                    int callId = msg.getData().getInt(kCallId);
                    if(core_.modelListener_ != null)
                        core_.modelListener_.onCallVideoUpgradeRequested(callId);
                    break;
                }

                case kCheckNetworkChanged:
                {
                    // The network check started by the network callback always passes false for
                    // airplane mode.
                    core_.checkIsNetworkChanged(false);
                    break;
                }
                case kTelStateChanged:
                {
                    int state = msg.getData().getInt(kState);
                    // Runs on the main thread, so holding calls here cannot race with the call
                    // events that change calls_.
                    core_.checkTelStateChanged(state);
                    break;
                }
                case kAirPlaneModeChanged: {
                    boolean enabled = msg.getData().getBoolean(kAirplaneModeOn);
                    // The flag passed on comes from the airplane-mode broadcast.
                    core_.checkIsNetworkChanged(enabled);
                    break;
                }
            }
        }
    }


    //---------------
    // CameraCapturerHolder
    //---------------
    private static class CameraCapturerHolder {

        /**
         * Created once in create for the preferred camera; later camera changes go through
         * switchCamera on this same capturer.
         */
        private CameraVideoCapturer capturer_;
        private SurfaceTextureHelper surfaceTextureHelper_;

        /**
         * When several cameras share a facing, the last one enumerated is kept; an empty name
         * means no camera of that facing.
         */
        private String frontCamName_ = "";
        private String backCamName_ = "";
        private boolean isCapturing_ = false;
        /**
         * Starts with the front camera and is flipped by switchCamera only when both facings
         * exist.
         */
        private boolean prefferFrontCam_ = true;

        /**
         * Uses the Camera2 API when supported and Camera1 otherwise, returns null when no camera
         * is listed, and builds the capturer for the preferred name with no event handler.
         */
        static CameraCapturerHolder create(Context context)
        {
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                    ? new Camera2Enumerator(context) : new Camera1Enumerator();

            final String[] deviceNames = enumerator.getDeviceNames();
            if(deviceNames==null || deviceNames.length==0) return null;

            CameraCapturerHolder createdCap = new CameraCapturerHolder();
            StringBuilder logMsg = new StringBuilder("Cameras ");

            for (final String deviceName : deviceNames) {
                boolean isFront = enumerator.isFrontFacing(deviceName);
                if(isFront)
                    createdCap.frontCamName_ = deviceName;
                else
                    createdCap.backCamName_ = deviceName;
                logMsg.append(isFront ? "|F-" : "|").append(deviceName);
            }

            Log.d(TAG, logMsg.toString());

            createdCap.capturer_ = enumerator.createCapturer(createdCap.getCamName(), null);
            return createdCap;
        }

        /**
         * Prefers the chosen facing and falls back to the other: with front "1" and back "0" it
         * returns "1", or "0" after a switch; with only back "0" it returns "0" either way.
         */
        private String getCamName(){
            if(prefferFrontCam_ && !frontCamName_.isEmpty())
                return frontCamName_;
            if(!prefferFrontCam_ && !backCamName_.isEmpty())
                return backCamName_;
            return frontCamName_.isEmpty() ? backCamName_ : frontCamName_;
        }

        /**
         * Requires the shared EGL context created in PelvifenCore.initialize.
         */
        void initialize(Context context, CapturerObserver observer) {
            surfaceTextureHelper_ = SurfaceTextureHelper.create("PelvifenSurfaceTextureHelper", PelvifenEglBase.getInstance().getContext());
            capturer_.initialize(surfaceTextureHelper_, context, observer);
        }

        /**
         * Stops capture and disposes of the texture helper; an interruption is only logged, and
         * both fields are nulled regardless, after which the caller drops the holder.
         */
        void uninitialize() {
            try {
                if (capturer_ != null) {
                    capturer_.stopCapture();
                }
                if (surfaceTextureHelper_ != null) {
                    surfaceTextureHelper_.dispose();
                }
                Log.d(TAG, "uninitialize camera capturer");
            } catch (InterruptedException e) {
                Log.d(TAG, e + "");
            }
            surfaceTextureHelper_ = null;
            capturer_=null;
        }

        /**
         * The flag makes repeated starts from several video calls or resumes harmless; only the
         * first start opens the camera.
         */
        void startCapture(int width, int height, int fps) {
            if (capturer_ == null || isCapturing_) return;
            capturer_.startCapture(width, height, fps);
            isCapturing_ = true;
            Log.d(TAG, "startCapture camera");
        }

        /**
         * Stops the camera only when it is running and clears the flag, so a later startCapture
         * can reopen it.
         */
        void pauseCapture() {
            try {
                if (capturer_ != null && isCapturing_) {
                    capturer_.stopCapture();
                }
                isCapturing_ = false;
                Log.d(TAG, "pauseCapture camera");
            } catch (InterruptedException e) {
                Log.d(TAG, e + "");
            }
        }

        /**
         * Needs both a front and a back camera; the preference flips at once, but the live
         * capturer switches only while capturing.
         */
        void switchCamera() {
            if (frontCamName_.isEmpty() || backCamName_.isEmpty()) return;
            prefferFrontCam_ = !prefferFrontCam_;

            if (capturer_ == null || !isCapturing_) return;
            capturer_.switchCamera(null, getCamName());
        }

    }


    //---------------
    // Utilities
    //---------------
    private static class NetMonCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Every callback only posts a check; the work happens on the main thread in
         * checkIsNetworkChanged.
         */
        PelvifenCore core_;

        NetMonCallback(PelvifenCore core) {
            core_ = core;
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            Log.d(TAG, "NetMonCallback::onLinkPropertiesChanged");
            // Link-property changes also fire when the default network is replaced, so this one
            // trigger covers switches and address changes.
            core_.postCheckNetworkChanged();
        }

        // Losing the only network changes no link properties, so the loss is checked here.
        @Override
        public void onLost(@NonNull Network network) {
            // Posts the same check, which sees no active network and reports LOST.
            Log.d(TAG, "NetMonCallback::onLost");
            core_.postCheckNetworkChanged();
        }
    }

    /**
     * Listens for the system volume-changed broadcast; a volume change on the ring stream silences
     * the current ringtone.
     */
    static class VolChangeReceiver extends BroadcastReceiver {
        static final String kVolChangedAction = "android.media.VOLUME_CHANGED_ACTION";
        static final String kExtraVolStreamType = "android.media.EXTRA_VOLUME_STREAM_TYPE";

        PelvifenCore core_;

        VolChangeReceiver(PelvifenCore core) { core_ = core; }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !kVolChangedAction.equals(intent.getAction())) return;
            // Missing extras default to -1, which never equals the ring stream, so such intents
            // are ignored.
            int streamType = intent.getIntExtra(kExtraVolStreamType, -1);
            if (streamType == AudioManager.STREAM_RING) {
                Log.d(TAG, "VolumeChangeReceiver stop ringer");
                core_.callStopRingtone();
            }
        }
    }

    /**
     * Reads the standard "state" extra of the airplane-mode broadcast, defaulting to off, and
     * posts it before writing the log line.
     */
    static class AirplaneModeReceiver extends BroadcastReceiver {
        PelvifenCore core_;

        AirplaneModeReceiver(PelvifenCore core) {
            core_ = core;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = intent.getBooleanExtra("state", false);
            core_.postAirplaneModeChanged(enabled);
            core_.moduleWriteLog(TAG+" AirplaneModeReceiver::onModeChanged:" + enabled);
        }
    }

    /**
     * Posts a network check on any broadcast it receives, without inspecting the intent.
     */
    static class NetMonReceiver extends BroadcastReceiver {
        PelvifenCore core_;
        NetMonReceiver(PelvifenCore core) { core_ = core; }
        @Override
        public void onReceive(Context context, Intent intent) {
            core_.postCheckNetworkChanged();
        }
    }

    /**
     * Result of collectNetwokDetails: DNS servers as a list string plus one flag per IP family,
     * with IPv4 forced on when neither family was seen.
     */
    private static class NetworkDetails {
        String dns;
        boolean hasIPv4;
        boolean hasIPv6;
    }

    /**
     * Registered on the context's main executor for API 31 and above; it forwards each call-state
     * value to postTelStateChanged.
     */
    private static class TelCallbackListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        PelvifenCore core_;

        public TelCallbackListener(PelvifenCore core) { core_ = core; }

        @Override
        public void onCallStateChanged(int state) {
            core_.postTelStateChanged(state);
        }
    }

    /**
     * Used below API 31 through the deprecated listen API; the phone number argument is ignored
     * and only the state is forwarded.
     */
    private static class TelStateListener extends PhoneStateListener {
        PelvifenCore core_;

        public TelStateListener(PelvifenCore core) { core_ = core; }

        @SuppressWarnings("deprecation")
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            core_.postTelStateChanged(state);
        }
    }
}
