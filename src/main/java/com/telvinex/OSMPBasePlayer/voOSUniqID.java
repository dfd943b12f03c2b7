package com.telvinex.OSMPBasePlayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's UUID: a random one made on first use and kept in the app's SharedPreferences, so
 * every call and every new instance on the device gives the same string.
 */
public class voOSUniqID {
    private static final String PREFS_NAME = "voOSUniqID";
    private static final String KEY_UUID = "uuid";

    private Context mContext;

    public voOSUniqID(Context context)
    {
        mContext = context;
    }

    public String getDeviceUUIDString()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
