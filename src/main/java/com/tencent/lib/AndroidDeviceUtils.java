/*
 * Static accessors for locale language, OS release, model name, device id and time-zone offset.
 */
package com.tencent.lib;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

public class AndroidDeviceUtils {
	public static String getLangStr() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}
	
    public static String getOSVersion() {
    	return Build.VERSION.RELEASE;	      
	}
    
    public static String getDevice() {
    	return Build.MODEL;	      
	}
    
    public static String getDeviceID() {
    	return A5DeviceManager.getDeviceID();
    }
    
    public static int getTimeOffSet() {
    	TimeZone tz = TimeZone.getDefault();
    	// The raw offset ignores daylight saving and integer division truncates, so UTC+5:30
    	// yields 5.
    	return tz.getRawOffset() / 1000 / 3600;
    }
}
