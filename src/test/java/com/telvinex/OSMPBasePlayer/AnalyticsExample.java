/*
 * Drives voOSAnalytics the way a player would, on a Robolectric host that setUpHost seeds with a
 * battery state, this process's entry and two last-known locations. run gives Init a fresh
 * temporary folder, turns on location and the FPS display, starts the timer, then reports open,
 * start and five rendered frames, printing each return code. Before stop and Uninit it waits until
 * the log holds a Device_Power report, so at least one timer tick has finished, and it ends by
 * printing the whole log. voOSAnalyticsTest reuses setUpHost, location, awaitLines and LOG_NAME.
 */
package com.telvinex.OSMPBasePlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.telvinex.OSMPBasePlayer.voOSAnalytics.VOAC_EVENT_SUBTYPE;
import com.telvinex.OSMPBasePlayer.voOSAnalytics.VOAC_EVENT_TYPE;
import com.telvinex.OSMPUtils.voOSType.VOOSMP_DISPLAY_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The README's example: a player's use of voOSAnalytics, with Robolectric as its host. Run it with
 * mvn -B -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    /**
     * Name of the log that Init creates in the folder it is given; both test classes read it.
     */
    static final String LOG_NAME = "voAnalytics.log";

    /** What a device has before the player starts: battery, its own process, locations. */
    static void setUpHost(Application app)
    {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 3 of scale 7 with EXTRA_PLUGGED 0; voOSAnalyticsTest expects the Power report to
        // show this as "42,2", where 3 * 100 / 7 = 42.857 is truncated to 42.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 3);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 7);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Sent sticky, so a receiver registered later for ACTION_BATTERY_CHANGED is handed this
        // intent at once.
        app.sendStickyBroadcast(battery);

        // The only running process is named after the package and carries the real JVM pid, so a
        // lookup of the app's own process by name or pid finds it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.pid = (int) ProcessHandle.current().pid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS fix with accuracy 5 and network fix with accuracy 100; the lower figure is the more
        // accurate fix, so the GPS one wins here.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 2.35, 48.85, 35, 5));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 2.3, 48.8, 0, 100));
    }

    static Location location(String provider, double longitude, double latitude, double altitude, float accuracy)
    {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /** Waits at most ten seconds for the stand-in's log to hold count lines that start so. */
    static List<String> awaitLines(File folder, String start, int count) throws Exception
    {
        File log = new File(folder, LOG_NAME);
        // 200 tries 50 ms apart give the ten seconds. Files.readAllLines throws if the log does
        // not exist yet, so call this only after Init has created it.
        for (int i = 0; i < 200; i++)
        {
            List<String> lines = Files.readAllLines(log.toPath());
            if (lines.stream().filter(line -> line.startsWith(start)).count() >= count)
            {
                return lines;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + count + " lines starting \"" + start + "\" in " + log);
    }

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        setUpHost(app);
        File folder = Files.createTempDirectory("voAnalytics").toFile();

        voOSAnalytics analytics = new voOSAnalytics();
        System.out.println("Init " + analytics.Init(app, folder.getPath()));
        analytics.enableLocation();
        System.out.println("enableDisplay " + analytics.enableDisplay(1));
        System.out.println("setDisplayType " + analytics.setDisplayType(VOOSMP_DISPLAY_TYPE.VOOSMP_DISPLAY_FPS));
        System.out.println("start " + analytics.start());
        System.out.println("Report Player_Open " + analytics.Report(VOAC_EVENT_TYPE.VOAC_PLAYER_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Player_Open, "http://localhost/stream.m3u8", null));
        System.out.println("Report Player_Start " + analytics.Report(VOAC_EVENT_TYPE.VOAC_PLAYER_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Player_Start, null, null));
        for (int frame = 0; frame < 5; frame++)
        {
            // The frame index is passed as the first value; five rendered frames should make
            // getFPS report five.
            System.out.println("Report MMF_Rendered " + analytics.Report(VOAC_EVENT_TYPE.VOAC_MMF_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_MMF_Rendered, frame, null));
        }
        System.out.println("getFPS " + analytics.getFPS());
        System.out.println("GetFunctionSet " + analytics.GetFunctionSet());

        // Same prefix that voOSAnalyticsTest.report builds, but without its trailing space.
        String power = "report " + VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS.getValue() + " " + VOAC_EVENT_SUBTYPE.VOAC_Device_Power.getValue();
        // Stopping before the first tick has written its Power line would leave the printed log
        // without device reports.
        awaitLines(folder, power, 1);
        System.out.println("stop " + analytics.stop());
        System.out.println("Uninit " + analytics.Uninit());

        System.out.println("--- " + new File(folder, LOG_NAME));
        Files.readAllLines(new File(folder, LOG_NAME).toPath()).forEach(System.out::println);
    }
}
