/*
 * Reads identifying values of the device: a display name, a UUID built from telephony and settings
 * values, the IMEI, the Wi-Fi IPv4 address and the wlan0 hardware address. One shared instance is
 * handed out by getInstance, which also stores the given Context in a static field. The instance
 * methods that query system services use that Context, so getInstance must be called before them.
 * getMacAddress is static and needs no Context.
 */
package com.brivovex.sdk.union.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceInfoProvider {
	
	private static Context context;
	private static DeviceInfoProvider instance = new DeviceInfoProvider();
	
	public static DeviceInfoProvider getInstance(Context context) {
		// The field is static, so each call replaces the Context for every holder of the shared
		// instance.
		DeviceInfoProvider.context = context;
		return instance;
	}
	
	private DeviceInfoProvider() {
	}
	
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Case-sensitive check that keeps the name from being doubled; manufacturer "Google" and
		// model "Pixel 7" give "Google Pixel 7", while a model already starting with "Google" is
		// used alone.
		if(model.startsWith(manufacturer)) {
			return capitalizeFirst(model);
		} else {
			return capitalizeFirst(manufacturer) + " " + model;
		}
	}
	
	public String capitalizeFirst(String model){
		String deviceName = "";
		if (model == null || model.length() == 0) {
			return deviceName;
		}
		char first = model.charAt(0);
		// Only the first character changes, so "samsung" becomes "Samsung" and the rest is kept as
		// is.
		return Character.isUpperCase(first) ? model : Character.toUpperCase(first) + model.substring(1);
	}
	
	public String getDeviceUuid() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		// Concatenating with "" turns a null result into the text "null", so the hashCode calls
		// below still work.
		String tmDevice = "" + tm.getDeviceId(); 
		String tmSerial = "" + tm.getSimSerialNumber(); 
		String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
						 android.provider.Settings.Secure.ANDROID_ID); 
		// The ANDROID_ID hash fills the high 64 bits. In the low 64 bits the device-id hash sits
		// in the upper 32 and the SIM serial hash in the lower 32; the mask stops a negative int's
		// sign bits from overwriting the upper half. The same three inputs always give the same
		// UUID text.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xFFFFFFFFL)); 
		String uniqueDeviceId = deviceUuid.toString(); 
		return uniqueDeviceId;
	}

	public String getImei() {
		// 获取手机的IMEI码,若为空则返回 "unknown"
		String imeiString = "unknown";
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mImei = telephonyManager.getDeviceId();
		// A null or empty device id is reported as "unknown".
		if (mImei == null || mImei.isEmpty()) {
			imeiString = "unknown";
		} else {
			imeiString = mImei;
		}
		return imeiString;
	}

	public String getIpAddress() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return intToIp(ipAddress);
	}

	public static String getMacAddress() {
		String macAddress = "02:00:00:00:00:00";
		try {
			// Scans for an interface named wlan0 in any case. If none matches or the lookup
			// throws, the default text is returned unchanged.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : interfaces) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						// An interface with no hardware address gives an empty string, which
						// differs from the no-match result.
						return "";
					}
					StringBuilder macText = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two uppercase hex digits and a colon, and the trailing
						// colon is removed afterwards, so six bytes give 17 characters.
						macText.append(String.format("%02X:",b));
					}
					if (macText.length() > 0) {
						macText.deleteCharAt(macText.length() - 1);
					}
					macAddress = macText.toString();
					break;
				}
			}
		} catch (Exception ex) {
		}
		return macAddress;
	}

	/**
	 * WifiInfo gives the address little-endian: its low byte is the first octet.
	 */
	public String intToIp(int ipAddress)
	{
		return ( ipAddress & 0xFF)+ "." +
				((ipAddress >> 8 ) & 0xFF) + "." +
				((ipAddress >> 16 ) & 0xFF) + "." +
				( ipAddress >> 24 & 0xFF) ;
	}
}
