/*
 * Robolectric tests for the static calls the game's Lua scripts make on LuaOcUtil and Update, and
 * for the avatar upload through DefineAvator. They check what Android then shows or starts. Each
 * test first launches AppActivity, so Cocos2dxActivity.getContext() has a context. Network calls
 * go to a local HttpServer built by serve(). Background work is awaited by polling while running
 * the main looper's queued tasks.
 */
package app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.ly.baobaogame.linhai.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LuaCallsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile byte[] received;

	@Before
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so the machine id is looked up afresh in each test instead of reusing a cached
		// value.
		DeviceUuidFactory.struuid = null;
		Robolectric.setupActivity(AppActivity.class);
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/** Keeps what it is sent, answers with the status and bytes given. */
	private String serve(int status, byte[] reply) throws Exception {
		// Port 0 lets the system choose a free port; the returned URL carries the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each request replaces the last body, so a test sees only the latest upload.
			received = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Polls up to 100 times, 100 ms apart, so about 10 s. On timeout it returns without failing
	 * and leaves the next assertion to fail. Idling the looper runs runOnUiThread and posted tasks
	 * from background threads.
	 */
	private void await(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent nextStarted() throws Exception {
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void clipboardChannelVersionAndName() {
		LuaOcUtil.copyToClipBoard("房间号 123");
		assertEquals("房间号 123", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("100003", LuaOcUtil.getChannelID());
		assertEquals("1511261400", LuaOcUtil.getBundleVersion());
		assertEquals("宝宝游戏", app.getString(R.string.app_name));
	}

	@Test
	public void machineIdIsKeptAndSavedIdComesFirst() throws Exception {
		// An empty saved file must not count as an id; the first call still has to produce a UUID.
		File saved = new File(Environment.getExternalStorageDirectory(), "BaobaoFile/baobaogameUUID.txt");
		saved.getParentFile().mkdirs();
		saved.createNewFile();
		String id = LuaOcUtil.GetMachidID();
		UUID.fromString(id);
		DeviceUuidFactory.struuid = null;
		// The same id must come back after the cached value is cleared, and again after the
		// device_id.xml preferences are wiped.
		assertEquals(id, LuaOcUtil.GetMachidID());
		app.getSharedPreferences("device_id.xml", 0).edit().clear().commit();
		DeviceUuidFactory.struuid = null;
		assertEquals(id, LuaOcUtil.GetMachidID());
		// Once the saved file holds text, that text is returned in place of the generated id.
		Files.write(saved.toPath(), "saved-id".getBytes());
		DeviceUuidFactory.struuid = null;
		assertEquals("saved-id", LuaOcUtil.GetMachidID());
	}

	@Test
	public void browserDialerAndVibrator() throws Exception {
		LuaOcUtil.OpenUrlByBrowser("https://game.invalid/pay");
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://game.invalid/pay", browser.getDataString());
		LuaOcUtil.CallTelephone(" 10086 ");
		// The spaces around the number are trimmed, and the dialer is opened, not called.
		assertEquals("tel:10086#Intent;action=android.intent.action.DIAL;end", nextStarted().toUri(0));
		LuaOcUtil.deviceQuiver();
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void blankNumberDialsNothing() {
		LuaOcUtil.CallTelephone("  ");
		assertNull(shadowOf(app).getNextStartedActivity());
		// A blank number starts no activity and only shows a toast.
		assertEquals("电话号码不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneCountsInUseOnlyOffWifi() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(LuaOcUtil.isWiFiActive());
		assertTrue(LuaOcUtil.phoneIsInUse());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(LuaOcUtil.isWiFiActive());
		assertFalse(LuaOcUtil.phoneIsInUse());
	}

	@Test
	public void updateIsSavedAndInstalledEachTime() throws Exception {
		byte[] apk = "new game apk".getBytes();
		String url = serve(200, apk);
		// Two rounds check that a second download overwrites update.apk and installs again, ending
		// with progress at 100 each time.
		for (int i = 0; i < 2; i++) {
			Update.downLoadApk(url);
			Intent install = nextStarted();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File file = new File(install.getData().getPath());
			assertEquals(new File(app.getFilesDir(), "update.apk"), file);
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertEquals(100, Update.getDownloadProgress(), 0);
		}
	}

	@Test
	public void failedDownloadShowsError() throws Exception {
		Update.downLoadApk(serve(404, "missing".getBytes()));
		// A 404 reply must end in an error dialog, not an install.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("错误 下载文件异常", dialog.getTitle() + " " + dialog.getMessage());
	}

	@Test
	public void customFaceUploadsAlbumAndCameraPicture() throws Exception {
		// The bytes hold a zero and a CR LF pair, to prove the picture is copied byte for byte and
		// not as text.
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 0, '\r', '\n', 7, (byte) 0xFF, (byte) 0xD9};
		File picture = new File(app.getCacheDir(), "face.jpg");
		Files.write(picture.toPath(), jpeg);
		String url = serve(200, "ok".getBytes());
		// false takes the gallery path and true the camera path.
		for (boolean camera : new boolean[] {false, true}) {
			received = null;
			LuaOcUtil.CustomFace(camera, 7, "session-key", url);
			DefineAvator avator = Start.answer(nextStarted(), picture);
			await(avator::isFinishing);
			// Clears the queue so the next round's nextStarted sees only the new launch.
			shadowOf(app).clearNextStartedActivities();
			// ISO_8859_1 maps each byte to one char, so the picture bytes can be matched inside
			// the body.
			String body = new String(received, ISO_8859_1);
			assertTrue(body.contains("name=\"userId\"\r\n\r\n7\r\n"));
			assertTrue(body.contains("name=\"SessionID\"\r\n\r\nsession-key\r\n"));
			assertTrue(body.contains("\r\n\r\n" + new String(jpeg, ISO_8859_1) + "\r\n--"));
		}
		// With the server stopped the connection fails, upload returns false and the failure toast
		// shows.
		server.stop(0);
		LuaOcUtil.CustomFace(false, 7, "session-key", url);
		DefineAvator failed = Start.answer(nextStarted(), picture);
		await(failed::isFinishing);
		assertEquals("头像上传失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledPickSendsNothing() throws Exception {
		LuaOcUtil.CustomFace(false, 7, "session-key", serve(200, "ok".getBytes()));
		// A null picture answers RESULT_CANCELED, so the activity finishes at once; the sleep
		// gives a stray upload time to arrive.
		assertTrue(Start.answer(nextStarted(), null).isFinishing());
		Thread.sleep(500);
		assertNull(received);
	}
}
