/*
 * Carries callbacks across an activity launch by keeping them in static maps keyed by hashCode and
 * parcelling only that integer key. Each nested data class registers its callback in its own map
 * when the caller builds it and writes the key, plus its fields, into a Parcel. The receiving side
 * rebuilds the object from the Parcel and looks the callback up by key. VerifyWebData and
 * ApiLoginData remove the entry when taking it, so they hand it out once; PaymentWebData,
 * LoginData and FeedbackData only read it and leave the entry in place.
 */
package com.netease.mpay.oversea.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.LoginCallbackAdapter;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.ui.WebVerifyWaiter.WebVerifyCallback;

import java.io.Serializable;
import java.util.HashMap;

public class TransmissionData implements Serializable {

    // Callbacks cannot be parcelled, so they are kept here and looked up by their hash code.
    private static HashMap<Integer, LoginCallbackAdapter> loginCallbacks = new HashMap<>();
    private static HashMap<Integer, PaymentCallback> paymentCallbacks = new HashMap<>();
    private static HashMap<Integer, FeedbackCallback> feedbackCallbacks = new HashMap<>();
    /**
     * Holds SyncApiAuthCallback instances until ApiLoginData.takeCallback removes them.
     */
    private static HashMap<Integer, SyncApiAuthCallback> syncApiCallbacks = new HashMap<>();

    /**
     * Same scheme for web verification callbacks, which VerifyWebData.takeCallback removes one
     * entry at a time.
     */
    private static HashMap<Integer, WebVerifyCallback> verifyCallbacks = new HashMap<>();

    /**
     * Request for a verification web page: the URL, the platform web type and the key of a
     * WebVerifyCallback.
     */
    public static class VerifyWebData extends BaseData implements Parcelable {
        public String url;
        public final LoginType webType;

        public VerifyWebData(String url, LoginType type, WebVerifyCallback callback) {
            this.url = url;
            // A null type falls back to DYNAMIC_WEB, so webType is never null after this
            // constructor.
            this.webType = (type == null ? LoginType.DYNAMIC_WEB : type);
            key = register(callback);
        }
        
        /**
         * Removes and returns the callback, so a second call for the same key returns null.
         */
        WebVerifyCallback takeCallback() {
            if (verifyCallbacks != null) {
                return verifyCallbacks.remove(key);
            } else {
                return null;
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeString(url);
            // Written after the base key as url then webType; the Parcel constructor below reads
            // them back in that same order.
            parcel.writeSerializable(webType);
        }

        /**
         * The key is the callback's hashCode, and two callbacks with equal hash codes share one
         * slot, the later replacing the earlier. A null callback stores nothing and gets key -1.
         */
        private int register(WebVerifyCallback callback) {
            if (null != callback) {
                verifyCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }

        public static final Creator<VerifyWebData> CREATOR = new Creator<VerifyWebData>() {
            public VerifyWebData createFromParcel(Parcel in) {
                return new VerifyWebData(in);
            }

            public VerifyWebData[] newArray(int size) {
                return new VerifyWebData[size];
            }
        };

        public VerifyWebData(Parcel in) {
            super(in);
            url = in.readString();
            webType = (LoginType) in.readSerializable();
        }
    }

    /**
     * Carries a payment page URL and the key of a PaymentCallback.
     */
    public static class PaymentWebData extends BaseData implements Parcelable {
        public String url;

        public PaymentWebData(String url, PaymentCallback callback) {
            this.url = url;
            key = register(callback);
        }

        /**
         * Looks the callback up without removing it, so repeated calls return the same callback.
         */
        public PaymentCallback getCallback() {
            if (paymentCallbacks != null) {
                return paymentCallbacks.get(key);
            } else {
                return null;
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeString(url);
            // The key goes into the parcel twice, once from BaseData and once here. The Parcel
            // constructor reads both in turn, and the second read sets key to the same value
            // again.
            parcel.writeInt(key);
        }

        private int register(PaymentCallback callback) {
            if (null != callback) {
                paymentCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }

        public static final Creator<PaymentWebData> CREATOR = new Creator<PaymentWebData>() {
            public PaymentWebData createFromParcel(Parcel in) {
                return new PaymentWebData(in);
            }

            public PaymentWebData[] newArray(int size) {
                return new PaymentWebData[size];
            }
        };

        public PaymentWebData(Parcel in) {
            super(in);
            url = in.readString();
            key = in.readInt();
        }
    }

    /**
     * Login request for the login screen. It holds the platform loginType, an optional session id
     * and account, the source and target channels, three behaviour flags and the callback key.
     */
    public static class LoginData extends BaseData implements Parcelable {
        public com.netease.mpay.oversea.login.model.LoginType targetChannel;
        public String account;
        public String sessionId;

        public final LoginType loginType;
        /**
         * channel and targetChannel both start as UNKNOWN until a setter changes them.
         */
        public com.netease.mpay.oversea.login.model.LoginType channel = com.netease.mpay.oversea.login.model.LoginType.UNKNOWN;
        public boolean autoLogin = true;
        public boolean interactive = true;
        public boolean silent = false;

        public LoginData(LoginType loginType, LoginCallbackAdapter callback) {
            // Delegates with a null session id.
            this(loginType, null, callback);
        }

        public LoginData(LoginType loginType, String sessionId, LoginCallbackAdapter callback) {
            this.targetChannel = com.netease.mpay.oversea.login.model.LoginType.UNKNOWN;
            this.key = this.register(callback);
            this.loginType = loginType;
            this.sessionId = sessionId;
        }

        /**
         * Each setter returns this so calls can be chained when building the request.
         */
        public LoginData setTargetChannel(com.netease.mpay.oversea.login.model.LoginType channel) {
            this.targetChannel = channel;
            return this;
        }

        public com.netease.mpay.oversea.login.model.LoginType getChannel() {
            return channel;
        }

        public LoginData setChannel(com.netease.mpay.oversea.login.model.LoginType channel) {
            this.channel = channel;
            return this;
        }

        public LoginData setAccount(String account) {
            this.account = account;
            return this;
        }

        public LoginData setAutoLogin(boolean auto) {
            autoLogin = auto;
            return this;
        }

        /**
         * Setting silent mode also turns interactive off, whatever value silent is given; nothing
         * in this class turns it back on.
         */
        public LoginData setSilent(boolean silent) {
            this.silent = silent;
            this.interactive = false;
            return this;
        }

        public LoginCallbackAdapter getCallback() {
            if (loginCallbacks != null) {
                return loginCallbacks.get(key);
            } else {
                return null;
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeString(sessionId);
            parcel.writeString(account);
            parcel.writeSerializable(loginType);
            parcel.writeSerializable(channel);
            // Booleans travel as 1 or 0 and are read back with a non-zero check. The field order
            // here must match LoginData(Parcel) exactly, or every later field is read from the
            // wrong slot.
            parcel.writeInt(autoLogin ? 1 : 0);
            parcel.writeInt(interactive ? 1 : 0);
            parcel.writeInt(silent ? 1 : 0);
            parcel.writeSerializable(targetChannel);
        }

        private int register(LoginCallbackAdapter callback) {
            if (callback != null) {
                loginCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }

        public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
            public LoginData createFromParcel(Parcel in) {
                return new LoginData(in);
            }

            public LoginData[] newArray(int size) {
                return new LoginData[size];
            }
        };

        public LoginData(Parcel in) {
            super(in);
            this.targetChannel = com.netease.mpay.oversea.login.model.LoginType.UNKNOWN;
            sessionId = in.readString();
            account = in.readString();
            loginType = (LoginType) in.readSerializable();
            channel = (com.netease.mpay.oversea.login.model.LoginType)in.readSerializable();
            autoLogin = in.readInt() != 0;
            interactive = in.readInt() != 0;
            silent = in.readInt() != 0;
            // targetChannel is written last, so it is read last and replaces the UNKNOWN set at
            // the top of this constructor.
            targetChannel = (com.netease.mpay.oversea.login.model.LoginType)in.readSerializable();
        }
    }

    /**
     * Carries only the key of a FeedbackCallback.
     */
    public static class FeedbackData extends BaseData implements Parcelable {
        public FeedbackData(FeedbackCallback callback) {
            key = register(callback);
        }

        public FeedbackCallback getCallback() {
            if (feedbackCallbacks != null) {
                return feedbackCallbacks.get(key);
            } else {
                return null;
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            // As in PaymentWebData, the key is written a second time here and read a second time
            // in the Parcel constructor.
            parcel.writeInt(key);
        }

        private int register(FeedbackCallback callback) {
            if (callback != null) {
                feedbackCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }

        public static final Creator<FeedbackData> CREATOR = new Creator<FeedbackData>() {
            public FeedbackData createFromParcel(Parcel in) {
                return new FeedbackData(in);
            }

            public FeedbackData[] newArray(int size) {
                return new FeedbackData[size];
            }
        };

        public FeedbackData(Parcel in) {
            super(in);
            key = in.readInt();
        }
    }

    /**
     * Carries the key of a SyncApiAuthCallback to ApiLoginActivity, which removes the callback
     * through takeCallback.
     */
    public static class ApiLoginData extends BaseData implements Parcelable {
        public ApiLoginData(SyncApiAuthCallback callback) {
            super();
            key = register(callback);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Removes the entry, so the callback can be taken once; later calls with this key return
         * null.
         */
        public SyncApiAuthCallback takeCallback() {
            if (syncApiCallbacks != null) {
                return syncApiCallbacks.remove(key);
            } else {
                return null;
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(key);
        }

        private int register(SyncApiAuthCallback callback) {
            if (callback != null) {
                syncApiCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }
            return -1;
        }

        public static final Creator<ApiLoginData> CREATOR = new Creator<ApiLoginData>() {
            public ApiLoginData createFromParcel(Parcel in) {
                return new ApiLoginData(in);
            }

            public ApiLoginData[] newArray(int size) {
                return new ApiLoginData[size];
            }
        };

        protected ApiLoginData(Parcel in) {
            super(in);
        }
    }

    /**
     * Common parent holding the registry key. Each subclass calls super first when writing and
     * reading, so the key always comes first in the parcel.
     */
    public static class BaseData implements Parcelable {

        protected int key;

        public BaseData() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(key);
        }

        public static final Creator<BaseData> CREATOR = new Creator<BaseData>() {
            public BaseData createFromParcel(Parcel in) {
                // Rebuilds a bare BaseData that carries only the key.
                return new BaseData(in);
            }

            public BaseData[] newArray(int size) {
                return new BaseData[size];
            }
        };

        protected BaseData(Parcel in) {
            key = in.readInt();
        }
    }
}
