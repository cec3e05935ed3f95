/*
 * Runs AppActivity like a launcher would and then makes each call given in -Dlua through
 * reflection. After each call it keeps running the main looper, answering any DefineAvator launch
 * with the -Dpicture file, until the extra threads are gone or 30 s pass. It then prints the
 * latest toast, dialog, clipboard text and vibration time, and resets toasts and dialogs for the
 * next call. answer() is also used by LuaCallsTest.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches AppActivity under Robolectric as Android would, then makes the calls of the
 * game's Lua scripts given in -Dlua ("Class.method arg,arg; ..."), printing each return value and
 * what Android then showed or started. It plays the device (external storage mounted, media
 * scanner) and the gallery or camera app, which answers DefineAvator with the file in -Dpicture.
 * Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// Uses the package's launch intent, so AppActivity starts with the same intent the home
		// screen would give it.
		Robolectric.buildActivity(AppActivity.class, app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName())).setup();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		for (String call : System.getProperty("lua", "").split(";")) {
			// Limit 2 keeps everything after the first spaces as the argument text;
			// "LuaOcUtil.CallTelephone 10086" gives the name and "10086".
			String[] words = call.trim().split("\\s+", 2);
			// Limit -1 keeps empty trailing fields, so "7," gives two arguments, "7" and "".
			String[] args = words.length > 1 ? words[1].split(",", -1) : new String[0];
			int dot = words[0].lastIndexOf('.');
			Method method = null;
			// Overloads are not told apart; the last public method with the name wins, whatever
			// its arity.
			for (Method m : Class.forName("app." + words[0].substring(0, dot)).getMethods()) {
				if (m.getName().equals(words[0].substring(dot + 1))) {
					method = m;
				}
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				// Arguments beyond those given are passed as "".
				String arg = i < args.length ? args[i].trim() : "";
				// Each argument is converted by the parameter type, so "7" becomes 7 for an int
				// and "true" becomes true for a boolean; other types get the trimmed text.
				values[i] = types[i] == int.class ? (Object) Integer.parseInt(arg)
						: types[i] == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg;
			}
			int threads = Thread.activeCount();
			// invoke with a null target works only for static methods.
			System.out.println("> " + call.trim() + " returned " + method.invoke(null, values));
			// Waits at least one round, then while the call's threads still run, at most 30 s.
			long end = System.currentTimeMillis() + 30000;
			do {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				Intent started;
				while ((started = shadowOf(app).getNextStartedActivity()) != null) {
					System.out.println("  started " + started.toUri(0));
					// Only DefineAvator launches are answered; other started intents are just
					// printed.
					if (new ComponentName(app, DefineAvator.class).equals(started.getComponent())) {
						answer(started, new File(System.getProperty("picture")));
					}
				}
			} while (Thread.activeCount() > threads && System.currentTimeMillis() < end);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("  toast " + ShadowToast.getTextOfLatestToast() + ", dialog "
					+ (dialog == null ? null : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage())
					+ ", clipboard " + clipboard.getText() + ", vibrated "
					+ shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() + " ms");
			// Toast and dialog state is cleared so the next report shows only what that call
			// produced; clipboard and vibrator are not reset.
			ShadowToast.reset();
			ShadowAlertDialog.reset();
		}
	}

	/**
	 * Launches DefineAvator as Android would for the intent that started it, and answers its
	 * gallery or camera request with the picture, as those apps do; a null picture cancels.
	 */
	static DefineAvator answer(Intent started, File picture) throws Exception {
		// Registered before DefineAvator starts, so calls to MediaStore.AUTHORITY reach
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		DefineAvator avator = Robolectric.buildActivity(DefineAvator.class, started).setup().get();
		ShadowActivity shadow = shadowOf(avator);
		// The intent DefineAvator passed to startActivityForResult in its onCreate.
		Intent request = shadow.getNextStartedActivityForResult().intent;
		Intent result = new Intent();
		// For a capture the picture is copied to the EXTRA_OUTPUT file and the result carries no
		// data, so DefineAvator falls back to its cameraFile.
		if (picture != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Files.copy(picture.toPath(), new File(output.getPath()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} else if (picture != null) {
			// For a gallery pick the file's URI is returned as the result data, which DefineAvator
			// reads first.
			result.setData(Uri.fromFile(picture));
		}
		// receiveResult runs DefineAvator's onActivityResult, which starts the upload or finishes
		// on cancel.
		shadow.receiveResult(request, picture != null ? Activity.RESULT_OK
				: Activity.RESULT_CANCELED, result);
		return avator;
	}

	/** The device's media scanner, which a camera request's output file goes through. */
	public static class MediaScanner extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		/**
		 * The only method that answers: it returns a Bundle whose EXTRA_STREAM is the file URI of
		 * the given path; the others return null, 0 or true.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
	}
}
