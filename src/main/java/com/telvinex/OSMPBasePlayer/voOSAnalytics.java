/*
 * Gathers device, battery, network and location readings on Android and forwards them, along with
 * player events from the app, to a native analytics library through an integer handle. Init
 * creates the native instance, stores its handle, registers a battery receiver, and reports the
 * app name and static device facts once. Every public wrapper returns an error code while the
 * handle is 0: before Init succeeds, or after Uninit. start schedules a timer whose task calls
 * reportPeriodicDeviceInfo. That method samples memory, CPU load from /proc, connectivity, last
 * known location and battery, and sends each through Report. The expected call order is Init,
 * optionally enableLocation, start, stop, then Uninit.
 */
package com.telvinex.OSMPBasePlayer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voOSType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class voOSAnalytics {
    static {       
        // Runs once, when the class is first initialised, so every native_Analytics_ method below
        // is bound before any instance exists; if the library cannot be loaded, the class fails to
        // initialise.
        System.loadLibrary("voAnalyticsJni_OSMP");       
    }
    public voOSAnalytics() {
        // A handle of 0 means "no native instance", and every wrapper checks it before calling
        // native code.
        mNativeContext = 0;
    }
    
    /**
     * Keeps the latest battery percentage and power state. The receiver and Init write it, and
     * reportPeriodicDeviceInfo passes the whole object as the value of the Device_Power event.
     */
    private class BatteryInfo {
        /**
         * These codes are stored in m_powerState. UNKNOWN stays until Init reads the plug extra or
         * a power connect or disconnect broadcast arrives.
         */
        private static final int VOANA_BATTERY_UNKNOWN    = 0x00;
        private static final int VOANA_BATTERY_PLUGGED    = 0x01;
        private static final int VOANA_BATTERY_UNPLUGGED  = 0x02;
        
        public BatteryInfo() {
            // The level stays at 50 until a battery intent with usable level and scale extras is
            // seen.
            m_level = 50;
            m_powerState = VOANA_BATTERY_UNKNOWN;
        }
        int m_level;
        int m_powerState;
    }
    
    private static final String TAG = "@@@voOSAnalytics";
    /**
     * The timer and its task are replaced together by startTimer and cleared together by
     * closeTimer, so both are null whenever no periodic reporting is scheduled.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Set by getmem_SELF on each periodic report. While it is still -1, the second getCpuUsage
     * call in reportPeriodicDeviceInfo takes the whole-system branch instead of the per-process
     * one.
     */
    private int pid = -1 ; 
    private Context mContext; 
    /**
     * Holds the native instance handle after a successful Init and is reset to 0 by Uninit.
     */
    private int mNativeContext; 
    /**
     * Non-null only between enableLocation and disableLocation; reportPeriodicDeviceInfo reads a
     * location only through a non-null manager.
     */
    private LocationManager m_GPSLocationManager = null;
    private LocationManager m_NetworkLocationManager = null;
    private BatteryInfo m_battery= new BatteryInfo();

    /**
     * Written by getCpuUsage as a side effect of parsing /proc and read right after for the
     * Device_Threads report; 0 until the first periodic report.
     */
    private int m_nSelfThreads = 0;
    /**
     * Holds the value from the /proc/stat line containing "processes", captured during the
     * whole-system CPU sample.
     */
    private int m_nAllProcess = 0;
    /**
     * Seconds between periodic reports; startTimer multiplies it by 1000, so the default 3 gives a
     * 3000 ms period.
     */
    private int m_nInterval = 3;
    /**
     * Filled in Init before native init and passed to it, so it is set even when native init
     * fails.
     */
    private String m_uuid = null;
    
    /**
     * Registered in Init only after native init succeeds, and unregistered in Uninit, so it
     * receives broadcasts only while a native handle exists.
     */
    private BroadcastReceiver mBroadcastReceiver= new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) 
        {  
            String action = intent.getAction(); 
            if(action.equals(Intent.ACTION_BATTERY_CHANGED))  
            {   
                // Level and scale together give the percentage; a reading of level 3 at scale 4
                // yields 75.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
              
                // Integer division truncates: level 2 with scale 3 gives 200 / 3 = 66, and level
                // 45 with scale 100 gives 45.
                m_battery.m_level = (level * 100) / scale; 
            }
            else if (action.equals(Intent.ACTION_POWER_CONNECTED))
            { 
                // Only these two power broadcasts change the power state; the battery-changed
                // branch updates the level alone.
                m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_PLUGGED;
            }
            else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
            {
                m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_UNPLUGGED;
            }	     
        }
    };
    
    /**
     * The callbacks ignore fixes. reportPeriodicDeviceInfo reads the position through
     * getLastKnownLocation, so these listeners only keep updates registered.
     */
    private final LocationListener m_GPSLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) 
        {
            
        }
        public void onProviderDisabled(String provider) 
        {
  
        }
        public void onProviderEnabled(String provider) 
        {
  
        }
        public void onStatusChanged(String provider, int status, Bundle extras) 
        { 
            
        }
    };
    
    /**
     * Holds the same empty callbacks as the GPS listener, kept as a separate object so each
     * manager removes its own registration in disableLocation.
     */
    private final LocationListener m_NetworkLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) 
        {
            
        }
        public void onProviderDisabled(String provider) 
        {
  
        }
        public void onProviderEnabled(String provider) 
        {
  
        }
        public void onStatusChanged(String provider, int status, Bundle extras) 
        { 
            
        }
    };
    
    /**************************************************************************
     * Function: Init
     *
     * Arguments:
     *      context
     *      packagePath
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Init analytics instance
     *     
     **************************************************************************/
    public int Init(Context ctx, String packagePath)
    {
        // The context is kept for the whole lifetime; receiver registration, system service
        // lookups and the unregister in Uninit all go through it.
        mContext = ctx; 
        
        // The UUID is computed before native init and handed to it together with the package path.
        m_uuid = new voOSUniqID(mContext).getDeviceUUIDString();
        
        voLog.i(TAG, "Init analytics native with packagePath %s and UUID %s", packagePath, m_uuid);
        
        // The handle is read back from this object only when native init returns 0; any other
        // return leaves the handle at 0.
        Integer huContext = new Integer(0);
        int ret =  native_Analytics_Init(huContext, packagePath, m_uuid);
        if (ret == 0)
        {
            // The Integer is unboxed into the int field that every later native call takes as
            // hContext.
            mNativeContext = huContext;
            
            // Battery-changed, power-connected and power-disconnected are the three actions the
            // receiver distinguishes.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            
            // The battery-changed broadcast is sticky, so registerReceiver returns the current
            // battery intent; level and plug state are therefore known before the first broadcast
            // arrives.
            Intent intent = mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            
            // A -1 from either extra means it was absent, and the level then keeps its default of
            // 50; a level of 80 at scale 100 gives 80.
            if ((level >= 0) && (scale >= 0))
            {
                m_battery.m_level = (level * 100) / scale;
            }

            // EXTRA_PLUGGED is 0 when running on battery and a positive plug-type code when
            // connected; -1 here means the extra was missing.
            if (plugged < 0)
            {
                m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_UNKNOWN;
            }
            else if (plugged == 0)
            {
                m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_UNPLUGGED;
            }
            else
            {
                m_battery.m_powerState = BatteryInfo.VOANA_BATTERY_PLUGGED;
            }
            
            // The application label is looked up for the calling package, and "(unknown)" is used
            // if the package cannot be found.
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
            
            // Report returns the error code while mNativeContext is 0. This and
            // reportStaticDeviceInfo must therefore stay after the handle is stored.
            this.Report(VOAC_EVENT_TYPE.VOAC_PLAYER_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Player_AppName, applicationName, null);
            
            voLog.i(TAG, "voOSAnalytics appname is %s ", applicationName);
            
            /**
             * Report static device information once
             */
            reportStaticDeviceInfo();            
        }
        else
        {
            // With the handle at 0, no receiver is registered and every wrapper, including Uninit,
            // returns the error code at once.
            mNativeContext = 0;
        }
        
        // Returns the native init result unchanged, so 0 means the instance and receiver are set
        // up.
        return ret;
    }
    
    /**
     * Requests updates from the GPS and network providers at most every 60000 ms with no minimum
     * distance. Each request has its own try, so a provider that throws, for example for a missing
     * permission or an absent provider, does not stop the other. The manager field is assigned
     * before the request, so it stays non-null even when the request throws;
     * reportPeriodicDeviceInfo then still calls getLastKnownLocation and catches what it throws.
     */
    public void enableLocation()
    {
        try
        {
            // Both manager fields hold the same location system service, and disableLocation
            // clears them independently.
            m_GPSLocationManager  = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            m_GPSLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 
                    60000, 
                    0, 
                    m_GPSLocationListener);            
        }
        catch (Exception e)
        {
            voLog.e(TAG, "GPS Location update failed, information is %s", e.toString());            
        }
        
        try
        {
            // Registers the network listener on the same service for the network provider with the
            // same interval and distance.
            m_NetworkLocationManager  = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            m_NetworkLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 
                    60000, 
                    0, 
                    m_NetworkLocationListener);
        }
        catch (Exception e)
        {
            voLog.e(TAG, "Network Location update failed, information is %s", e.toString());            
        }
    }
    
    /**
     * Nulling the managers stops reportPeriodicDeviceInfo from reading locations. Repeated calls do
     * nothing after the first.
     */
    public void disableLocation()
    {
        if (m_GPSLocationManager != null)
        {
            // Removing updates uses the same listener object that was registered, which is why the
            // listener fields are final.
            m_GPSLocationManager.removeUpdates(m_GPSLocationListener);            
            m_GPSLocationManager = null;
        }
        if (m_NetworkLocationManager != null)
        {
            m_NetworkLocationManager.removeUpdates(m_NetworkLocationListener);            
            m_NetworkLocationManager = null;
        }
    }
    
    /**************************************************************************
     * Function: enableDisplay
     * 
     * Description: 
     *      Enable/disable display infomation  
     *      
     **************************************************************************/
    public int enableDisplay(int bDispFPS)
    {
        // Every wrapper returns this same error code when there is no native instance, before Init
        // succeeds or after Uninit.
        if (mNativeContext == 0)
        {
            return -2147483391;
        }
        // The flag is passed to native code unchanged as an int.
        return native_Analytics_EnableDisplay(mNativeContext, bDispFPS);
    }
    
    /**************************************************************************
     * Function: enableFoundation
     * 
     * Description: 
     *      Enable/disable foundation, only used on FOUNDATION type.  
     *      
     **************************************************************************/
    public int enableFoundation(boolean bFoundation)
    {
        if (mNativeContext == 0)
        {
            return -2147483391;
        }
        // The boolean is passed straight to native code; the Java side keeps no foundation state.
        return native_Analytics_EnableFoundation(mNativeContext, bFoundation);
    }
    
    /**************************************************************************
     * Function: setFoundationCUID
     * 
     * Description: 
     *      Set Foundation CUID. 
     *      
     **************************************************************************/
    public int setFoundationCUID(String szCUID)
    {
        if (mNativeContext == 0)
        {
            return -2147483391;
        }
        // The CUID string is passed to native code as given.
        return native_Analytics_SetFoundationCUID(mNativeContext, szCUID);
    }
    
    /**************************************************************************
     * Function: start
     *
     * Arguments:
     *      
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Start report
     *     
     **************************************************************************/
    public int start()
    {
        if (mNativeContext == 0)
        {
            return -2147483391;
        }
        // The timer starts before native start is called and its first run is immediate, so
        // periodic reports begin even if native start returns an error. Calling start again
        // replaces the timer, because startTimer cancels the old one first.
        startTimer(); 
        return native_Analytics_Start(mNativeContext);
    }

 /**************************************************************************
     * Function: audioRenderStart
     *
     * Arguments:
     *      
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Start audio render report
     **************************************************************************/
    public int audioRenderStart()
    {
        if (mNativeContext == 0)
        {
            return -2147483391;
        }
        // Touches no Java-side state; only the native instance is told that audio rendering has
        // started.
        return native_Analytics_AudioRenderStart(mNativeContext);
    }
 
     /**************************************************************************
     * Function: getFPS
     *
     * Arguments:
     *      
     * Returns an float: 
     *      valid float - success
     *      -1 - fail
     * 
     * Description: 
     *      get current FPS from analytics     
     **************************************************************************/
    public float getFPS()
    {
        if (mNativeContext == 0)
        {
            // Returns -1 instead of the integer error code because the result is a float.
            return -1;
        }
        return native_Analytics_GetFPS(mNativeContext); 
    }

    /**************************************************************************
     * Function: stop
     *
     * Arguments:
     *      
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      stop report
     *     
     **************************************************************************/
    public int stop()
    {    
        if (mNativeContext == 0)
        {
            return -2147483391;
        }        
        // Only the periodic timer is cancelled. Location updates and the battery receiver stay
        // registered until Uninit, so start can be called again afterward.
        closeTimer();
        return native_Analytics_Stop(mNativeContext);
    }
             
    /**************************************************************************
     * Function: setDisplayType
     *
     * Arguments:
     *      
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      set display type
     *     
     **************************************************************************/
     public int setDisplayType(voOSType.VOOSMP_DISPLAY_TYPE aType)
     {
         if (mNativeContext == 0)
         {
             return -2147483391;
         }         
         // The display type enum is converted to its int value for the native call.
         return native_Analytics_SetDisplayType(mNativeContext, aType.getValue());
    }
    
    /**************************************************************************
     * Function: Uninit
     *
     * Arguments:
     *      none
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     *
     * Description: 
     *      Uninit analytics instance
     *     
     **************************************************************************/
    public synchronized int Uninit()
    {
        if (mNativeContext == 0)
        {
            return -2147483391;
        }
        
        // The timer is cancelled before the native handle is released, and a report that is
        // running holds this lock until it ends, so reportPeriodicDeviceInfo does not report against
        // a released handle.
        closeTimer();
        
        // disableLocation also nulls the managers, so no location is read if a report somehow runs
        // later.
        disableLocation();
        
        // The check at the top guarantees Init registered this receiver, and unregisterReceiver
        // throws for a receiver that is not registered.
        mContext.unregisterReceiver(mBroadcastReceiver);
        int ret = native_Analytics_Uninit(mNativeContext);
        
        // With the handle zeroed, a second Uninit returns the error code early instead of
        // unregistering the receiver twice.
        mNativeContext = 0;
        
        return ret;
    }
    
    /**
     * Cancels and clears both timer objects and can be called repeatedly. A cancelled Timer cannot
     * schedule again, so clearing the field forces startTimer to build a new one. The result is
     * always true.
     */
    private boolean closeTimer()
    {
        if (timerTask != null) 
        {
            timerTask.cancel();
        }
        timerTask = null;
        if (timer != null) 
        {
            timer.cancel();
        }
        timer = null;
        return true;
    }
    
    public static final int VOAC_PID_CONFIG_FILE = 0x77880000;
    public static final int VOAC_PID_SERVER_NAME = 0x77880001;
    
    /**************************************************************************
     * Function: VOAC_MESSAGE_FORMAT
     * 
     * Description:
     *      Message format definition
     *     
     **************************************************************************/
    public enum VOAC_MESSAGE_FORMAT
    {
        VOAC_MSGFMT_JSON,
        VOAC_MSGFMT_BSON
    }

    /**************************************************************************
     * Function: VOAC_EVENT_TYPE
     * 
     * Description: 
     *      Define event type
     *      
     **************************************************************************/

    public enum VOAC_EVENT_TYPE
    {
        /**
         * Event type values are distinct bits from 0x0001 to 0x0008, and getValue sends the raw
         * number to native code as nEventType.
         */
        VOAC_PLAYER_ANALYTICS           ( 0x0001 ), 
        VOAC_MMF_ANALYTICS              ( 0x0002 ),         
        VOAC_NETWORK_ANALYTICS          ( 0x0004 ),
        VOAC_DEVICE_ANALYTICS           ( 0x0008 ),
        VOAC_INVALID_TYPE              ( -1 );
        
        private int value;
        private VOAC_EVENT_TYPE(int value) 
        {
            this.value = value;
        } 
        
        public int getValue() 
        {
            return value;
        }
    }
    
    /**
     * Subtype codes are grouped in blocks of one hundred: network from 0, player from 100, device
     * from 200 and media framework from 300, with -1 marking an invalid subtype.
     */
    public enum VOAC_EVENT_SUBTYPE
    {
        VOAC_Network_DNS                ( 0x0000 ),
        VOAC_Network_Delay              ( 0x0001 ),
        VOAC_Network_Bandwidth          ( 0x0002 ),
        VOAC_Network_PacketLoss         ( 0x0003 ),
        VOAC_Network_HTTPReturnCode     ( 0x0004 ),
        VOAC_Network_NetworkError       ( 0x0005 ),
        VOAC_Network_SegmentDownloadBegin( 0x0006),
        VOAC_Network_SegmentDownloadEnd ( 0x0007 ),
        VOAC_Network_SegmentDownloadAborted( 0x0008),
        VOAC_Network_Buffer             ( 0x0009 ),
        VOAC_Network_BufferMgmtMethod   ( 0x000A ),      
        VOAC_Network_Ping               ( 0x000B ),      
        VOAC_Network_Route              ( 0x000C ),      

        /**
         * 0x0064 is 100, the first player subtype.
         */
        VOAC_Player_AppName             ( 0x0064 ), 
        VOAC_Player_ID                  ( 0x0065 ),
        VOAC_Player_Start               ( 0x0066 ),
        VOAC_Player_Render              ( 0x0067 ),
        VOAC_Player_Stop                ( 0x0068 ),
        VOAC_Player_Pause               ( 0x0069 ),
        VOAC_Player_Seek              ( 0x006A ),
        VOAC_Player_Open                ( 0x006B ),
        VOAC_Player_Discontinuity       ( 0x006C ),
        VOAC_Player_ID3                 ( 0x006D ),
        VOAC_Player_Resolution_Changed  ( 0x006E ), 
        VOAC_Player_CC                  ( 0x006F ),
        VOAC_Player_Audio               ( 0x0070 ),
        VOAC_Player_Version             ( 0x0071 ),
        VOAC_Player_VideoBufferStart    ( 0x0072 ),
        VOAC_Player_VideoBufferStop     ( 0x0073 ),
        VOAC_Player_SeekComplete        ( 0x0074 ),
        VOAC_Player_Suspend             ( 0x0075 ),
        VOAC_Player_Resume              ( 0x0076 ),
        VOAC_Player_ViewSize            ( 0x0077 ),
        
        /**
         * 0x00C8 is 200, the first device subtype; the static and periodic device reports use the
         * codes in this block.
         */
        VOAC_Device_Type                ( 0x00C8 ),
        VOAC_Device_CPU                 ( 0x00C9 ),
        VOAC_Device_CPULoad             ( 0x00CA ),
        VOAC_Device_MemoryUsage         ( 0x00CB ),
        VOAC_Device_Threads             ( 0x00CC ),
        VOAC_Device_OS                  ( 0x00CD ),
        VOAC_Device_Connection          ( 0x00CE ),
        VOAC_Device_Location            ( 0x00CF ),
        VOAC_Device_Power               ( 0x00D0 ),
        VOAC_Device_ScreenResolution    ( 0x00D1 ),
        
        /**
         * 0x012C is 300, the first media framework subtype.
         */
        VOAC_MMF_CodecUsed              ( 0x012C ),
        VOAC_MMF_Decoded                ( 0x012D ),
        VOAC_MMF_Rendered               ( 0x012E ),
        VOAC_MMF_Scaled                 ( 0x012F ),
        VOAC_MMF_Frame_Dropped          ( 0x0130 ),
        VOAC_MMF_Jitter                 ( 0x0131 ),
        VOAC_MMF_DecodingError          ( 0x0132 ),
        VOAC_MMF_VideoBytes             ( 0x0133 ),
        VOAC_MMF_AudioBytes             ( 0x0134 ),
        VOAC_MMF_DecodingTime           ( 0x0135 ),
        VOAC_MMF_ScalingTime            ( 0x0136 ),
        VOAC_MMF_RenderingTime          ( 0x0137 ),            
        VOAC_MMF_PlaybackTime           ( 0x0138 ), 
        VOAC_MMF_Version                ( 0x0139 ), 

        VOAC_INVALID_SUBTYPE            ( -1 );

        private int value;
        private VOAC_EVENT_SUBTYPE(int value) 
        {
            this.value = value;
        } 
        
        public int getValue() 
        {
            return value;
        }
    }

    /**
     * Runs /system/bin/cat on the given path as a child process and concatenates its standard
     * output, read in 24-byte chunks. Any IOException yields "N/A".
     */
    private static String getSystemInfo(String systemProperty)
    {
        String ret = "";
        /* 
         * read data from system file
         */
        try 
        {  
            // The path is passed as a separate argument, so no shell parses it.
            String[] args = { "/system/bin/cat", systemProperty };  
            ProcessBuilder cmd = new ProcessBuilder(args);  
            
            Process proc = cmd.start(); 
            
            InputStream in = proc.getInputStream();   
            byte[] re = new byte[24];
            while(in.read(re) != -1)
            {  
                ret = ret + new String(re);  
            }   
            in.close();   
            // The child process is destroyed only after its output stream has been read to the
            // end.
            proc.destroy();
        }
        catch (IOException ex)  
        {   
            ex.printStackTrace();   
            ret = "N/A";
        }  
        
        // Trimming removes the file's trailing newline and surrounding spaces so a number can be
        // parsed from the result.
        return ret.trim();   
    }
    
    /**
     * Reads cpu0's maximum frequency from cpufreq, which the kernel reports in kHz; "1800000"
     * becomes 1800000L, and any parse failure, including "N/A", gives 0.
     */
    private static Long getMaxCpuFreq()   
    {   
        String maxCpuFreqString = getSystemInfo("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");   

        Long maxCpuFreq;
        try
        {
            maxCpuFreq = Long.valueOf(maxCpuFreqString);
        }
        catch (Exception e)
        {
            maxCpuFreq = 0L;
        }

        return maxCpuFreq;
    }    
     
    /**
     * Returns total memory in kB as text, taken from the first line of /proc/meminfo. The line
     * "MemTotal:        1859712 kB" is cut after the colon to "        1859712 kB". The cut before
     * the "k" drops the space ahead of "kB", and trim leaves "1859712".
     */
    private static String getTotalMemory()   
    {   
        String memTotalString = "";  
        String temp;
         
        /* 
         * read data from system file
         */
        try 
        {  
            FileReader fr = new FileReader("/proc/meminfo");
      
            BufferedReader memBuffer = new BufferedReader(fr, 1024);

            temp = memBuffer.readLine();  
      
            if (temp != null)
            {  
                memTotalString = temp;
                /*
                 *  get data based on ":"
                 */         
                int nStart = temp.indexOf(":");
                if (nStart > 0)
                {
                    memTotalString = temp.substring(nStart + 1);
                    
                    /*
                     *  get data before "k"
                     */   
                    int nEnd = memTotalString.indexOf("k");
                    if (nEnd > 0)
                    {
                        memTotalString = memTotalString.substring(0, nEnd -1);
                        memTotalString = memTotalString.trim();
                    }                    
                }
            } 
            memBuffer.close();        
        } 
        catch (IOException e) 
        {      
        }  
          
        // The result is "" when the file is empty or unreadable, and the whole line when it has no
        // colon. Either way Integer.parseInt in reportPeriodicDeviceInfo fails, and total memory is
        // then taken as 0.
        return memTotalString;   
        }   

    /**
     * Finds the first running process whose name contains the package name, so a ":remote" style
     * child process also matches if it is listed first. It stores that process's pid for the CPU
     * sample and returns its private dirty memory in kB, or 0 when none matches.
     */
    private int getmem_SELF()
    {  
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);       
        
        List<ActivityManager.RunningAppProcessInfo> appprocessinfo = am.getRunningAppProcesses();


        for (ActivityManager.RunningAppProcessInfo aprocess : appprocessinfo) 
        {
            if (aprocess.processName.indexOf(mContext.getPackageName()) != -1)
            {
                int p[] = new int[1];
                p[0] = aprocess.pid;
                
                // Stored here as a side effect because getCpuUsage, called later in the same
                // report, needs this pid to read /proc/<pid>/stat.
                pid = aprocess.pid;

                Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(p);
                
                // A one-element pid array gives a one-element result, so index 0 is this process's
                // memory info.
                return memoryInfo[0].getTotalPrivateDirty();
            }
        }     
        
        return 0; 
    } 
    
    /**
     * Converts available memory from bytes to kB so it can be subtracted from the kB total in
     * reportPeriodicDeviceInfo; 524288000 bytes gives 512000.
     */
    private int getFreeMemory()   
    {  
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();    
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);    
        activityManager.getMemoryInfo(mi);    
        
        return (int)(mi.availMem/1024);  
    }   
    
    /*
     * get CPU usage in percent, sampled over 360 ms:
     *  PID < 0 - whole system, stores total CPU times in portions
     *  otherwise - the given process, relative to portions
     */   
    private int getCpuUsage(int PID, long[] portions) 
    {
        float usage = 0.0f;
        String[] cpuInfos = null;   
        
        /*
         * read data from system file
         */
        try 
        {   
            // Both branches take two samples of the same /proc file 360 ms apart and compare them.
            // The whole-system branch fills portions with the total CPU time at each sample, which
            // the later per-process call uses as its denominator.
            if(PID < 0)
            {   
                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");   
                // The first line reads "cpu  user nice system idle iowait irq softirq ...".
                // Splitting on single spaces leaves an empty token after the double space, so
                // index 2 is user, 5 is idle, and 6 to 8 are iowait, irq and softirq.
                cpuInfos = reader.readLine().split(" ");   
                
                long idleCpuTime1 = Long.parseLong(cpuInfos[5]);
                long busyCpuTime1 = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])   
                        + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6])   
                        + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);   
                
                // The total of busy and idle time at the first sample becomes the start of the
                // window shared with the per-process call.
                portions[0] = idleCpuTime1 + busyCpuTime1;   
                
                int nProcess = 0;   
                

                // Scans the rest of /proc/stat for the "processes" line and keeps its number for
                // the Device_Threads report; if no such line exists, m_nAllProcess keeps its old
                // value.
                for( ;; )  
                {   
                    String content = reader.readLine();   
                    if (content == null)   
                        break;   
                    
                    nProcess = content.indexOf("processes");   
                    if (nProcess >= 0)  
                    {   
                        cpuInfos = content.split(" ");  
                        nProcess = (int) Long.parseLong(cpuInfos[1]);  
                        m_nAllProcess = nProcess;
                        break;   
                    }   
                }   
                
                try 
                { 
                    // The pause is the sampling window; an interrupt only shortens it, and the
                    // exception is ignored.
                    Thread.sleep(360);    
                } catch (Exception e)
                {   
                }
                
                // Seeking to the start rereads the file, and /proc regenerates its contents on
                // each read, so the second line holds fresh counters.
                reader.seek(0);   
                

                String load = reader.readLine();   
                reader.close();   
                cpuInfos = load.split(" "); 
                

                long idleCpuTime2 = Long.parseLong(cpuInfos[5]);
                long busyCpuTime2 = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])   
                        + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6])   
                        + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);   
                
                portions[1] = idleCpuTime2 + busyCpuTime2;   
                
                // Usage is the busy delta over the total delta: busy 1000 to 1090 and idle 9000 to
                // 9270 give 90 / 360 = 0.25, returned as 25.
                usage = ((float) (busyCpuTime2 - busyCpuTime1) / (busyCpuTime2 + idleCpuTime2 - (busyCpuTime1 + idleCpuTime1)));   
            }   
            else
            {   
                String pidPath = "/proc/" + PID + "/stat";   
                RandomAccessFile reader = new RandomAccessFile(pidPath, "r");   
                // In /proc/<pid>/stat split on spaces, indexes 13 to 16 are utime, stime, cutime
                // and cstime, and index 19 is the thread count.
                String[] cpuInfos2 = reader.readLine().split(" ");   
                
                m_nSelfThreads = (int) Long.parseLong(cpuInfos2[19]);   
                
                long totalProcessTime1 = Long.parseLong(cpuInfos2[13])   
                        + Long.parseLong(cpuInfos2[14]) + Long.parseLong(cpuInfos2[15])   
                        + Long.parseLong(cpuInfos2[16]);   
                try 
                {   
                    Thread.sleep(360);    
                } 
                catch (Exception e)
                {   
                }
                
                reader.seek(0);   
                String loadPid = reader.readLine();   
                reader.close();   
                cpuInfos2 = loadPid.split(" ");   
                
                long totalProcessTime2 = Long.parseLong(cpuInfos2[13])   
                        + Long.parseLong(cpuInfos2[14]) + Long.parseLong(cpuInfos2[15])   
                        + Long.parseLong(cpuInfos2[16]);   
                // Both totals must come from a prior whole-system call; otherwise usage stays 0.
                // Process time of 36 against totals 10000 and 10360 gives 0.1, returned as 10.
                if ((portions[0] != 0) && (portions[1] != 0))   
                    usage = ((float) (totalProcessTime2 - totalProcessTime1) / (portions[1] - portions[0]));   
            }   
        }   
        catch (IOException ex) 
        {
        }   
        // The fraction becomes a rounded percentage, and an IOException leaves it at 0.
        return  Math.round(usage * 100); 
    } 
    
    private static int getNumCores() 
    {     
        //Count the entries named "cpu" followed by a digit in "/sys/devices/system/cpu/"     
        class CpuFilter implements FileFilter 
        {         
            //Check if match "cpu[0-9]"        
            @Override         
            public boolean accept(File pathname) 
            {            
                // Pattern.matches needs the whole name to match, so entries such as cpufreq and
                // cpuidle are not counted.
                if (Pattern.matches("cpu[0-9]", pathname.getName())) 
                {                
                    return true;             
                }             
                return false;         
            }     
        }     
  
        try {         
            //Get all devices "/sys/devices/system/cpu/"         
            File dir = new File("/sys/devices/system/cpu/");         
            //Filter those we needed:"cpu and number in it"         
            File[] files = dir.listFiles(new CpuFilter());         
  
            //Return the number of cores (virtual CPU devices)         
            return files.length;     
        } catch(Exception e) 
        {         
            //Default is single core    
            return 1;     
        } 
    }
     
     
    /**************************************************************************
     * Function: reportStaticDeviceInfo
     * 
     * Description: 
     *      Report static device information
     **************************************************************************/

    private void reportStaticDeviceInfo()
    {
        // Called once from Init after the handle is stored. The device type goes out as
        // "MANUFACTURER_PRODUCT_MODEL" with no second value.
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_Type, Build.MANUFACTURER + "_" + Build.PRODUCT +"_"+ Build.MODEL, null); 
        
        // The CPU report sends the ABI string as the value and a two-element array, core count
        // then maximum frequency in kHz, as the format.
        long[] cpuinfo = new long[2];
        cpuinfo[0] = getNumCores();
        cpuinfo[1] = getMaxCpuFreq();
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_CPU, Build.CPU_ABI, cpuinfo); 
        
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_OS, Build.VERSION.RELEASE, null); 
        
        // Width and height in pixels are autoboxed to Integer and sent as value and format of one
        // ScreenResolution event.
        DisplayMetrics metrics = mContext.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_ScreenResolution, screenWidth, screenHeight);  
    }
    
    /**
     * Runs on the Timer thread under this object's lock, shared with Uninit. The two CPU samples
     * sleep 360 ms each, so a run takes at least about 720 ms. Reports go out in this order:
     * memory, CPU load, threads, connection, location, power.
     */
    private synchronized void reportPeriodicDeviceInfo()
    {
        // This must run before the CPU samples because it sets pid, which the per-process sample
        // reads.
        int nSelfMem = getmem_SELF(); 
        int nAllMem = 0;
        try 
        {
            // A non-numeric total leaves nAllMem at 0, so the used-memory figure goes negative by
            // the amount of free memory.
            nAllMem = Integer.parseInt(getTotalMemory());
        }
        catch (NumberFormatException e) 
        {
        }
        int nFreeMem = getFreeMemory();
        // Sends this process's private memory and system memory in use, both in kB; a total of
        // 1859712 with 512000 available gives 1347712.
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_MemoryUsage, nSelfMem, nAllMem - nFreeMem); 
                
        // The process share needs the system call's totals first. The value is this process's
        // usage and the format the whole system's.
        long[] portions = new long[2];
        int nAllCpu = getCpuUsage(-1, portions);
        int nSelfCpu = getCpuUsage(pid, portions);
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_CPULoad, nSelfCpu, nAllCpu); 
                
        // These are the counts that getCpuUsage has just set.
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_Threads, m_nSelfThreads, m_nAllProcess); 
    
        // Connection info
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);   
        // getActiveNetworkInfo returns null when no network is active, which leaves the code at 0.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // The connection code is 0 for none or any other network type, 1 for Wi-Fi and 2 for
        // mobile.
        int nCnt = 0;
        if(info != null) 
        {
            if(info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                nCnt = 1;
            }
            else if(info.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                nCnt = 2;
            }
        } 

        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_Connection, nCnt, null);
        
        // Location
        Location glocation = null;
        // The provider is read only while enableLocation's manager is set. A null result is logged
        // as a warning, and a thrown exception is logged and leaves the location null.
        if (m_GPSLocationManager != null)
        {
            try
            {
                glocation = m_GPSLocationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER ); 
                if ( null == glocation )
                {
                    voLog.w(TAG, "voOSAnalytics, GPS_PROVIDER is not supported.");                  
                }
            }
            catch (Exception e)
            {
                voLog.i(TAG, "GPS location exception, information is %s", e.toString());                
            }
        }
            
        Location nlocation = null;      
        if (m_NetworkLocationManager != null)
        {
            try
            {
                nlocation = m_NetworkLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                if( null == nlocation )
                {
                    voLog.w(TAG, "voOSAnalytics, NETWORK_PROVIDER is not supported.");                  
                }
            }
            catch (Exception e)
            {
                voLog.i(TAG, "Network location exception, information is %s", e.toString());                
            }
        }
        
        // Prefer the more accurate of the two locations
        if( null == glocation )
        {
            glocation = nlocation;
        }
        else if( null != nlocation )
        {
            // getAccuracy is a radius in metres, so a smaller value is more accurate; with GPS at
            // 20 and network at 50 the GPS fix is kept, and ties keep GPS.
            if( nlocation.getAccuracy() < glocation.getAccuracy() )
            {
                glocation = nlocation;
            }
        }
            
        if ( null != glocation )
        {
            // Sent in the order longitude, latitude, altitude, accuracy, with no format value.
            double[] doubleValue = new double[4];

            doubleValue[0] = glocation.getLongitude();
            doubleValue[1] = glocation.getLatitude();
            doubleValue[2] = glocation.getAltitude();
            doubleValue[3] = glocation.getAccuracy();
            voLog.i(TAG, "voOSAnalytics, location is %f, %f, %f, accuracy %f", doubleValue[0], doubleValue[1], doubleValue[2], doubleValue[3]);
            Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_Location, doubleValue, null); 
        }
        else
        {
            voLog.w(TAG, "Cannot fetch location");
        }
        
        // Uptime in whole seconds, excluding deep sleep, goes with the battery report; 125400 ms
        // gives 125.
        int nSecond = (int)(SystemClock.uptimeMillis() / 1000);

        // The BatteryInfo object itself is the value, carrying whatever level and power state the
        // receiver last stored.
        Report(VOAC_EVENT_TYPE.VOAC_DEVICE_ANALYTICS, VOAC_EVENT_SUBTYPE.VOAC_Device_Power, m_battery, nSecond); 
    }

    
    /**************************************************************************
     * Function: startTimer
     * 
     * Description: 
     *      Init timer
     *      - start thread to maintain timer
     **************************************************************************/
    private boolean startTimer() 
    {                
        // Any running schedule is cancelled first, so only one timer task exists after this call.
        closeTimer();            
        timerTask = new TimerTask() 
        {             
            @Override             
            public void run() 
            {                 
                reportPeriodicDeviceInfo();                                  
            }  
        };             
        // closeTimer has just nulled the timer, so a fresh Timer is always created here.
        if(timer == null) 
        {                 
            timer = new Timer();    
        } 
        
        //Get partial information in fixed interval
        timer.schedule(timerTask,0,m_nInterval*1000);


        voLog.v(TAG, "Start Analyze!");
        return true; 
    } 
    
    /**************************************************************************
     * Function: Report
     *
     * Arguments:
     *      type     - specified event type
     *      subtype  - specified sub event type  
     *      value    - custom value
     *      format   - second custom value
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Report event to native analytics
     *     
     **************************************************************************/
    public int Report(VOAC_EVENT_TYPE type, VOAC_EVENT_SUBTYPE subtype, Object value,  Object format) 
    {                 
        // Static and periodic reports also pass through here, so after Uninit any report returns
        // the error code without reaching native code.
        if (mNativeContext == 0)
        {
            return -2147483391;
        }
        
        // Each call logs the subtype name, including every event of each periodic report.
        voLog.i(TAG, "voOSAnalytics type is " + subtype.name());
        
        // Value and format reach native code as plain Objects; callers in this class pass String,
        // boxed Integer, long[], double[], BatteryInfo or null.
        return  native_Analytics_Report(mNativeContext, type.getValue(), subtype.getValue(), value, format);                 
    } 
    
    /**************************************************************************
     * Function: GetFunctionSet
     *
     * Arguments:
     *      
     * Returns an integer: 
     *      function set - success
     *      negative - fail
     * 
     * Description: 
     *      function set     
     **************************************************************************/
     public int GetFunctionSet()
     {
         if (mNativeContext == 0)
         {
             return -2147483391;
         }   
         
         // The native result is returned as is; per its declaration, a non-negative value is the
         // function set and a negative one an error.
         return native_Analytics_GetFunctionSet(mNativeContext);
     }
    
    /**************************************************************************
     * Function: native_Analytics_Init
     *
     * Arguments:
     *      huhContext - analytics instance
     *      pszPackagePath  - package path
     *      pszuuid - device UUID
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Init native analytics
     *     
     **************************************************************************/
    private final native int native_Analytics_Init(Integer huhContext, String pszPackagePath, String pszuuid);   
        
    /**************************************************************************
     * Function: Analytics_Uninit
     *
     * Arguments:
     *      hContext - analytics instance
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Uninit native analytics
     *     
     **************************************************************************/
    private final native int native_Analytics_Uninit(int hContext);
     
    /**************************************************************************
     * Function: Analytics_Report
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Report user data to native analytics
     *     
     **************************************************************************/
    private final native int native_Analytics_Report(int hContext, int nEventType, int nSubType, Object aValue, Object aFormat);

    /**************************************************************************
     * Function: native_Analytics_GetFunctionSet
     *
     * Arguments:
     *      hContext - analytics instance
     * 
     * Returns an integer: 
     *      >=0 - function set
     *      negative - fail
     * 
     * Description: 
     *      get analytics function set
     *     
     **************************************************************************/
     private final native int native_Analytics_GetFunctionSet(int hContext);

    /**************************************************************************
     * Function: native_Analytics_EnableDisplay
     *
     * Arguments:
     *      hContext - analytics instance
     *      bPrompt  - show or hide prompt
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      enable/disable show information on display.
     *     
     **************************************************************************/
     private final native int native_Analytics_EnableDisplay(int hContext, int bPrompt);
     
    /**************************************************************************
     * Function: native_Analytics_SetDisplayType
     *
     * Arguments:
     *      hContext - analytics instance
     *      type  - type
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      Set the display type.
     *     
     **************************************************************************/
     private final native int native_Analytics_SetDisplayType(int hContext, int type);
     
     /**************************************************************************
     * Function: native_Analytics_EnableFoundation
     *
     * Arguments:
     *      hContext - analytics instance
     *      bFoundation  - use foundation or not.
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      enable/disable foundation collect information.
     *     
     **************************************************************************/
     private final native int native_Analytics_EnableFoundation(int hContext, boolean bFoundation);
     
     /**************************************************************************
     * Function: native_Analytics_SetFoundationCUID
     *
     * Arguments:
     *      hContext - analytics instance
     *      szCUID  - the foundation CUID.
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      set foundation CUID.
     *     
     **************************************************************************/
     private final native int native_Analytics_SetFoundationCUID(int hContext, String szCUID);


     /**************************************************************************
     * Function: native_Analytics_Start
     *
     * Arguments:
     *      hContext - analytics instance
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      start native analytics report.
     *     
     **************************************************************************/
     private final native int native_Analytics_Start(int hContext);
     
     /**************************************************************************
     * Function: native_Analytics_Stop
     *
     * Arguments:
     *      hContext - analytics instance
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      stop native analytics report.
     *     
     **************************************************************************/
     private final native int native_Analytics_Stop(int hContext);
     
    /**************************************************************************
     * Function: native_Analytics_AudioRenderStart
     *
     * Arguments:
     *      hContext - analytics instance
     * 
     * Returns an integer: 
     *      0 - success
     *      negative - fail
     * 
     * Description: 
     *      start the audio render report    
     **************************************************************************/
     private final native int native_Analytics_AudioRenderStart(int hContext);
     
    /**************************************************************************
     * Function: native_Analytics_GetFPS
     *
     * Arguments:
     *      hContext - analytics instance
     * 
     * Returns a float: 
     *      current FPS
     * 
     * Description: 
     *      get current FPS    
     **************************************************************************/
     private final native float native_Analytics_GetFPS(int hContext);
}
