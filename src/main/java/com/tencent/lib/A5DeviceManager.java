/*
 * Derives a device identifier once and caches it in private shared preferences, trying the SIM
 * serial, then the Wi-Fi MAC, then a random UUID, and hashing the chosen string into a name-based
 * UUID. init must be called with an Activity first, because both methods read that static
 * reference.
 */
package com.tencent.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class A5DeviceManager {
	private static Activity mActivity = null;
	public static void init(Activity activity) {  
    	mActivity = activity; 
    }  

	public static String getDeviceID() {
		if (mActivity == null) {
			return "";
		}

		Context context = mActivity;
		SharedPreferences mShare = mActivity.getSharedPreferences("a5_device_id", Context.MODE_PRIVATE);
		String strRet = mShare.getString("device_id", "");
		// Only an empty cached value triggers derivation, so later calls return the stored id
		// unchanged.
		if (strRet.length() == 0) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// SIM卡序列号
			if (strRet.length() == 0) {
				try {
					String sn = tm.getSimSerialNumber();
					if (sn != null && sn.length() != 0) {
						// Each source adds its own prefix, so equal raw strings from different
						// sources hash to different ids.
						strRet = "sn" + sn;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// mac地址
			if (strRet.length() == 0) {
				try {
					WifiManager wifi = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifi.getConnectionInfo();
					String wifiMac = info.getMacAddress();

					// From Android 6 every device reports the same placeholder MAC, which names none.
					if (null != wifiMac && !wifiMac.equals("02:00:00:00:00:00")) {
						if (wifiMac != null && wifiMac.length() != 0) {
							strRet = "wifi" + wifiMac;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (strRet.length() == 0) {
				// With this random fallback the id stays the same only while the stored preference
				// survives.
				String uuid = UUID.randomUUID().toString();
				if (uuid.length() != 0) {
					strRet = "uuid" + uuid;
				}
			}

			// 最终产生的deviceID
			try {
				// The name-based UUID is built from an MD5 of these bytes, so the same tagged
				// string always gives the same id.
				UUID u = UUID.nameUUIDFromBytes(strRet.getBytes("utf8"));
				strRet = u.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor editor = mShare.edit();
			editor.putString("device_id", strRet);
			editor.commit();
		}

		return strRet;
	}
	/**
	 * Returns the raw MAC with the wifi prefix, without the placeholder check or hashing done in
	 * getDeviceID; empty if the lookup throws.
	 */
	public static String getDeviceMacAddress() {
		Context context = mActivity;
		String macAddress = "";
	    try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String wifiMac = info.getMacAddress();
			if (wifiMac != null && wifiMac.length() != 0) {
				macAddress = "wifi" + wifiMac;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return macAddress;
	}
}
