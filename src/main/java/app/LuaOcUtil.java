/*
 * Static helpers that act on the device through AppActivity's context: clipboard, channel and
 * version lookup, device identifier, opening a link, vibration, launching DefineAvator, dialing,
 * and Wi-Fi and call state checks. Each method fetches the context on every call, so AppActivity
 * must already hold one.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.cpp.AppActivity;

public class LuaOcUtil {
	/**
	 * The copy is posted to the UI thread of the activity, so the caller may be on any thread and
	 * the clipboard changes later; the context must be an AppActivity for the cast.
	 */
	public static void copyToClipBoard(final String text) {
		((AppActivity)AppActivity.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e("baobaogame", text);
				ClipboardManager cm = (ClipboardManager) AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(text);
			}
		});
	}
	
	public static String getChannelID(){
		return ConfigClass.ChannelID;
	}
	
	
	/**
	 * Returns versionCode as a decimal string; a fixed fallback string is returned if the package
	 * lookup fails.
	 */
	public static String getBundleVersion(){
		String localVersion="";
		PackageManager manager = AppActivity.getContext().getPackageManager();

		try {
			PackageInfo info = manager.getPackageInfo(AppActivity.getContext().getPackageName(), 0);
			localVersion=info.versionCode+"";
		} catch (PackageManager.NameNotFoundException e) {
			localVersion="1511261400";
			e.printStackTrace();
		}
		return localVersion;
	}
	
	/**
	 * The instance is discarded; construction only fills the static struuid that is read next, so
	 * repeated calls return the same cached value.
	 */
	public static String GetMachidID(){
		String GameID = "";
		new DeviceUuidFactory(AppActivity.getContext());
		GameID = DeviceUuidFactory.struuid;
		Log.e("baobaogame", GameID);
		return GameID;
	}
	
	public static void OpenUrlByBrowser(String url){
		Intent content_intent = new Intent();
		// ACTION_VIEW lets the system choose an app able to open the URL.
		content_intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        content_intent.setData(content_url);
        AppActivity.getContext().startActivity(content_intent);
	}
	
	public static void deviceQuiver(){
		Vibrator vibrator = (Vibrator)AppActivity.getContext().getSystemService(AppActivity.VIBRATOR_SERVICE);   
		if (vibrator != null) {
			// Vibrates once for 300 milliseconds.
			vibrator.vibrate(300);    
		}
	}
	
	/**
	 * bCamera selects the type extra, takeCamera or takeAlbum; userid is passed as a string, e.g.
	 * 42 becomes "42", and the activity is started from a new thread.
	 */
	public static void CustomFace(final boolean  bCamera, final int userid, final String sessionID, final String uploadUrl){
		
		Log.e("baobaogame", "CustomFace userid:"+userid);
		new Thread(){
			@Override
			public void run() {
				String strType = "takeAlbum";
				if(bCamera){
					strType = "takeCamera";
				}
		 		Intent intent = new Intent(AppActivity.getContext(), DefineAvator.class);
		 		intent.putExtra("type", strType);
		 		intent.putExtra("url", uploadUrl);
		 		intent.putExtra("userId", ""+userid);
		 		intent.putExtra("SessionID", sessionID);
		 		
		 		AppActivity.getContext().startActivity(intent);
			}
		}.start();
		
	}
	
	
	public static void CallTelephone(String strPhoneNumber){
		 Log.e("baobaogame", "CallTelephone");
		 // Whitespace-only numbers count as empty; ACTION_DIAL opens the dialer with the number
		 // filled in rather than placing the call.
		 if (strPhoneNumber!=null && strPhoneNumber.trim().length()>0) 
		 { 
			 Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + strPhoneNumber.trim())); 

			 AppActivity.getContext().startActivity(intent); 
		 }else{
		 Toast.makeText(AppActivity.getContext(), "电话号码不能为空", Toast.LENGTH_LONG).show();
		 }
	}
	
	//-------------------------------------------------
    //当前wifi连接状态
    //return:true-已连接, false-断开不可用, 默认断开
    //------------------------------------------------------
    public static boolean isWiFiActive() 
    {  
        ConnectivityManager connectivity = (ConnectivityManager) AppActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
        return connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED; 
    }
    
	/**
	 * Returns false whenever Wi-Fi is connected, without checking the call state; otherwise true
	 * only while a call is off-hook or ringing.
	 */
	public static boolean phoneIsInUse()
	{
		boolean phoneInUse = false;
  
		if (!isWiFiActive())
		{
			TelephonyManager telephonyManager = (TelephonyManager) AppActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState() ||
					TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState()) {
				phoneInUse = true;
			}
	    }
	    return phoneInUse;
	}
   
}
