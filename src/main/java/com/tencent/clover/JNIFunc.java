/*
 * Static helpers that report memory, CPU, network, device and app-version facts, list directory or
 * asset entries, copy and convert image files, delete directory trees, open URLs and restart the
 * process. init stores an activity and its AssetManager in static fields. Most methods read those
 * fields, and the ones that dereference mainActivity without a check throw if init never received
 * a non-null activity. A single Paint serves the text-measuring methods. getUUID persists its
 * value in SharedPreferences, while getDeviceId reads a stored id first but writes one only on the
 * path that reaches its end.
 */
package com.tencent.clover;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tencent.lib.GIFEncoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.UUID;
import java.util.regex.Pattern;

public class JNIFunc 
{

	/**
	 * Shared by getTextHeight and getTextWidth. Each sets the text size before measuring, because
	 * the size from the previous call stays on the Paint.
	 */
	private static Paint paint=null;
	private static Paint.FontMetricsInt fontM;
	static{
		paint=new Paint();
	}

	private static Activity mainActivity = null;
	private static AssetManager assetManager=null;
        /**
         * Prefix that list removes before querying the AssetManager, which takes paths relative to
         * the asset root.
         */
        private static String assetsStr="assets/";
	
	/**
	 * A null activity is ignored, which leaves any earlier activity and AssetManager in place.
	 */
	public static void init(Activity activity)
	{
		if(activity!=null)
		{
			mainActivity = activity;
			assetManager=mainActivity.getAssets();
			Log.i("JNIFunc", "init");
		}		
	}

	/**
	 * Deletes every non-digit character, so "MemTotal:  2048000 kB" becomes "2048000".
	 */
	private static String getNumber(String arg)
	{ 
	        String regEx="[^0-9]"; 
	        Pattern p = Pattern.compile(regEx);   
	        return p.matcher(arg).replaceAll("").trim();  }

	/**
	 * Takes the digits of the first /proc/meminfo line and multiplies them by 1024 to turn
	 * kilobytes into bytes, e.g. 2048000 gives 2097152000. An IOException leaves the result at 0.
	 */
	public static long getTotalMemory() {
		String memInfoPath = "/proc/meminfo";
		String firstLine;
		long initial_memory = 0;
		try {
			FileReader localFileReader = new FileReader(memInfoPath);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			firstLine = localBufferedReader.readLine();// 姑且理解为数据第 一行是内存数据

			String memory = getNumber(firstLine);

			initial_memory = Long.valueOf(memory) * 1024;

			localBufferedReader.close();
			Log.i("getTotalMemory", memory + " -> " + initial_memory);

		} catch (IOException e) {
		}

		return initial_memory;
	}

	public static long getAvailMemory() {// 获取android当前可用内存大小
		// Needs init to have run, since mainActivity is dereferenced here. The result is availMem
		// in bytes.
		ActivityManager am = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		return mi.availMem;
	}
	
	/**
	 * Finishes the activity unless it is already finishing, then kills the current process and
	 * exits the VM, so code after a call to this method does not run.
	 */
	public static void restartApp()
	{
		if(!mainActivity.isFinishing())
		{
			try {
				mainActivity.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static void createDirForFile(String path)
	{
	}
	
	public static void  deleteFileOnExist(String path)
	{
	}

	public static String getFileMD5(String path)
	{
		return "";
	}


	/**
	 * Returns 0 when there is no activity or no available active network, 1 for Wi-Fi and 2 for
	 * any other connection type.
	 */
	public static int getNetworkState() {
		if (mainActivity != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					return 1;
				default:
					return 2;
				}
			}
		}
		return 0;
	}

	public static String getDeviceName()
	{
		return "";
	}

	/**
	 * The height is bottom minus top of the integer font metrics at the given size, so the result
	 * depends only on textSize and covers the full line box.
	 */
	public static float getTextHeight(String text,float textSize)
	{
		paint.setTextSize(textSize);
		fontM=paint.getFontMetricsInt();
		return fontM.bottom - fontM.top;
	}

	/**
	 * Returns the advance width of the whole string at the given size, in pixels.
	 */
	public static float getTextWidth(String text,float textSize)
	{
		paint.setTextSize(textSize);
		return paint.measureText(text);
	}
	

        /**
         * Returns entry names joined by ';', or "" when there is no AssetManager, no entries or an
         * IOException. A path that exists on disk is listed directly, but an AssetManager is still
         * required. Otherwise everything up to and including the first "assets/" is dropped, so
         * "/x/assets/img" is listed as asset directory "img".
         */
        public static String list(String dir)
        {
            if(assetManager!=null)
            {
                 try 
                 {  
                      File f = new File(dir);
                      String[] fileStrings;
                      if(f.exists())
                      {
                    	  fileStrings = f.list();
                      }
                      else{
                    	  	  if(dir.contains(assetsStr)){
                            	  int index=dir.indexOf(assetsStr);
                            	  index+=assetsStr.length();
                            	  dir=dir.substring(index, dir.length());
                    	  	  }
	                          fileStrings = assetManager.list(dir);
                      }
                      if(fileStrings!=null && fileStrings.length>0){
                           String s="";
		                   for(int i=0;i<fileStrings.length;++i)
		                   {
		                   	      // The separator goes before every entry but the first, so
		                   	      // ["a","b"] gives "a;b".
		                   	      if(i!=0)
		                   	             s+=";";
		                   	      s+=fileStrings[i];
		                   }
		                   return s;
		              }
                      else{
                              Log.e("JNIFunc", "list fileStrings.length == 0! dir:" + dir);
                      }
                 } 
                 catch (IOException e) 
                 {  
                      e.printStackTrace();   
                 }  
            }
            else{
                Log.e("JNIFunc", "list assetManager null!");
            }
            return "";
        }
	
	/**
	 * Starts a browsable VIEW intent for the URL. startActivity throws ActivityNotFoundException
	 * if nothing can handle it.
	 */
	public static void openUrl(String url)
	{
		Intent i=new Intent();
		i.setAction("android.intent.action.VIEW");    
		i.addCategory("android.intent.category.BROWSABLE");
		Uri content_url = Uri.parse(url);   
		i.setData(content_url);  
		mainActivity.startActivity(i);
	}
	
	/**
	 * Returns the stored id if there is one. Otherwise it tries the Wi-Fi MAC, the telephony
	 * device id, the SIM serial and the stored UUID, in that order. Each result is "android" plus
	 * a tag plus the value, e.g. "androidwifi" followed by the MAC.
	 */
	public static String getDeviceId()
	{//1 android 2 wifimac地址 3 imei码 4 序列号 5 自定义UUID
		SharedPreferences mShare = mainActivity.getSharedPreferences("cola_device_id", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mShare.edit();
		String ret= mShare.getString("device_id", "");
		if(ret.length()!=0)
		{
			Log.v("JNIFunc", "getDeviceID:"+ret);
			return ret;
		}
		StringBuilder devIdShortBuilder = new StringBuilder();
		devIdShortBuilder.append("android");
		try {
			WifiManager wifi = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// A null result from any lookup throws on length() and lands in the catch, as does a
			// security exception from the telephony calls.
			String macAddress = info.getMacAddress();
			// From Android 6 every device reports the same placeholder MAC, which names none.
			if(macAddress.length()!=0 && !macAddress.equals("02:00:00:00:00:00"))
			{
				// A result found on this or the following early-return paths is returned without
				// being saved, so the next call runs the lookups again.
				devIdShortBuilder.append("wifi");
				devIdShortBuilder.append(macAddress);
				Log.v("getDeviceId : ", devIdShortBuilder.toString());
				return devIdShortBuilder.toString();
			}

			TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

			macAddress=tm.getDeviceId();
			if (macAddress.length()!=0)
			{
				devIdShortBuilder.append("imei");
				devIdShortBuilder.append(macAddress);
				Log.v("getDeviceId : ", devIdShortBuilder.toString());
				return devIdShortBuilder.toString();
			}

			macAddress=tm.getSimSerialNumber();
			if (macAddress.length()!=0)
			{
				devIdShortBuilder.append("sn");
				devIdShortBuilder.append(macAddress);
				Log.v("getDeviceId : ", devIdShortBuilder.toString());
				return devIdShortBuilder.toString();
			}

			String uuid = getUUID(mainActivity);
			if (uuid.length()!=0)
			{
				devIdShortBuilder.append("id");
				devIdShortBuilder.append(uuid);
				Log.v("getDeviceId : ", devIdShortBuilder.toString());
				return devIdShortBuilder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// No tag is appended before a lookup can throw, so this path yields "androiduuid"
			// followed by the stored UUID.
			devIdShortBuilder.append("uuid").append(getUUID(mainActivity));
		}
		// Reached after the catch or when the UUID is empty. The id is committed here so later
		// calls return it from preferences.
		ret =  devIdShortBuilder.toString();
		editor.putString("device_id", ret);
		editor.commit();

		Log.v("JNIFunc", "getDeviceID:"+ret);
		return ret;
	}

	public static void showTest(String id)
	{
		Log.v("aaa", "id : " + id);
	}
	
	/**
	 * Reads the UUID stored under "uuid". On first use it generates a random one and commits it,
	 * so later calls return the same value.
	 */
	public static String getUUID(Context context) 
	{  
	    SharedPreferences mShare = mainActivity.getSharedPreferences("cola_uuid", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mShare.edit(); 
	    String str = new String();
	    if (mShare != null) 
	    {   
	        str = mShare.getString("uuid", ""); 
	    }
	    if(str.length() == 0)
	    {
	        str = UUID.randomUUID().toString();   
                editor.putString("uuid", str);
                editor.commit(); 
	    }
	    Log.v("getUUID", str);
	    return str;  
	}  
	
	public static void registerPushWithAccount(String account)
	{
	}
	
	/**
	 * Sorts the subscriber id by its leading digits into one of three provider labels. A null id
	 * or an unmatched prefix keeps the unknown-provider label.
	 */
	public static String getOperator()
	{
	   TelephonyManager phoneMgr=(TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	   String imsi = phoneMgr.getSubscriberId();
	   String provider = "未知运营商";
	   if (imsi == null)
	      Log.v("IMSI", "Null");
	   else 
	   {  
		  Log.v("IMSI", imsi);
	      if(imsi.startsWith("46000") || imsi.startsWith("46002"))
	      provider = "移动";
	      else if(imsi.startsWith("46001"))
	      provider = "联通";
	      else if(imsi.startsWith("46003"))
	      provider = "电信";
	   }
	   return provider;
	}

	/**
	 * 获取app版本码
	 * @return versionCode
	 */
	public static int getVersion()
	{
		int ver=0;
		try 
		{
			PackageManager pm = mainActivity.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			ver = pinfo.versionCode;
			Log.v("A5GameLib", "VersionCode: " + ver);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any lookup failure yields 100 instead of an exception, so callers always get a
			// number.
			ver = 100;
		}		
		return ver;
	}
	
	/**
	 * 获取applicationVersion ie "1.0.0"
	 */
	public static String getApplicationVersion()
	{
		String ver = "";
		try 
		{
			PackageManager pm = mainActivity.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			ver = pinfo.versionName;
			Log.v("A5GameLib", "versionName: " + ver);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any lookup failure yields "100", so callers never get an exception from this method.
			ver = "100";
		}		
		return ver;
	}
	
	/**
	 * Makes the same decision as getNetworkState but returns labels for Wi-Fi, other networks and
	 * no network instead of 1, 2 and 0.
	 */
	public static String getNetworkStateName()
	{
		if (mainActivity != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					return "WIFI网络";
				default:
					return "WWAN网络";
				}
			}
		}
		return "无网络";
	}
	
	/**
	 * 获取设备的Android操作系统版本，如4.1
	 */
	public static String getDeviceSystemVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * 获取设备信息，如Sony E15i
	 */
	public static String getDeviceSystemInfo()
	{
		return android.os.Build.MODEL;
	}

	/**
	 * Builds "arch_fpu,freq,cores" from the CPU text, the first line of cpu0's current scaling
	 * frequency and the core count. For example, text containing "ARMv7" and "neon", a frequency
	 * of "1200000" and four cores gives "armv7_neon,1200000,4".
	 */
	public static String getCpuData()
	{
		String strInfo = getCpuString();
		String ret = "";
		if(strInfo.contains("ARMv5")){
			ret += "armv5";
		}
		else if(strInfo.contains("ARMv6")){
			ret += "armv6";
		}
		else if(strInfo.contains("ARMv7")){
			ret += "armv7";
		}else if(strInfo.contains("Intel")){
			ret += "x86";
		}
		else{
			ret += "unknown";
		}

		// The checks run in order, so text containing both neon and vfpv3 reports only _neon. _vfp
		// is reached only when neither of those appears.
		if(strInfo.contains("neon")){
			ret += "_neon";
		}
		else if(strInfo.contains("vfpv3")){
			ret += "_vfpv3";
		}
		else if(strInfo.contains(" vfp")){
			ret += "_vfp";
		}
		else {
			ret += "_none";
		}

		ret += ",";

		// A missing frequency file leaves its field empty, e.g. "armv7_neon,,4".
		try
		{
			FileReader fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
			BufferedReader br = new BufferedReader(fr);
			
			String text = "";
			try
			{
				text = br.readLine();
				br.close();
			}catch(IOException e)
			{
				e.printStackTrace();
			}
			ret += text.trim();
			
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}

		ret += ",";

		ret += getNumCores();
		
		return ret;
	}

	/**
	 * On an x86 ABI this returns "Intel", which getCpuData maps to x86. Otherwise it reads at most
	 * the first 1024 bytes of /proc/cpuinfo and cuts at the first zero byte, because buffer bytes
	 * beyond the read stay zero. An IOException yields "".
	 */
	public static String getCpuString()
	{
		String strInfo = "";

		if(Build.CPU_ABI.equalsIgnoreCase("x86")){
			strInfo = "Intel";
		}
		else {
			try {
				byte[] bs = new byte[1024];
				RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo",
						"r");
				reader.read(bs);
				reader.close();
				String ret = new String(bs);
				int index = ret.indexOf(0);
				if (index != -1) {
					strInfo = ret.substring(0, index);
				} else {
					strInfo = ret;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return strInfo;
	}

	/**
	 * Counts entries of /sys/devices/system/cpu whose whole name is "cpu" plus one digit, so only
	 * cpu0 through cpu9 match. Any exception keeps the default of 1.
	 */
	private static int getNumCores() {
		int ret = 1;
		try {
			File dir = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					// Check if filename is "cpu", followed by a single digit
					// number
					if (Pattern.matches("cpu[0-9]", pathname.getName())) {
						return true;
					}
					return false;
				}

			}
			;

			File[] files = dir.listFiles(new CpuFilter());

			ret = files.length;
		}catch(Exception ex){
			ex.printStackTrace(); 
		}
 
		return ret;
	}

	/**
	 * Reads the whole file into memory one byte at a time and hands the bytes to GIFEncoder. The
	 * Bitmap from decodeImage is written as a quality-90 JPEG beside the source with its extension
	 * swapped, e.g. "a/b.gif" becomes "a/b.jpg". Nothing happens when assetManager is null or the
	 * file is missing.
	 */
	public static void converGifToJpg(String gifFileName)
	{
	    if(assetManager!=null)
	    {
        	try
        	{
        	        File f = new File(gifFileName);
        	        if(!f.exists())
        	            return;
        	        FileInputStream in = new FileInputStream(f);
        		ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte[] b = null;
	            try{
	        		while(true){
	        			int ch = in.read();
	        			if(ch != -1){
	        				out.write(ch);
	        			}else{
	        				b = out.toByteArray();
	        				out.close();
	        				in.close();
	        				break;
	        			}
	        		}        		
	        	}catch(IOException ex){
	        		ex.printStackTrace();
	        	}

				GIFEncoder gifdecoder=new GIFEncoder(b);
				Bitmap bmp = gifdecoder.decodeImage();
				String jpgFileName = gifFileName.substring(0,  gifFileName.lastIndexOf(".")) + ".jpg";
				Log.v("[JNIFunc]", "JNIFunc" + jpgFileName);   
				FileOutputStream fout = new FileOutputStream(jpgFileName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);
				fout.flush();
				fout.close();
				
        	}
        	catch(IOException e)
        	{
        		e.printStackTrace();
        	}
	    }
	    else{
	        Log.e("JNIFunc", "assetManager null!");
	    }

	}

	/**
	 * Copies sourceName to picName under a directory on mounted external storage. The app's files
	 * directory is used only when that directory is missing and cannot be created. Returns the
	 * full destination path, or "" when storage is unmounted, no directory can be made or the copy
	 * throws.
	 */
	public static String CopyGameScreenPic(String sourceName, String picName) throws IOException
	{
	
		boolean sdExist = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		if (sdExist)
		{  
		    	File databaseFile;
		    	String pathString;
		    	File picDir;
	    	
		        try
		        {
		        	pathString = android.os.Environment.getExternalStorageDirectory() + "/mnt/sdcard/";
		          	databaseFile = new File(sourceName);
		          	
		          	//create directory
		          	picDir = new File(pathString);
		          	if(!picDir.exists())
		          	{
		          		boolean suc = picDir.mkdirs();
		          		if(!suc)
		          		{
		          			Log.v("JNIFunc", " mkdirs fail:" + pathString);
		          			pathString = "/data/data/" + mainActivity.getPackageName() + "/files/";
		          			File picDir1 = new File(pathString);
				          	if(!picDir1.exists())
				          	{
				          		boolean suc1 = picDir1.mkdirs();
					          	if(!suc1)
					          	{
					          		Log.v("JNIFunc", " mkdirs fail:" + pathString);
					          		return "";
					          	}
				          	}
		          		}
		          	}
		          	
		      		File picFile = new File(pathString + picName);
		      		
		      		// Deleting any old file first means the copy always starts from an empty file.
		      		if(picFile.exists())        //如果目标文件存在则删除
		      			picFile.delete();
		      		
		      		picFile.createNewFile();                           //创建目标文件
	
	            	fis = new FileInputStream(databaseFile);           //获取数据文件流
	            	FileChannel inChannel = fis.getChannel();
	            	fos = new FileOutputStream(picFile);               //获取输出文件流
	            	FileChannel outChannel = fos.getChannel();
	            	outChannel.transferFrom(inChannel, 0, inChannel.size());  // 将输入通道的数据传输到输出通道
	            	fis.close();
	            	fos.close();
	            	
	            	return pathString + picName;
		        			    
			}catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// A second close of an already closed file stream does nothing. On failure, these
				// calls release whichever stream was opened, and an exception from them propagates
				// through the throws clause.
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			}
		}	
		return "";
	}
	

	/**
	 * Deletes the path and everything under it. The boolean result from deleteDirectory is
	 * discarded.
	 */
	public static void  removeDir(String path)
	{
		File f = new File(path);
		deleteDirectory(f);
	}
	

	/**
	 * Deletes contents depth first so each directory is empty before it is deleted, then returns
	 * whether the path itself was deleted. A plain file has a null listing and is deleted
	 * directly.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) { 
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}
}
