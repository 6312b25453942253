package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.autoregistration.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Backs the split preference keys up, one line each, in the CaivsKeys file of the BBSYS folder,
 * and restores a key the preferences lost. Values are kept with their type: B (Boolean),
 * S (String) or L (Long), for example "L:3600000".
 */
public class IncrementalDataBackupRestoreHelper {
    private static final String TAG = ConfigManager.CAIVS_TAG + IncrementalDataBackupRestoreHelper.class.getSimpleName();
    private static IncrementalDataBackupRestoreHelper mHelper;
    private final File mBackupFile;

    private IncrementalDataBackupRestoreHelper(Context context) {
        mBackupFile = new File(FileHelper.findBBSYSPath(context) + Constants.FILE_CAIVS_KEYS_NAME);
    }

    public static synchronized IncrementalDataBackupRestoreHelper getInstance(Context context) {
        if (mHelper == null) {
            mHelper = new IncrementalDataBackupRestoreHelper(context);
        }
        return mHelper;
    }

    private Properties load() {
        Properties keys = new Properties();
        if (mBackupFile.exists()) {
            try (FileInputStream in = new FileInputStream(mBackupFile)) {
                keys.load(in);
            } catch (IOException e) {
                Log.e(TAG, "load: " + e);
            }
        }
        return keys;
    }

    private void save(Properties keys) {
        try (FileOutputStream out = new FileOutputStream(mBackupFile)) {
            keys.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "save: " + e);
        }
    }

    private static String encode(Object value) {
        if (value instanceof Boolean) return "B:" + value;
        if (value instanceof Long) return "L:" + value;
        if (value instanceof String) return "S:" + value;
        return null;
    }

    private static Object decode(String text) {
        if (text == null || text.length() < 2 || text.charAt(1) != ':') return null;
        String value = text.substring(2);
        try {
            switch (text.charAt(0)) {
                case 'B': return Boolean.valueOf(value);
                case 'L': return Long.valueOf(value);
                case 'S': return value;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "decode: " + text);
        }
        return null;
    }

    /**
     * A key the preferences hold is backed up; a key they lost is restored from the backup when
     * the checker accepts the stored value for it.
     */
    public synchronized void syncKeyValueWithWhichInBBSYS(SharedPreferences sp, String key, IncrementalDataBackupRestoreChecker checker) {
        if (sp.contains(key)) {
            storeSharedPreferenceToBBS(sp, key);
            return;
        }
        Object value = decode(load().getProperty(key));
        if (!checker.checkObjectTypeValid(value, key)) {
            Log.d(TAG, "sync: nothing to restore for " + key);
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        editor.commit();
        Log.w(TAG, "sync: restored " + key + " from BBSYS");
    }

    /**
     * Writes the key's current value to the backup, or drops it from the backup when removed.
     */
    public synchronized void storeSharedPreferenceToBBS(SharedPreferences sp, String key) {
        if (key == null) return;
        Properties keys = load();
        String text = encode(sp.getAll().get(key));
        if (text == null) keys.remove(key);
        else keys.setProperty(key, text);
        save(keys);
    }
}
