package com.priberio.settings;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.priberio.mit2globaldemo.Mit2GlobalDemo;

import java.util.Locale;

public class Static_Var {

    // launch
    public static boolean isWork = false;               // set by initLaunch
    public static boolean isID = true;                  // true: ID mode, false: server mode
    public static boolean isPackageNameCheck = false;   // appID must be the app's package name
    public static String appID = "";

    // content servers; both default to the server on this machine
    public static String PribeRioUrlTW = "http://localhost:8080/tw/";
    public static String PribeRioUrlCN = "http://localhost:8080/cn/";
    public static String RealUrl = PribeRioUrlTW;

    // device data posted in server mode
    public static String merID = "";
    public static String LANGUAGE = Locale.getDefault().getLanguage();
    public static String MANUFACTURER = Build.MANUFACTURER;
    public static String MODEL = Build.MODEL;
    public static String VERSIONRELEASE = Build.VERSION.RELEASE;
    public static double dLng = 0;
    public static double dLat = 0;

    /**
     * Launches the SDK: keeps the context for it and reads the device ID through it.
     */
    public static void initLaunch(Context context) {
        Mit2GlobalDemo.mContext = context;
        merID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        isWork = true;
    }

    /**
     * True when appID is not the running app's package name.
     */
    public static boolean checkPackageName(String appID) {
        return !appID.equals(Mit2GlobalDemo.mContext.getPackageName());
    }

    /**
     * Takes the last known location, from GPS or else the network; keeps the old one when none is
     * known.
     */
    public static void getLocationInfo() {
        LocationManager manager = (LocationManager) Mit2GlobalDemo.mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(location != null) {
            dLat = location.getLatitude();
            dLng = location.getLongitude();
        }
    }
}
