package com.telvinex.OSMPBasePlayer;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part that Robolectric lacks: process memory info, which it answers with null. Each
 * asked pid gets PRIVATE_DIRTY_KB of private dirty memory.
 */
@Implements(ActivityManager.class)
public class ShadowHostActivityManager extends ShadowActivityManager {
    public static final int PRIVATE_DIRTY_KB = 4096;

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
    {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++)
        {
            infos[i] = new Debug.MemoryInfo();
            infos[i].nativePrivateDirty = PRIVATE_DIRTY_KB;
        }
        return infos;
    }
}
