package com.telvinex.OSMPBasePlayer;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.concurrent.CountDownLatch;

/**
 * The host's part that Robolectric lacks: process memory info, which it answers with null. Each
 * asked pid gets PRIVATE_DIRTY_KB of private dirty memory.
 */
@Implements(ActivityManager.class)
public class ShadowHostActivityManager extends ShadowActivityManager {
    public static final int PRIVATE_DIRTY_KB = 4096;

    /** When a test sets them, a caller counts down entered and waits here until release. */
    static volatile CountDownLatch entered, release;

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws InterruptedException
    {
        CountDownLatch held = release;
        if (held != null)
        {
            entered.countDown();
            held.await();
        }
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++)
        {
            infos[i] = new Debug.MemoryInfo();
            infos[i].nativePrivateDirty = PRIVATE_DIRTY_KB;
        }
        return infos;
    }
}
