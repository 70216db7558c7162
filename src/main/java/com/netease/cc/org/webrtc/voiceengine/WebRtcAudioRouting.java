/*
 * Tracks audio output devices on Android and forwards routing events to a native audio engine
 * identified by a handle. init starts a dedicated looper thread that creates the event Handler,
 * registers the wired-headset, Bluetooth, phone-call, app-background and network listeners, then
 * sets the speakerphone state. Receivers report plug changes through sendEvent, or through
 * sendEventDelay, which posts to that thread's Handler after 800 ms and then re-evaluates the
 * speaker. The speaker is on only when neither a wired nor a Bluetooth headset is connected, and
 * Bluetooth SCO is started or stopped on request. dispose unregisters the receivers, stops the
 * looper thread and stops phone-state listening.
 */
package com.netease.cc.org.webrtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.netease.cc.org.webrtc.Logging;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class WebRtcAudioRouting {
    /**
     * Looper thread on which initInThread runs, so the Handler created there, and every delayed
     * event posted to it, run on this thread's queue.
     */
    private class AudioRoutingThread extends Thread {
        /**
         * Volatile because run writes it on the routing thread while joinThread reads it on the
         * disposing thread.
         */
        private volatile Looper mLooper;

        AudioRoutingThread() {
        }

        public void run() {
            Looper.prepare();
            Logging.d(WebRtcAudioRouting.TAG, "AudioRoutingThread begin");
            // Runs after Looper.prepare so that new Handler() inside binds to this thread's
            // looper, and before mLooper is published, so joinThread keeps yielding until setup
            // has finished.
            WebRtcAudioRouting.this.initInThread();
            this.mLooper = Looper.myLooper();
            // Blocks, dispatching messages, until joinThread calls quit.
            Looper.loop();
            Logging.d(WebRtcAudioRouting.TAG, "AudioRoutingThread exit");
        }

        /**
         * Loops until the thread dies: while mLooper is still null it yields and retries, and once
         * it is set it quits the looper and waits for run to return. An interrupt during join is
         * swallowed and the loop repeats, so this returns only after the thread has ended.
         */
        public void joinThread() {
            while (isAlive()) {
                try {
                    Looper looper = this.mLooper;
                    if (looper != null) {
                        looper.quit();
                        join();
                    } else {
                        Thread.yield();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Receives Bluetooth headset connection, SCO audio and adapter state broadcasts; connects and
     * disconnects become delayed event 2 with arg 1 or 0.
     */
    private class BTHeadsetBroadcastReceiver extends BroadcastReceiver {
        private BTHeadsetBroadcastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // -99 marks a missing extra and matches neither branch, so nothing is sent. In
                // BluetoothProfile 0 is disconnected and 2 connected; intermediate states such as
                // connecting reach the bare return.
                int intExtra = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -99);
                if (intExtra != 0) {
                    if (intExtra == 2) {
                        Logging.d(WebRtcAudioRouting.TAG, "EVENT_BLUETOOTH_PLUGIN, connected ");
                        // The delayed runnable also calls updateSpeaker, so the speaker is
                        // rechecked 800 ms after the connection change rather than immediately.
                        WebRtcAudioRouting.this.sendEventDelay(2, 1, 800);
                        return;
                    }
                    return;
                }
                Logging.d(WebRtcAudioRouting.TAG, "EVENT_BLUETOOTH_PLUGIN, disconnected");
                WebRtcAudioRouting.this.sendEventDelay(2, 0, 800);
            } else if (action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                int intExtra = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -99);
                int intExtra2 = intent.getIntExtra("android.media.extra.SCO_AUDIO_PREVIOUS_STATE", -99);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("BT ACTION_SCO_AUDIO_STATE_UPDATED prev ");
                stringBuilder.append(intExtra2);
                stringBuilder.append(", new ");
                stringBuilder.append(intExtra);
                Logging.d(WebRtcAudioRouting.TAG, stringBuilder.toString());
            } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -99);
                // 10 is BluetoothAdapter.STATE_OFF and 12 STATE_ON; turning the adapter off is
                // reported like a headset disconnect, while turning it on only logs.
                if (intExtra == 10) {
                    Logging.d(WebRtcAudioRouting.TAG, "EVENT_BLUETOOTH_PLUGIN, bluetooth turn off");
                    WebRtcAudioRouting.this.sendEventDelay(2, 0, 800);
                } else if (intExtra == 12) {
                    Logging.d(WebRtcAudioRouting.TAG, "EVENT_BLUETOOTH_PLUGIN, bluetooth turn on");
                }
            }
        }
    }

    /**
     * Handles wired headset plug broadcasts, sending event 1 and recomputing the speaker
     * immediately, unlike the delayed Bluetooth path.
     */
    class CCHeadsetReceiver extends BroadcastReceiver {
        CCHeadsetReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                // A missing "state" extra defaults to 0 and is treated as unplugged; values other
                // than 0 and 1 are ignored.
                int intExtra = intent.getIntExtra("state", 0);
                if (intExtra == 1) {
                    Logging.d(WebRtcAudioRouting.TAG, "EVENT_HEADSET_PLUGIN, ON");
                    WebRtcAudioRouting.this.sendEvent(1, 1);
                    WebRtcAudioRouting.this.updateSpeaker();
                } else if (intExtra == 0) {
                    Logging.d(WebRtcAudioRouting.TAG, "EVENT_HEADSET_PLUGIN, OFF");
                    WebRtcAudioRouting.this.sendEvent(1, 0);
                    WebRtcAudioRouting.this.updateSpeaker();
                }
            }
        }
    }

    /**
     * Event ids that become the event argument of nativeSendEvent; the methods below pass the same
     * numbers as literals.
     */
    private static final int BLUETOOTH_NOTIFY_DELAY = 800;
    private static final int EVENT_BLUETOOTH_PLUGIN = 2;
    private static final int EVENT_BLUETOOTH_SCO_CHANGED = 3;
    private static final int EVENT_GO_BACKGROUND = 5;
    private static final int EVENT_HEADSET_PLUGIN = 1;
    private static final int EVENT_PHONE_CALL = 4;
    private static final int OFF = 0;
    private static final int ON = 1;
    public static final String TAG = "AudioRoute";
    /**
     * Read in initInThread, so it must be set before init for phone-state listening to be skipped
     * or enabled.
     */
    public static boolean phoneStatePermission = true;
    private final AudioManager audioManager;
    private CCHeadsetReceiver ccHeadsetReceiver;
    private BluetoothAdapter mBTAdapter;
    private BluetoothHeadset mBTHeadset;
    private BluetoothProfile.ServiceListener mBTHeadsetListener;
    private BTHeadsetBroadcastReceiver mBTHeadsetReceiver;
    private Handler mEventHandler;
    private boolean mIsBTHeadSetRegistered = false;
    private boolean mIsHeadSetRegistered = false;
    /**
     * Handle passed back unchanged on every nativeSendEvent call.
     */
    private long mNativeInstance;
    private boolean mNeedSco = false;
    /**
     * Held weakly so this object does not keep the Context alive; the init methods and dispose
     * skip their Context work once it has been collected.
     */
    private WeakReference<Context> mContext;
    /**
     * Cleared by disableAudioRouting; gates native event delivery and SCO changes, but not
     * speakerphone updates.
     */
    private boolean mRoutingEnabled = true;
    /**
     * Set by startBtSco so stopBtSco tears down only SCO that this object started.
     */
    private boolean mScoStarted = false;
    private AudioRoutingThread mThread;
    private PhoneStateListener phonelistener = null;

    /**
     * Starts no monitoring; init must be called afterwards.
     */
    WebRtcAudioRouting(Context context, long nativeInstance) {
        this.mNativeInstance = nativeInstance;
        this.mContext = new WeakReference<>(context);
        this.audioManager = (AudioManager) context.getSystemService("audio");
    }

    /**
     * Returns at once; registration happens on the new thread, so changes occurring right after
     * init returns may not yet be observed.
     */
    public void init() {
        this.mThread = new AudioRoutingThread();
        this.mThread.start();
    }

    private void initInThread() {
        // Created on the routing thread so sendEventDelay posts run there; until this assignment
        // sendEventDelay drops its events.
        this.mEventHandler = new Handler();
        initHeadSet();
        initBluetooth();
        if (phoneStatePermission) {
            initPhoneStateListener();
        }
        initBackgroundListener();
        initNetworkListener();
        // Sets the initial speaker state for devices already connected before the receivers were
        // registered.
        updateSpeaker();
    }

    /**
     * Unregisters receivers and clears the initializer's routing before stopping the looper
     * thread, then stops phone listening. joinThread blocks the caller until the thread exits, and
     * quitting the looper discards delayed events still queued.
     */
    public void dispose() {
        Logging.d(TAG, "AudioRouting dispose");
        if (this.mBTAdapter != null) {
            this.mBTAdapter = null;
        }
        if (this.mBTHeadsetListener != null) {
            this.mBTHeadsetListener = null;
        }
        Context context = (Context) this.mContext.get();
        // If the Context was collected the receivers cannot be unregistered, but their fields are
        // still nulled below.
        if (context != null) {
            CCHeadsetReceiver cCHeadsetReceiver = this.ccHeadsetReceiver;
            if (cCHeadsetReceiver != null && this.mIsHeadSetRegistered) {
                try {
                    context.unregisterReceiver(cCHeadsetReceiver);
                } catch (Exception e) {
                    Logging.d(TAG, "unable to unregisterReceiver ccHeadsetReceiver" + e.getMessage());
                }
                this.mIsHeadSetRegistered = false;
            }
            BTHeadsetBroadcastReceiver bTHeadsetBroadcastReceiver = this.mBTHeadsetReceiver;
            if (bTHeadsetBroadcastReceiver != null && this.mIsBTHeadSetRegistered) {
                try {
                    context.unregisterReceiver(bTHeadsetBroadcastReceiver);
                } catch (Exception e2) {
                    Logging.d(TAG, "unable to unregisterReceiver mBTHeadsetReceiver" + e2.getMessage());
                }
                this.mIsBTHeadSetRegistered = false;
            }
            // Pairs with initBackgroundListener, detaching this instance from the initializer.
            WebRtcAudioInitializer.getInstance(context).setRouting(null);
        }
        this.ccHeadsetReceiver = null;
        this.mBTHeadsetReceiver = null;
        AudioRoutingThread audioRoutingThread = this.mThread;
        if (audioRoutingThread != null) {
            audioRoutingThread.joinThread();
        }
        if (this.phonelistener != null && context != null) {
            try {
                ((TelephonyManager) context.getSystemService("phone")).listen(this.phonelistener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e3) {
                Logging.d(TAG, "unable to stop listening phone state " + e3);
            }
            this.phonelistener = null;
        }
    }

    /**
     * Runs on the calling broadcast or listener thread; when routing is disabled the event is only
     * logged.
     */
    private void sendEvent(final int event, final int arg) {
        Logging.d(TAG, "sendEvent:" + event + " arg:" + arg);
        if (this.mRoutingEnabled) {
            nativeSendEvent(this.mNativeInstance, event, arg);
        }
    }

    /**
     * mRoutingEnabled is read when the runnable runs, not when it is posted: disabling routing
     * within the 800 ms suppresses an already queued event.
     */
    private void sendEventDelay(final int event, final int arg, int millis) {
        Logging.d(TAG, "sendEventDelay:" + event + " arg:" + arg + " millis:" + millis);
        if (this.mEventHandler != null) {
            this.mEventHandler.postDelayed(new Runnable() {
                public void run() {
                    if (WebRtcAudioRouting.this.mRoutingEnabled) {
                        WebRtcAudioRouting.this.nativeSendEvent(WebRtcAudioRouting.this.mNativeInstance, event, arg);
                    }
                    // Only event 2 (Bluetooth plug) refreshes the speaker, and it does so even
                    // when routing is disabled.
                    if (event == 2) {
                        WebRtcAudioRouting.this.updateSpeaker();
                    }
                }
            }, (long) millis);
        }
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED.
     */
    private boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == 0;
    }

    private void initBluetooth() {
        Context context = (Context) this.mContext.get();
        if (context != null) {
            // On API 11 and above the first test is true, so the listener is created regardless of
            // permission; the receiver and proxy are gated by the hasPermission check below.
            if (Build.VERSION.SDK_INT >= 11 || context.checkCallingOrSelfPermission("android.permission.BLUETOOTH") == 0) {
                if (this.mBTHeadsetListener != null) {
                    Logging.d(TAG, "Bluetooth service Listener already been initialized");
                } else {
                    try {
                        this.mBTHeadsetListener = new BluetoothProfile.ServiceListener() {
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                Logging.d(WebRtcAudioRouting.TAG, "onServiceConnected " + profile + " =? headset(1)");
                                // Profile 1 is BluetoothProfile.HEADSET; the proxy is cached for
                                // the reflective calls in startBtSco and stopBtSco.
                                if (profile == 1) {
                                    WebRtcAudioRouting.this.mBTHeadset = (BluetoothHeadset) proxy;
                                }
                            }

                            public void onServiceDisconnected(int profile) {
                                Logging.d(WebRtcAudioRouting.TAG, "onServiceDisconnected " + profile + " =? headset(1)");
                                if (profile == 1) {
                                    WebRtcAudioRouting.this.mBTHeadset = null;
                                }
                            }
                        };
                    } catch (Exception e) {
                        Logging.d(TAG, "initialize failed: unable to create BluetoothProfile.ServiceListener, err=" + e.getMessage());
                    }
                }
                if (hasPermission(context, "android.permission.BLUETOOTH")) {
                    try {
                        this.mBTHeadsetReceiver = new BTHeadsetBroadcastReceiver();
                    } catch (Exception e2) {
                        Logging.d(TAG, "unable to create BluetoothHeadsetBroadcastReceiver, err:" + e2.getMessage());
                    }
                    this.mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Without an adapter or listener the receiver is created but not registered,
                    // and mIsBTHeadSetRegistered stays false so dispose skips it.
                    if (this.mBTAdapter == null || this.mBTHeadsetListener == null) {
                        Logging.d(TAG, "initialize: failed to get bluetooth adapter!!");
                        return;
                    }
                    try {
                        // Asynchronous; mBTHeadset is filled in later by onServiceConnected.
                        this.mBTAdapter.getProfileProxy(context, this.mBTHeadsetListener, 1);
                    } catch (Exception e22) {
                        Logging.d(TAG, "mBTAdapter.getProfileProxy err:" + e22.getMessage());
                    }
                    IntentFilter filter = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                    filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                    filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                    try {
                        context.registerReceiver(this.mBTHeadsetReceiver, filter);
                    } catch (Exception e22) {
                        Logging.d(TAG, "registerReceiver mBTHeadsetReceiver error: " + e22);
                    }
                    // Set even when registration threw; dispose then attempts the unregister
                    // inside its own try and logs any failure.
                    this.mIsBTHeadSetRegistered = true;
                    return;
                }
                Logging.w(TAG, "lacks BLUETOOTH permission");
                return;
            }
            Logging.d(TAG, "do not support BT monitoring on this device");
        }
    }

    private void initPhoneStateListener() {
        Context context = (Context) this.mContext.get();
        if (context != null) {
            TelephonyManager systemService = (TelephonyManager) context.getSystemService("phone");
            this.phonelistener = new PhoneStateListener() {
                public void onCallStateChanged(int state, String incomingNumber) {
                    Logging.d(WebRtcAudioRouting.TAG, "onCallStateChanged " + state);
                    // Any non-idle state (1 ringing, 2 off-hook) marks the phone as busy for both
                    // playback and recording.
                    WebRtcAudioTrack.setPhoneState(state != 0);
                    WebRtcAudioRecord.setPhoneState(state != 0);
                    WebRtcAudioRouting.this.sendEvent(4, state);
                    super.onCallStateChanged(state, incomingNumber);
                }

                protected void finalize() throws Throwable {
                    Logging.d(WebRtcAudioRouting.TAG, "PhoneStateListener finalize");
                    super.finalize();
                }
            };
            try {
                // Reads the current state once so a call already ringing or in progress is
                // reported before any listener callback; an idle state sends nothing here.
                int state = systemService.getCallState();
                if (state == 1 || state == 2) {
                    Logging.d(TAG, "onCallStateInitialized " + state);
                    WebRtcAudioTrack.setPhoneState(true);
                    WebRtcAudioRecord.setPhoneState(true);
                    sendEvent(4, state);
                }
            } catch (Exception e) {
                Logging.d(TAG, "initialize phone state error " + e);
            }
            try {
                // 32 is PhoneStateListener.LISTEN_CALL_STATE.
                systemService.listen(this.phonelistener, 32);
            } catch (Exception e2) {
                Logging.d(TAG, "listen phone state error " + e2);
            }
        }
    }

    private void initHeadSet() {
        // Reuses an existing receiver object.
        if (this.ccHeadsetReceiver == null) {
            this.ccHeadsetReceiver = new CCHeadsetReceiver();
        }
        Context ctx = (Context) this.mContext.get();
        if (ctx != null) {
            try {
                ctx.registerReceiver(this.ccHeadsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
            } catch (Exception e) {
                Logging.d(TAG, "registerReceiver ccHeadsetReceiver error: " + e);
            }
            // Set even when registration threw; dispose's try/catch absorbs the resulting
            // unregister failure.
            this.mIsHeadSetRegistered = true;
        }
    }

    /**
     * status is forwarded unchanged as event 5, subject to mRoutingEnabled like every sendEvent
     * call.
     */
    public void onBackgroundChange(int status) {
        Logging.d(TAG, "onBackgroundChange status " + status);
        sendEvent(5, status);
    }

    private void initBackgroundListener() {
        Context context = (Context) this.mContext.get();
        if (context != null) {
            // Registers this instance with the initializer; dispose clears it with
            // setRouting(null).
            WebRtcAudioInitializer.getInstance(context).setRouting(this);
        }
    }

    private void initNetworkListener() {
        Context context = (Context) this.mContext.get();
        // registerDefaultNetworkCallback needs API 24. The callback only logs; nothing reaches the
        // native side.
        if (context != null && Build.VERSION.SDK_INT >= 24 && WebRtcAudioUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        if (networkCapabilities == null) {
                            Logging.d(WebRtcAudioRouting.TAG, "network onAvailable");
                        } else if (networkCapabilities.hasTransport(0)) {
                            Logging.d(WebRtcAudioRouting.TAG, "network onAvailable cellular");
                        } else if (networkCapabilities.hasTransport(1)) {
                            Logging.d(WebRtcAudioRouting.TAG, "network onAvailable wifi");
                        } else {
                            Logging.d(WebRtcAudioRouting.TAG, "network onAvailable other");
                        }
                    }

                    public void onLost(Network network) {
                        super.onLost(network);
                        // Capabilities of a lost network can be unavailable, in which case the
                        // plain message is logged.
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        if (networkCapabilities == null) {
                            Logging.d(WebRtcAudioRouting.TAG, "network onLost");
                        } else if (networkCapabilities.hasTransport(0)) {
                            Logging.d(WebRtcAudioRouting.TAG, "network onLost cellular");
                        } else if (networkCapabilities.hasTransport(1)) {
                            Logging.d(WebRtcAudioRouting.TAG, "network onLost wifi");
                        } else {
                            Logging.d(WebRtcAudioRouting.TAG, "network onLost other");
                        }
                    }
                });
            } catch (Exception e) {
                Logging.d(TAG, "initNetworkListener addObserver error: " + e);
            }
        }
    }

    private void updateSpeaker() {
        // Only the headset profile counts, not A2DP. Example: no wired headset but a connected
        // Bluetooth headset gives outside true, so the speakerphone is turned off.
        boolean outside = wiredHeadsetPlugged() || btHeadsetPlugged();
        // outside ^ true is the same as !outside.
        Logging.d(TAG, "setSpeakerOn " + (outside ^ true));
        this.audioManager.setSpeakerphoneOn(outside ^ true);
    }

    /**
     * Stores the request even while routing is disabled, but updateBtSco applies it only when
     * routing is enabled; re-enabling routing does not replay it.
     */
    public void enableSco(boolean enable) {
        this.mNeedSco = enable;
        updateBtSco();
    }

    private void updateBtSco() {
        if (!this.mRoutingEnabled) {
            return;
        }
        if (this.mNeedSco) {
            startBtSco();
        } else {
            stopBtSco();
        }
    }

    private void startBtSco() {
        // Marked before the calls so a later stopBtSco tears SCO down even if connectAudio fails.
        this.mScoStarted = true;
        Logging.d(TAG, "startBtSco");
        this.audioManager.setBluetoothScoOn(true);
        this.audioManager.startBluetoothSco();
        // mBTHeadset is null until the profile proxy connects, in which case only the AudioManager
        // calls take effect; reflection failures are printed and ignored.
        if (this.mBTHeadset != null) {
            // connectAudio is a hidden API, so it is invoked via reflection
            try {
                this.mBTHeadset.getClass().getMethod("connectAudio", new Class[0]).invoke(this.mBTHeadset, new Object[0]);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (InvocationTargetException e3) {
                e3.printStackTrace();
            }
        }
    }

    private void stopBtSco() {
        Logging.d(TAG, "stopBtSco");
        // Does nothing unless this instance started SCO, so repeated disables have no effect.
        if (this.mScoStarted) {
            this.mScoStarted = false;
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
            if (this.mBTHeadset != null) {
                try {
                    this.mBTHeadset.getClass().getMethod("disconnectAudio", new Class[0]).invoke(this.mBTHeadset, new Object[0]);
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                } catch (InvocationTargetException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Affects only later events and SCO updates; SCO already running is not stopped.
     */
    public void disableAudioRouting(boolean disabled) {
        this.mRoutingEnabled = !disabled;
    }

    public boolean btHeadsetPlugged() {
        return getBtConnectState(1);
    }

    public boolean btA2DPPlugged() {
        return getBtConnectState(2);
    }

    /**
     * Queries the default adapter on each call instead of mBTAdapter, so the result does not
     * depend on initBluetooth having run. Only 2 (BluetoothProfile.STATE_CONNECTED) returns true;
     * connecting counts as not plugged.
     */
    private boolean getBtConnectState(int profile) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? false : 2 == adapter.getProfileConnectionState(profile);
    }

    public boolean wiredHeadsetPlugged() {
        AudioManager m = this.audioManager;
        return m != null && m.isWiredHeadsetOn();
    }

    private native void nativeCallStateChanged(int i);

    /**
     * Receives the native handle, an event id and its argument.
     */
    private native void nativeSendEvent(long j, int i, int i2);
}
