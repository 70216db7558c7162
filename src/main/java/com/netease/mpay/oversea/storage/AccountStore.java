/*
 * Keeps one local account for this store's key in encrypted SharedPreferences and mirrors it into
 * a shared backup record that holds a bundle of many accounts. loadAccount reads the preferences
 * copy first. Only when that copy is empty does it restore from the backup and write the result
 * back to preferences. saveAccount always writes preferences, and for type 102 accounts it also
 * replaces the matching uid entry in the backup bundle. Both copies encrypt with the same
 * cachePath value, and backup entries are matched on uid against this store's key.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ByteCipher;
import com.netease.mpay.oversea.login.model.LocalAccount;
import com.netease.mpay.oversea.cache.KeyedStore;
import com.netease.mpay.oversea.cache.RecordStore;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountStore extends KeyedStore {

    /**
     * Backup keyed by the same key as this store; it is set once in the constructor.
     */
    private AccountRecordStore recordStore;


    public LocalAccount loadAccount() {
        LocalAccount account;
        String gameConf = prefs.getString("account", "");
        if (TextUtils.isEmpty(gameConf)) {
            account = recordStore.findAccount();
            if (account != null) {
                // Copies the restored account into preferences so the next load takes the internal
                // path. Since findAccount only returns type 102 accounts, this also rewrites the
                // same entry in the backup.
                saveAccount(account);
            }
            Logger.log("======read sdcard=======\n" + (account != null ? account.toString() : "local account is null"));
        } else {
            // A stored value that cannot be decrypted or parsed yields null here, and the backup
            // is not consulted in that case.
            account = parseAccount(gameConf);
            Logger.log("======read internal=======\n" + (account != null ? account.toString() : "local account is null"));
        }
        return account;
    }


    private LocalAccount parseAccount(String gameConf) {
        if (TextUtils.isEmpty(gameConf)) {
            return null;
        }
        // Decodes the stored string back to ciphertext, then decrypts with cachePath as the key,
        // matching the steps in saveAccount.
        byte[] plaintext = decrypt(cachePath, ByteCodec.decode(gameConf));
        if (plaintext == null) {
            return null;
        }
        return LocalAccount.fromBytes(plaintext);
    }


    public void saveAccount(LocalAccount data) {
        if (data == null) {
            return;
        }

        // Serializes, encrypts with cachePath, then encodes to a string; parseAccount reverses
        // these steps in the opposite order.
        byte[] ciphertext = encrypt(cachePath, data.toBytes());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("account", ByteCodec.encode(ciphertext));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadAccount sees the new value.
        editor.apply();

        // only type 102 accounts are mirrored to the shared backup
        if (data.type == 102) {
            recordStore.saveAccount(data);
        }
        Logger.log("======write=======\n" + data.toString());
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("account");
        editor.apply();
        // Removes only the entry whose uid equals this store's key and leaves the other accounts
        // in the bundle.
        recordStore.removeAccount();
    }


    /**
     * Wire format is a string-to-string map whose "0" entry holds the encoded form of a list,
     * where each element is one account's serialized bytes.
     */
    public static class AccountBundle {

        private ArrayList<LocalAccount> accounts = new ArrayList<>();

        public static AccountBundle fromBytes(byte[] rawData) {
            HashMap<String, String> hashMap = null;
            try {
                // A payload that is not a map throws ClassCastException and ends as null below. A
                // NullPointerException is logged and also returns null.
                hashMap = ByteCipher.decodeTyped((HashMap<Object, Object>) ByteCipher.decode(rawData), String.class, String.class);
            } catch (ClassCastException e) {
                hashMap = null;
            } catch (NullPointerException e) {
                Logger.logException(e);
                return null;
            }
            if (hashMap == null || hashMap.isEmpty()) {
                return null;
            }
            AccountBundle bundle = new AccountBundle();
            ArrayList<byte[]> accountBytes = null;
            try {
                // If the "0" entry does not decode to a list, the bundle is still returned with no
                // accounts, unlike the outer failures, which return null.
                accountBytes = ByteCipher.decodeTyped((ArrayList<Object>) ByteCipher.decode(ByteCodec.decode(hashMap.remove("0"))), byte[].class);
             } catch (ClassCastException e) {
                accountBytes = null;
             }
            bundle.accounts = new ArrayList<LocalAccount>();
            if (accountBytes != null) {
                for (byte[] data : accountBytes) {
                    // Entries that fail to parse are skipped rather than failing the whole bundle.
                    LocalAccount account = LocalAccount.fromBytes(data);
                    if (account != null) {
                        bundle.accounts.add(account);
                    }
                }
            }
            return bundle;
        }

        public byte[] toBytes() {
            ArrayList<byte[]> decryptedAccounts = new ArrayList<byte[]>();
            for (LocalAccount account : accounts) {
                decryptedAccounts.add(account.toBytes());
            }
            HashMap<String, String> toWrite = new HashMap<String, String>();
            // Mirrors fromBytes: the list is encoded, turned into a string under key "0", and the
            // map is encoded as the result.
            toWrite.put("0", ByteCodec.encode(ByteCipher.encode(decryptedAccounts)));
            return ByteCipher.encode(toWrite);
        }
    }


    static private class AccountRecordStore extends RecordStore {

        /**
         * Encryption key for the bundle; AccountStore passes its own cachePath here.
         */
        private final String key2;

        public AccountRecordStore(Context context, String key, String key2) {
            super(context, key, "oversea6748624719139167360", false);
            this.key2 = key2;
        }

        private void saveBundle(AccountBundle bundle) {
            if (bundle == null) {
                return;
            }
            byte[] cipher = encrypt(key2, bundle.toBytes());
            save(cipher);
        }


        private AccountBundle loadBundle() {
            AccountBundle bundle = null;
            // With no stored record the result stays null; a record that cannot be decoded also
            // yields null through fromBytes.
            if (load() != null) {
                bundle = AccountBundle.fromBytes(decrypt(key2, load()));
            }
            return bundle;
        }


        public LocalAccount findAccount() {
            AccountBundle bundle = loadBundle();
           if (bundle == null || bundle.accounts == null) {
                return null;
            }
            for (LocalAccount account : bundle.accounts) {
                // Only the first uid match is examined. If it is not type 102, the search stops
                // and null is returned.
                if (account.uid.equals(key)) {
                    if (account.type == 102) {
                        return account;
                    }
                    break;
                }
            }
            return null;
        }


        private void removeAccount() {
            AccountBundle bundle = loadBundle();
            if (bundle == null || bundle.accounts == null) {
                return;
            }
            for (LocalAccount old : bundle.accounts) {
                if (old.uid.equals(key)) {
                    // The removal is followed straight away by break, so the for-each never
                    // advances over the changed list. If no uid matches, nothing is rewritten.
                    bundle.accounts.remove(old);
                    saveBundle(bundle);
                    break;
                }
            }
        }


        public void saveAccount(LocalAccount account) {
            // When no bundle exists or it cannot be decoded, a fresh bundle is used, so the saved
            // record then holds only this account.
            AccountBundle bundle = loadBundle();
            if (bundle != null) {
                for (LocalAccount old : bundle.accounts) {
                    if (old.uid.equals(account.uid)) {
                        bundle.accounts.remove(old);
                        break;
                    }
                }
            }
            else {
                bundle = new AccountBundle();
            }
            // Appended at the end, so a re-saved account moves after the others.
            bundle.accounts.add(account);
            saveBundle(bundle);
        }
    }


    protected AccountStore(Context context, String key) {
        super(context, key);
        // Runs after super(...), so it uses the key and cachePath the base class holds. The backup
        // therefore shares the preferences copy's encryption key.
        recordStore = new AccountRecordStore(context, this.key, cachePath);
    }
}
