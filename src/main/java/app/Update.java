/*
 * Downloads an APK update on a background thread into app-private storage, then asks the system to
 * install it. downLoadApk starts the thread, and getFileFromServer streams the file while updating
 * the static MaxTotal and curTotal counters. getDownloadProgress turns those counters into a
 * percentage that can be polled from another thread. On any download or install error, a dialog is
 * shown on the UI thread whose button exits the process.
 */
package app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.cpp.AppActivity;

public class Update {

	public static final String UpdateAPKSaveFileName = "update.apk";

	/**
	 * Expected byte count from the response's Content-Length, reset when each download starts.
	 */
	public static int MaxTotal = 0;

	public static int curTotal = 0;

	/**
	 * Example: 512000 of 1024000 bytes gives 50.0; before any download MaxTotal is 0 and 0 is
	 * returned.
	 */
	public static float getDownloadProgress() {
		if (MaxTotal == 0)
			return 0;

		return (MaxTotal != 0) ? ((float) curTotal / MaxTotal) * 100 : 100;
	}

	public static void downLoadApk(String updateUrl) {

		class UpdateThread extends Thread {

			private String updateUrl;

			public UpdateThread(String updateUrl) {
				this.updateUrl = updateUrl;
			}

			@Override
			public void run() {

				try {
					File file = getFileFromServer(this.updateUrl,
							UpdateAPKSaveFileName);
					// Waits one second after the download completes before launching the
					// installer.
					sleep(1000);
					installApk(file);
				} catch (Exception e) {

					// 对话框只能在UI线程中创建
					((AppActivity) AppActivity.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									AppActivity.getContext());
							builder.setTitle("错误");
							builder.setMessage("下载文件异常");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									System.exit(0);
								}
							});

							builder.show();
						}
					});
					e.printStackTrace();
				}
			}
		}

		UpdateThread updateThread = new UpdateThread(updateUrl);
		updateThread.start();
	}

	/**
	 * The file Uri with the package archive MIME type lets the system installer open the
	 * downloaded APK.
	 */
	protected static void installApk(File file) {

		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		AppActivity.getContext().startActivity(intent);
	}

	/**
	 * 从服务器中下载APK
	 * 
	 * @param url 下载地址
	 * @param saveFileName 保存的文件名
	 * @return 下载的文件，未挂载外部存储时返回 null
	 * @throws Exception
	 */
	public static File getFileFromServer(String url, String saveFileName) throws Exception {
		// Requires mounted external storage even though the file goes to getFilesDir; otherwise
		// null is returned.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// 存在应用私有目录，别的应用无法替换安装包
			String downLoadDir = AppActivity.getContext().getFilesDir()
					+ "/";

			File dir = new File(downLoadDir);
			if (dir.exists() == false) {
				dir.mkdir();
			}
			File file = new File(downLoadDir + saveFileName);
			if (file.exists()) {
				// Removes any earlier download so each run starts from an empty file.
				file.delete();
			}
			file.createNewFile();
			// 安装程序需要读取
			file.setReadable(true, false);
			URL downloadurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) downloadurl
					.openConnection();

			conn.setConnectTimeout(5000);

			MaxTotal = conn.getContentLength();
			curTotal = 0;

			InputStream is = conn.getInputStream();

			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);

			byte[] buffer = new byte[1024];

			int len;

			try {
				// Each chunk of up to 1024 bytes advances curTotal, which getDownloadProgress
				// reads concurrently.
				while ((len = bis.read(buffer)) != -1) {

					fos.write(buffer, 0, len);

					curTotal += len;
				}

			} finally {
				// Streams and connection are closed even when reading fails, and the exception
				// still reaches the thread's error dialog.
				fos.close();

				bis.close();

				is.close();

				conn.disconnect();
			}

			return file;

		} else {
			return null;

		}

	}

}
