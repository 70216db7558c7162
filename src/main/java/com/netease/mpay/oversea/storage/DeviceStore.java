/*
 * Keeps a device record, an id tied to this store's key, in memory, in encrypted SharedPreferences
 * and in a shared backup record that holds devices for several keys. getInstance returns one
 * process-wide store, replaces it when a different non-null key is given, and refreshes the
 * storage-permission flag on each call. getDevice serves the in-memory copy first, then
 * preferences, and only with that permission the backup, writing any restored record back through
 * saveDevice. saveDevice updates all three copies. The backup encrypts with the current
 * singleton's cachePath and drops records with an empty deviceId.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.storage.ByteCipher;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.cache.KeyedStore;
import com.netease.mpay.oversea.cache.RecordStore;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceStore extends KeyedStore {

    /**
     * Shared singleton. DeviceRecordStore reads its cachePath, so it must be assigned before a
     * bundle is loaded or saved.
     */
    private static DeviceStore instance;

    private DeviceRecordStore recordStore;
    /**
     * Set from the storage permission on each getInstance call, and gates the backup fallback in
     * getDevice.
     */
    private boolean isDomestic = false;
    private KeyValueRecord device;


    public synchronized KeyValueRecord getDevice() {
        // When consent is required but not yet given, nothing is read or reported and null is
        // returned.
        if (SdkContext.getSettings().requiresConsent() && !SdkContext.getSessionState().hasConsent()) {
            return null;
        }

        // A record with an empty id counts as missing, so after wipeDevice the next call reloads
        // from storage.
        if (device == null || TextUtils.isEmpty(device.deviceId)) {
            String gameCacheConf = prefs.getString("dev", "");
            if (TextUtils.isEmpty(gameCacheConf)) {
                // fall back to the shared backup record
                if (isDomestic) {
                    // findDevice returns an empty record rather than null when nothing matches.
                    // saveDevice then still writes that record to preferences, while the backup
                    // skips it because its id is empty.
                    device = recordStore.findDevice();
                    if (device != null) {
                        saveDevice(device);
                    }
                }
            } else {
                device = parseDevice(gameCacheConf);
            }
        }
        if (device != null && !TextUtils.isEmpty(device.deviceId)) {
            // Reported on every call that yields a non-empty id, not only on the first load.
            MCountTracker.getInstance().setAppUniqueId2(device.deviceId);
        }
        return device;
    }


    public synchronized void wipeDevice() {
        Logger.log("Wipe Device Enter");
        // An empty record rather than null keeps getDevice's id check working and forces a reload
        // on the next read.
        device = new KeyValueRecord();

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("dev");
        editor.apply();

        recordStore.clearDevice();
    }


    private DeviceStore(Context context, String key) {
        super(context, key);
        recordStore = new DeviceRecordStore(context, this.key);
    }


    public static DeviceStore getInstance(Context context, String key) {
        synchronized(DeviceStore.class) {
            if (instance == null) {
                instance = new DeviceStore(context, key);
            }
            else {
                // A null key keeps the current instance; a different key creates a new one, whose
                // cachePath the record stores then use.
                if (key != null && !key.equals(instance.key)) {
                    instance = new DeviceStore(context, key);
                }
            }
        }

        // Written outside the lock on each call, so the flag reflects the context passed most
        // recently.
        instance.isDomestic = NetworkUtil.hasStoragePermission(context);

        return instance;
    }


    private KeyValueRecord parseDevice(String gameConf) {
        if (TextUtils.isEmpty(gameConf)) {
            // Empty or undecryptable input gives an empty record instead of null, which getDevice
            // treats as missing.
            return new KeyValueRecord();
        }
        byte[] plaintext = decrypt(cachePath, ByteCodec.decode(gameConf));
        if (plaintext == null) {
            return new KeyValueRecord();
        }
        KeyValueRecord returnRecord = KeyValueRecord.fromBytes(plaintext);
        // The key is taken from this store so the record can be matched against backup entries.
        returnRecord.key = key;
        return returnRecord;
    }


    public synchronized void saveDevice(KeyValueRecord data) {
        if (data == null) {
            return;
        }

        Logger.log("enter:" + data.toString());
        device = data;

        byte[] ciphertext = encrypt(cachePath, device.toBytes());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("dev", ByteCodec.encode(ciphertext));
        editor.apply();

        // Sets the key before mirroring because DeviceRecordStore replaces entries by key. data is
        // also the in-memory device, so that copy gets the key too.
        data.key = key;
        recordStore.saveDevice(data);
    }


    /**
     * Same map-with-list format as the account bundle, except that records with an empty deviceId
     * are dropped on both read and write.
     */
    static class DeviceBundle {
        /**
         * Null on a new bundle until it is filled; toBytes accepts null and writes an empty list.
         */
        public ArrayList<KeyValueRecord> devices;

        static public DeviceBundle fromBytes(byte[] decrypted) {
            HashMap<String, String> hashMap = null;
            try {
                hashMap = ByteCipher.decodeTyped((HashMap<Object, Object>) ByteCipher.decode(decrypted), String.class, String.class);
            } catch (ClassCastException e) {
                hashMap = null;
            } catch (NullPointerException e) {
                Logger.logException(e);
                return null;
            }
            if (hashMap == null || hashMap.isEmpty()) {
                return null;
            }
            DeviceBundle bundle = new DeviceBundle();
            ArrayList<byte[]> deviceBytes = null;
            try {
                // A "0" entry that is not a list still yields a bundle, with an empty device list.
                deviceBytes = ByteCipher.decodeTyped((ArrayList<Object>) ByteCipher.decode(ByteCodec.decode(hashMap.remove("0"))), byte[].class);
            } catch (ClassCastException e) {
                deviceBytes = null;
            }
            bundle.devices = new ArrayList<>();
            if (deviceBytes != null) {
                for (byte[] data : deviceBytes) {
                    KeyValueRecord device = KeyValueRecord.fromBytes(data);
                    if (device != null && !TextUtils.isEmpty(device.deviceId)) {
                        bundle.devices.add(device);
                    }
                }
            }
            return bundle;
        }


        public byte[] toBytes() {
            ArrayList<byte[]> decryptedDevices = new ArrayList<>();
            if (devices != null) {
                for (KeyValueRecord device : devices) {
                    if (TextUtils.isEmpty(device.deviceId)) {
                        continue;
                    }
                    decryptedDevices.add(device.toBytes());
                }
            }

            HashMap<String, String> toWrite = new HashMap<>();
            toWrite.put("0", ByteCodec.encode(ByteCipher.encode(decryptedDevices)));

            return ByteCipher.encode(toWrite);
        }
    }



    static class DeviceRecordStore extends RecordStore {


        public DeviceRecordStore(Context context, String key) {
            super(context, key, "oversea5649352438464028632", false);
        }

        private void saveBundle(DeviceBundle bundle) {
            if (bundle == null) {
                return;
            }
            // Uses the singleton's cachePath rather than a value held here, so after a key switch
            // the data is encrypted with the new store's key.
            byte[] cipher = encrypt(DeviceStore.instance.cachePath, bundle.toBytes());
            save(cipher);
        }


        private DeviceBundle loadBundle() {
            DeviceBundle bundle = null;
            if (load() != null) {
                bundle = DeviceBundle.fromBytes(decrypt(DeviceStore.instance.cachePath, load()));
            }
            return bundle;
        }


        public KeyValueRecord findDevice() {
            DeviceBundle bundle = loadBundle();
            if (bundle == null || bundle.devices == null) {
                // Never returns null; an empty record signals that nothing matched.
                return new KeyValueRecord();
            }

            KeyValueRecord desiredDevice = new KeyValueRecord();
            // There is no break, so if several entries share the key, the last one wins. Only
            // deviceId and key are copied.
            for (KeyValueRecord device : bundle.devices) {
                if (device.key.equals(key)) {
                    desiredDevice.deviceId = device.deviceId;
                    desiredDevice.key = key;
                }
            }
            return desiredDevice;
        }


        protected void clearDevice() {
            DeviceBundle bundle = loadBundle();
            if (bundle == null || bundle.devices == null) {
                return;
            }

            for (KeyValueRecord device : bundle.devices) {
                if (device.key.equals(key)) {
                    // Removes the first match and stops iterating right after, so the for-each
                    // does not continue over a changed list.
                    bundle.devices.remove(device);
                    saveBundle(bundle);
                    break;
                }
            }
        }


        public void saveDevice(KeyValueRecord data) {
            if (data == null || TextUtils.isEmpty(data.deviceId)) {
                return;
            }

            DeviceBundle bundle = loadBundle();
            // A missing or undecodable backup is replaced with a new bundle holding just this
            // record.
            if (bundle == null || bundle.devices == null) {
                bundle = new DeviceBundle();
                bundle.devices = new ArrayList<>();
            }
            else {
                for (KeyValueRecord device : bundle.devices) {
                    if (device.key.equals(data.key)) {
                        bundle.devices.remove(device);
                        break;
                    }
                }
            }

            // Appended after removing any entry with the same key, so this method leaves at most
            // one entry per key.
            bundle.devices.add(data);
            saveBundle(bundle);
        }
    }
}
