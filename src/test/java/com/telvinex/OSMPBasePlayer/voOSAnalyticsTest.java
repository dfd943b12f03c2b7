/*
 * Checks voOSAnalytics against the log it writes in a temporary folder, on the host that
 * AnalyticsExample.setUpHost prepares before each test. report, last and powerReports pick lines
 * of the form "report <type> <subtype> <values>" out of that log. tick calls start, which begins a
 * new timer whose first tick runs at once, then waits until one more Device_Power line appears, so
 * the device reports of that tick can be read right afterwards. ShadowHostActivityManager supplies
 * process memory and, through its static latches, lets one test hold a tick in the middle of its
 * report. tearDown calls Uninit after every test, so no timer or receiver carries over to the next
 * one.
 */
package com.telvinex.OSMPBasePlayer;

import static com.telvinex.OSMPBasePlayer.AnalyticsExample.awaitLines;
import static com.telvinex.OSMPBasePlayer.AnalyticsExample.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.telvinex.OSMPBasePlayer.voOSAnalytics.VOAC_EVENT_SUBTYPE;
import com.telvinex.OSMPBasePlayer.voOSAnalytics.VOAC_EVENT_TYPE;
import com.telvinex.OSMPUtils.voOSType.VOOSMP_DISPLAY_TYPE;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class voOSAnalyticsTest {
    /**
     * Return code expected from every call made without a live handle: before Init, after a failed
     * Init and after Uninit.
     */
    private static final int NO_HANDLE = -2147483391;
    private static final VOAC_EVENT_TYPE DEVICE = VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File folder;
    /**
     * JUnit builds a new test instance for each test method, so every test starts from a fresh
     * voOSAnalytics.
     */
    private final voOSAnalytics analytics = new voOSAnalytics();

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        AnalyticsExample.setUpHost(app);
        folder = temp.newFolder();
    }

    @After
    public void tearDown()
    {
        // Called even when the test has already called Uninit or Init failed; that call then
        // returns NO_HANDLE, which is ignored.
        analytics.Uninit();
    }

    private static String report(VOAC_EVENT_TYPE type, VOAC_EVENT_SUBTYPE subtype)
    {
        // The trailing space lets a prefix match end exactly at the subtype, so subtype 1 does not
        // match a line for subtype 12.
        return "report " + type.getValue() + " " + subtype.getValue() + " ";
    }

    private List<String> log() throws Exception
    {
        return Files.readAllLines(new File(folder, AnalyticsExample.LOG_NAME).toPath());
    }

    /** The value and format of the last report of that subtype. */
    private String last(VOAC_EVENT_TYPE type, VOAC_EVENT_SUBTYPE subtype) throws Exception
    {
        String prefix = report(type, subtype);
        List<String> found = log().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
        // Returns null when no line matches; otherwise the text after the prefix, such as "42,2
        // 125" for a Power line.
        return found.isEmpty() ? null : found.get(found.size() - 1).substring(prefix.length());
    }

    private int powerReports() throws Exception
    {
        return (int) log().stream().filter(line -> line.startsWith(report(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Power))).count();
    }

    /** start() begins a new timer, whose first tick is at once; waits for that tick's last report. */
    private void tick() throws Exception
    {
        // Counted before start, so the wait below needs exactly one Power line more than were
        // already there.
        int before = powerReports();
        assertEquals(0, analytics.start());
        awaitLines(folder, report(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Power), before + 1);
    }

    private void assertNoHandle()
    {
        assertEquals(NO_HANDLE, analytics.start());
        assertEquals(NO_HANDLE, analytics.stop());
        assertEquals(NO_HANDLE, analytics.Report(VOAC_EVENT_TYPE.VOAC_PLAYER_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Player_Start, null, null));
        assertEquals(NO_HANDLE, analytics.enableDisplay(1));
        assertEquals(NO_HANDLE, analytics.setDisplayType(VOOSMP_DISPLAY_TYPE.VOOSMP_DISPLAY_FPS));
        assertEquals(NO_HANDLE, analytics.enableFoundation(true));
        assertEquals(NO_HANDLE, analytics.setFoundationCUID("cuid"));
        assertEquals(NO_HANDLE, analytics.audioRenderStart());
        assertEquals(NO_HANDLE, analytics.GetFunctionSet());
        assertEquals(NO_HANDLE, analytics.Uninit());
        // getFPS returns a float, and without a handle the test expects -1 rather than an error
        // code.
        assertEquals(-1, analytics.getFPS(), 0);
    }

    @Test
    public void initReportsTheDeviceUUIDAppAndDevice() throws Exception
    {
        // Init returns 0 once it has opened the log; the UUID line comes first, followed by the
        // app and device reports.
        assertEquals(0, analytics.Init(app, folder.getPath()));

        List<String> log = log();
        // Init takes the UUID from a voOSUniqID of its own; another instance gives the same.
        assertEquals("init " + new voOSUniqID(app).getDeviceUUIDString(), log.get(0));
        assertTrue(log.contains(report(VOAC_EVENT_TYPE.VOAC_PLAYER_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Player_AppName) + app.getPackageName() + " null"));
        assertEquals(Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + Build.MODEL + " null", last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Type));
        // Counts the cpuN entries under /sys; the CPU report must begin with the ABI, a space,
        // that core count and a comma.
        int cores = new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu[0-9]+")).length;
        assertTrue(last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_CPU).startsWith(Build.CPU_ABI + " " + cores + ","));
        assertEquals(Build.VERSION.RELEASE + " null", last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_OS));
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Width and height are the only values on this report; unlike the reports above it, the
        // line does not end in " null".
        assertEquals(metrics.widthPixels + " " + metrics.heightPixels, last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_ScreenResolution));
    }

    @Test
    public void callsWithoutAHandleAreRefused() throws Exception
    {
        assertNoHandle();

        // The stand-in cannot open a log in a folder that does not exist, and answers -2.
        assertEquals(-2, analytics.Init(app, new File(folder, "missing").getPath()));
        // A failed Init must leave no broadcast receiver registered, or the app would keep
        // receiving battery intents with nothing to release them.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNoHandle();

        // Runs the full Init and Uninit cycle once, so the checks below cover a handle that has
        // already been released.
        assertEquals(0, analytics.Init(app, folder.getPath()));
        assertEquals(0, analytics.Uninit());
        assertNoHandle();
    }

    @Test
    public void startReportsTheDeviceUntilStop() throws Exception
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1073741824 bytes is 1048576 kB. This is the available memory that the MemoryUsage report
        // subtracts from the total.
        memory.availMem = 1073741824L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Robolectric's clock moves only when the looper is idled; 125400 ms gives an uptime well
        // above zero, and the integer division below truncates it to whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125400));
        long uptime = SystemClock.uptimeMillis() / 1000;
        assertEquals(0, analytics.Init(app, folder.getPath()));

        tick();

        // The first line of /proc/meminfo is MemTotal in kB; stripping every non-digit leaves only
        // the number.
        String memTotal = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).replaceAll("[^0-9]", "");
        // Expected value: PRIVATE_DIRTY_KB, then MemTotal minus available memory in kB. For
        // example, a MemTotal of 16000000 gives "4096 14951424".
        assertEquals(ShadowHostActivityManager.PRIVATE_DIRTY_KB + " " + (Integer.parseInt(memTotal) - 1048576), last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_MemoryUsage));
        for (String usage : last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_CPULoad).split(" "))
        {
            assertTrue(Integer.parseInt(usage) >= 0 && Integer.parseInt(usage) <= 100);
        }
        String[] threads = last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Threads).split(" ");
        // The thread count may differ by up to 2, since threads can start or end between the
        // report and this read.
        assertEquals(new File("/proc/self/task").list().length, Integer.parseInt(threads[0]), 2);
        long processes = Files.readAllLines(new File("/proc/stat").toPath()).stream()
                .filter(line -> line.startsWith("processes ")).mapToLong(line -> Long.parseLong(line.split(" ")[1])).findFirst().getAsLong();
        // The second value only has to lie between 1 and the "processes" counter in /proc/stat.
        assertTrue(Integer.parseInt(threads[1]) > 0 && Integer.parseInt(threads[1]) <= processes);
        // The Power line ends with the uptime in seconds read before Init; the clock has not been
        // advanced since.
        assertTrue(last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Power).endsWith(" " + uptime));

        int lines = log().size();
        assertEquals(0, analytics.stop());
        // Leaves time for further ticks to write lines if stop had not stopped the timer; exactly
        // one "stop" line may follow.
        Thread.sleep(3500);
        List<String> log = log();
        assertEquals(lines + 1, log.size());
        assertEquals("stop", log.get(lines));
    }

    @Test
    public void connectionIsReportedByType() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(0, analytics.Init(app, folder.getPath()));
        // Pairs of network type and expected code: WIFI gives 1, MOBILE gives 2, and ETHERNET,
        // like the case with no network below, gives 0.
        int[][] typesAndCodes = {
            { ConnectivityManager.TYPE_WIFI, 1 },
            { ConnectivityManager.TYPE_MOBILE, 2 },
            { ConnectivityManager.TYPE_ETHERNET, 0 },
        };
        for (int[] typeAndCode : typesAndCodes)
        {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, typeAndCode[0], 0, true, NetworkInfo.State.CONNECTED));
            tick();
            assertEquals(typeAndCode[1] + " null", last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Connection));
        }
        // With no active network at all, the report still gives code 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tick();
        assertEquals("0 null", last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Connection));
    }

    /** The battery level and state of the last Power report. */
    private String power() throws Exception
    {
        // The Power value is "<level>,<state> <uptime>"; the first field holds the level and
        // state.
        return last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Power).split(" ")[0];
    }

    private String powerAfter(Intent broadcast) throws Exception
    {
        app.sendBroadcast(broadcast);
        // Robolectric delivers broadcasts on the main looper, so it has to be idled before the
        // next tick reads the battery state.
        shadowOf(Looper.getMainLooper()).idle();
        tick();
        return power();
    }

    /** Init again, with this sticky battery intent at level 1 of scale 2. */
    private String powerAfterInit(Intent sticky) throws Exception
    {
        // Init must register again to receive the new sticky intent, because a sticky intent
        // reaches a receiver only when it is registered.
        assertEquals(0, analytics.Uninit());
        sticky.putExtra(BatteryManager.EXTRA_LEVEL, 1);
        sticky.putExtra(BatteryManager.EXTRA_SCALE, 2);
        app.sendStickyBroadcast(sticky);
        assertEquals(0, analytics.Init(app, folder.getPath()));
        tick();
        return power();
    }

    @Test
    public void batteryFollowsTheStickyIntentAndBroadcasts() throws Exception
    {
        assertEquals(0, analytics.Init(app, folder.getPath()));
        // In the checks below, state 2 goes with EXTRA_PLUGGED 0 or a POWER_DISCONNECTED
        // broadcast, state 1 with plugged AC or POWER_CONNECTED, and state 0 with a sticky intent
        // that has no EXTRA_PLUGGED at all.
        tick();
        // The host's sticky intent: level 3 of scale 7, on battery.
        assertEquals("42,2", power());

        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
        changed.putExtra(BatteryManager.EXTRA_LEVEL, 9);
        changed.putExtra(BatteryManager.EXTRA_SCALE, 10);
        // 9 of 10 gives 90. This intent has no EXTRA_PLUGGED, yet the state stays 2 from before.
        assertEquals("90,2", powerAfter(changed));
        assertEquals("90,1", powerAfter(new Intent(Intent.ACTION_POWER_CONNECTED)));
        assertEquals("90,2", powerAfter(new Intent(Intent.ACTION_POWER_DISCONNECTED)));

        Intent plugged = new Intent(Intent.ACTION_BATTERY_CHANGED);
        plugged.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        // Level 1 of scale 2 gives 50, and plugged AC gives state 1.
        assertEquals("50,1", powerAfterInit(plugged));
        assertEquals("50,0", powerAfterInit(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void locationReportsTheMoreAccurateFixUntilDisabled() throws Exception
    {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(0, analytics.Init(app, folder.getPath()));
        analytics.enableLocation();
        // enableLocation must ask both providers for updates; disableLocation and Uninit must
        // remove those requests again.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // Network accuracy 3 is now better than the GPS accuracy of 5, so the network fix is the
        // one reported, as longitude,latitude,altitude,accuracy.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 2.3, 48.8, 10, 3));
        tick();
        assertEquals("2.3,48.8,10,3 null", last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Location));

        // On a tie the GPS fix (accuracy 5 in the host) is kept.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 2.3, 48.8, 10, 5));
        tick();
        assertEquals("2.35,48.85,35,5 null", last(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Location));

        // After this, ticks still run but must write no Location line, which is checked only in
        // the lines that follow before.
        analytics.disableLocation();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        int before = log().size();
        tick();
        List<String> log = log();
        assertTrue(log.subList(before, log.size()).stream().noneMatch(line -> line.startsWith(report(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Location))));
    }

    @Test
    public void reportsReachNativeWhichComputesFPSAndFunctionSet() throws Exception
    {
        assertEquals(0, analytics.Init(app, folder.getPath()));
        // The two values are written after the subtype, separated by a space, as "chapter 2 7".
        assertEquals(0, analytics.Report(VOAC_EVENT_TYPE.VOAC_PLAYER_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Player_Seek, "chapter 2", 7));
        assertEquals("chapter 2 7", last(VOAC_EVENT_TYPE.VOAC_PLAYER_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Player_Seek));

        for (int frame = 0; frame < 3; frame++)
        {
            assertEquals(0, analytics.Report(VOAC_EVENT_TYPE.VOAC_MMF_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_MMF_Rendered, frame, null));
        }
        // Three MMF_Rendered reports are expected to yield an FPS of exactly 3.
        assertEquals(3, analytics.getFPS(), 0);
        // Init reported player and device events; the frames are MMF events.
        assertEquals(0x1 | 0x2 | 0x8, analytics.GetFunctionSet());
    }

    @Test
    public void displayFoundationAndAudioCallsReachNative() throws Exception
    {
        assertEquals(0, analytics.Init(app, folder.getPath()));
        assertEquals(0, analytics.enableDisplay(1));
        // The log records the enum's getValue, 2 for VOOSMP_DISPLAY_ALL, and
        // enableFoundation(true) is logged as 1.
        assertEquals(0, analytics.setDisplayType(VOOSMP_DISPLAY_TYPE.VOOSMP_DISPLAY_ALL));
        assertEquals(0, analytics.enableFoundation(true));
        assertEquals(0, analytics.setFoundationCUID("cuid-7"));
        assertEquals(0, analytics.audioRenderStart());

        List<String> log = log();
        assertEquals(List.of("enableDisplay 1", "setDisplayType 2", "enableFoundation 1", "setFoundationCUID cuid-7", "audioRenderStart"),
                log.subList(log.size() - 5, log.size()));
    }

    @Test
    public void uninitReleasesEverythingAndInitWorksAgain() throws Exception
    {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(0, analytics.Init(app, folder.getPath()));
        analytics.enableLocation();
        tick();

        assertEquals(0, analytics.Uninit());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        List<String> log = log();
        assertEquals("uninit", log.get(log.size() - 1));

        assertEquals(0, analytics.Init(app, folder.getPath()));
        // Indexing with the old log's size picks the first line written after "uninit", which has
        // to be the new Init's UUID line.
        assertTrue(log().get(log.size()).startsWith("init "));

        // Uninit while the timer is inside its report waits for the report to end.
        CountDownLatch release = new CountDownLatch(1);
        // Static latches hold the first tick inside getProcessMemoryInfo, after entered has
        // counted down, until release counts down.
        ShadowHostActivityManager.entered = new CountDownLatch(1);
        ShadowHostActivityManager.release = release;
        analytics.start();
        ShadowHostActivityManager.entered.await();
        // Releases the tick half a second later from another thread; if Uninit did not wait for
        // the tick, it would return first.
        new Thread(() -> {
            SystemClock.sleep(500);
            release.countDown();
        }).start();
        // Must block until the held tick finishes its report, so that its Power line comes before
        // "uninit".
        assertEquals(0, analytics.Uninit());
        // Cleared because the latch is static; otherwise later ticks in other tests would block on
        // it.
        ShadowHostActivityManager.release = null;
        log = log();
        // The tick's Power line comes directly before "uninit", so the tick had finished its last
        // report before Uninit wrote its line.
        assertTrue(log.get(log.size() - 2).startsWith(report(DEVICE, VOAC_EVENT_SUBTYPE.VOAC_Device_Power)));
        assertEquals("uninit", log.get(log.size() - 1));
    }
}
