/*
 * Produces one device identifier per process and keeps it in the static struuid, which callers
 * read after constructing an instance. The constructor tries these sources in order: the device_id
 * preference, then baobaogameUUID.txt in external storage's BaobaoFile folder, then a preference
 * keyed by device_id plus the channel id, then a file named after the channel id. If none yields a
 * value, it generates a random UUID and saves it to that channel preference and file. The private
 * helpers read and write those files and test identifier strings.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * Cached identifier shared by all instances; once it is non-null, every later construction
	 * skips all lookups.
	 */
	protected static String struuid;
	/**
	 * Replaced on every construction and used for preferences and system services.
	 */
	protected static Context context;

	public DeviceUuidFactory(Context c) {
		context = c;
		// Double-checked locking, so concurrent first constructions compute the identifier only
		// once.
		if (struuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (struuid == null) {
					final SharedPreferences prefs = context
							.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					if (id != null) {
						// Use the ids previously computed and stored in the
						// prefs file
						struuid = id;
						Log.e("baobaogame", "ssss");

					} else {
						String downLoadDir = Environment
								.getExternalStorageDirectory()
								+ "/BaobaoFile/";
						File dir = new File(downLoadDir);
						if (dir.exists() == false) {
							dir.mkdir();
						}

						File sdfile = new File(downLoadDir + "baobaogameUUID"
								+ ".txt");
						if (sdfile.exists()) {
							struuid = ReadBaobaoGameUUID(sdfile);
							// An empty result, from an empty or unreadable file, falls through to
							// the channel lookups instead of being kept.
							if (!"".equals(struuid)) {
								// Copying the file's value into device_id lets the next process
								// stop at the first preference lookup.
								prefs.edit()
										.putString(PREFS_DEVICE_ID, struuid)
										.commit();
								Log.e("baobaogame", "file");
								return;
							}
						}
						
						// With channel id 100003 the key is device_id100003, so this entry never
						// collides with the plain device_id one.
						String strDeviceID = PREFS_DEVICE_ID+ConfigClass.ChannelID;
						final SharedPreferences ChannelIDprefs = context
								.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
						final String strUUID = ChannelIDprefs.getString(strDeviceID, null);

						if (strUUID != null) {
							// Use the ids previously computed and stored in the
							// prefs file
							struuid = strUUID;
							Log.e("baobaogame", "ssss");
						}else{
							
							
							try {
								String downLoadDir2 = Environment
								.getExternalStorageDirectory()
								+ "/BaobaoFile/";
								File dir2 = new File(downLoadDir2);
								if (dir2.exists() == false) {
									dir2.mkdir();
								}

								File sdfile2 = new File(downLoadDir2 + ConfigClass.ChannelID+ ".txt");
								if (sdfile2.exists()) {
									struuid = ReadBaobaoGameUUID(sdfile2);
									// The read value is stored even when empty; an empty value is
									// then replaced by the new UUID below.
									ChannelIDprefs.edit()
											.putString(strDeviceID, struuid)
											.commit();
									if (!"".equals(struuid)) {
										Log.e("baobaogame", "file");
										return;
									}
									// Deleting the empty file lets createNewFile start it afresh.
									sdfile2.delete();
								}
								
								sdfile2.createNewFile();
								// New identifiers go only to the channel-keyed preference and the
								// channel file, so a later process finds them through the channel
								// lookups.
								struuid = getRandomUUID();
								ChannelIDprefs.edit()
										.putString(strDeviceID, struuid)
										.commit();
								WriteBaobaoGameUUID(sdfile2,struuid);
							}catch (IOException e) {
								// If the file cannot be created, the new UUID is kept in
								// preferences alone.
								struuid = getRandomUUID();
								ChannelIDprefs.edit()
										.putString(strDeviceID, struuid)
										.commit();
							}
							
						}

					}
				}
			}
		}
	}

	/**
	 * Prefers the telephony device id. It falls back to ANDROID_ID when that id is null, empty,
	 * one repeated character or one of the listed values. It falls back to a random UUID when
	 * ANDROID_ID fails the same kind of test.
	 */
	private String getDeviceId() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String DeviceID = mTelephonyMgr.getDeviceId();
		Log.e("baobaogame", "111");
		boolean bsame = isSame(DeviceID);
		if (bsame || "".equals(DeviceID) || "865407010000009".equals(DeviceID)
				|| "812345678912345".equals(DeviceID) || null == DeviceID) {
			Log.e("baobaogame", "22");
			String ANDROID_ID;
			ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			boolean bsame2 = isSame(ANDROID_ID);
			if ("9774d56d682e549c".equals(ANDROID_ID)
					|| "865407010000009".equals(ANDROID_ID)
					|| "".equals(ANDROID_ID) || null == ANDROID_ID || bsame2) {
				Log.e("baobaogame", "33");
				UUID uuid = UUID.randomUUID();
				DeviceID = uuid.toString();
			} else {
				Log.e("baobaogame", "44");
				DeviceID = ANDROID_ID;
			}
		}else{
			
			Log.e("baobaogame", "55");
		}

		return DeviceID;
	}

	private String getRandomUUID() {

		UUID uuid = UUID.randomUUID();
		String DeviceID = uuid.toString();
		return DeviceID;
	}

	/**
	 * Compares every character with the first: null or empty gives true, "0000" gives true and
	 * "0010" gives false.
	 */
	private boolean isSame(String Did) {
		boolean bsame = true;
		if(Did == null||Did.length() <= 0){
			return bsame;
		}
		for (int i = 0; i < Did.length(); i++) {
			if (Did.charAt(0) != Did.charAt(i)) {
				bsame = false;
				break;
			}
		}
		return bsame;
	}

	/**
	 * Overwrites the file with the whole identifier; an IOException is only printed, leaving
	 * preferences as the sole copy.
	 */
	private void WriteBaobaoGameUUID(File sdcardFile, String uuid) {

		try {
			FileWriter fw = new FileWriter(sdcardFile);
			try {
				fw.write(uuid);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes up to 100 characters in a single read call, enough for a 36-character UUID; an empty
	 * file or an IOException yields an empty string.
	 */
	private String ReadBaobaoGameUUID(File sdcardFile) {
		// 读取手机SD卡的数据

		try {
			FileReader fr = new FileReader(sdcardFile);
			try {
				char[] c = new char[100];
				int count = fr.read(c); // 记录一下读取了多少个字符
				fr.close();
				// 空文件时 read 返回 -1
				if (count < 0) {
					return "";
				}
				return new String(c, 0, count);
			} catch (IOException e) {
				e.printStackTrace();
				fr.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

}
