/*
 * Lets the user pick or shoot an avatar picture, then posts it as multipart/form-data to the URL
 * in the starting intent's "url" extra, along with its "userId" and "SessionID" extras. onCreate
 * starts either the camera or the gallery, chosen by the "type" extra. onActivityResult gets the
 * picture URI from the returned data or from cameraFile, which the two callbacks share. It then
 * uploads on a background thread and finishes on the UI thread, showing a toast only if the upload
 * failed.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefineAvator extends Activity {

	/**
	 * Set in onCreate before any request is started, so onActivityResult can fall back to it when
	 * the result carries no data URI.
	 */
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cameraFile = new File(Environment.getExternalStorageDirectory()
				+ "/BaobaoFile/", "avatar.jpg");
		Intent intent;
		if ("takeCamera".equals(getIntent().getStringExtra("type"))) {
			// The camera app writes straight to cameraFile, so its folder must exist first; mkdir
			// creates only BaobaoFile itself, not any missing parent.
			cameraFile.getParentFile().mkdir();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		// The request code 1 is never checked in onActivityResult, so any result ends up on the
		// same path.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture finishes at once, with no upload and no toast.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		// A gallery pick returns its URI in data; a capture with EXTRA_OUTPUT may return no data,
		// so the file the camera wrote is used instead.
		final Uri picture = data != null && data.getData() != null ? data
				.getData() : Uri.fromFile(cameraFile);
		// 上传不能在UI线程中进行
		new Thread() {
			@Override
			public void run() {
				// The activity stays open until the upload is over, and finish runs only after the
				// result is known.
				final boolean uploaded = upload(picture);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!uploaded) {
							Toast.makeText(DefineAvator.this, "头像上传失败",
									Toast.LENGTH_LONG).show();
						}
						finish();
					}
				});
			}
		}.start();
	}

	private boolean upload(Uri picture) {
		Intent intent = getIntent();
		// The timestamp makes each boundary unlikely to occur inside the picture bytes it wraps.
		String boundary = "----BaobaoAvatar" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					intent.getStringExtra("url")).openConnection();
			InputStream is = getContentResolver().openInputStream(picture);
			try {
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);
				OutputStream os = conn.getOutputStream();
				// Field order is userId, SessionID, then the file header; the file name rides
				// inside the quoted name, so part() yields name="file"; filename="avatar.jpg".
				os.write((part(boundary, "userId") + intent.getStringExtra("userId")
						+ "\r\n" + part(boundary, "SessionID")
						+ intent.getStringExtra("SessionID") + "\r\n"
						+ part(boundary, "file\"; filename=\"avatar.jpg")).getBytes("UTF-8"));
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				// The closing delimiter is the boundary with "--" appended; the picture is not
				// followed by a newline of its own.
				os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				os.close();
				// Only status 200 counts as success; any other code, even 201, gives the failure
				// toast.
				return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns one part header up to and including the blank line, so the part's value is written
	 * right after it.
	 */
	private static String part(String boundary, String name) {
		return "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
				+ name + "\"\r\n\r\n";
	}
}
