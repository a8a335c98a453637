/*
 * Tests MainActivity under Robolectric against a local HTTP server that answers every request with
 * whatever `page` holds, and points the app at that server through the notice.url system property.
 * Each test calls launch, which holds the server's reply until the activity is set up and, if
 * asked, destroyed, then runs the work the fetch posts to the main looper. The tests check the
 * intents started by the chat button and by the notice dialog's buttons, and that no dialog shows
 * when the page's true values become false or the activity is gone.
 */
package com.mycompany.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Volatile because the server thread polls it while the test thread writes it; null makes the
	 * handler wait.
	 */
	static volatile String page;
	static String stub;

	// Serves the page that the notice fetch reads, on this machine.
	@BeforeClass
	public static void serveNotice() throws Exception {
		stub = new String(Files.readAllBytes(Paths.get("stubs/notice.html")), "UTF-8");
		// Port 0 lets the system pick a free port, read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			while (page == null) {
				Thread.yield();
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("notice.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/notice.html");
	}

	// Starts the app (and leaves it, if asked), then serves the given notice page and runs what
	// the fetch posts back.
	MainActivity launch(String notice, boolean leave) throws Exception {
		// Cleared before setup so the fetch started by the activity blocks until after the
		// optional destroy.
		page = null;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		if (leave) {
			controller.pause().stop().destroy();
		}
		page = notice;
		// Waits up to 500 × 10 ms = 5 s, stopping as soon as the fetch has posted something to the
		// main looper.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	Intent click(MainActivity activity, AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Each click must start a view intent, and getNextStartedActivity consumes one per call.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}

	@Test
	public void buttonOpensQqChatWithTheNumber() throws Exception {
		MainActivity activity = launch(stub, false);
		((EditText) activity.findViewById(R.id.qq)).setText("12345");
		activity.findViewById(R.id.btn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// With no app for the chat scheme, the tap must not crash.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.btn).performClick();
	}

	@Test
	public void openNoticeShowsDialogWhoseButtonsOpenGroupAndWebsite() throws Exception {
		MainActivity activity = launch(stub, false);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("公告", shadow.getTitle().toString());
		assertEquals("欢迎使用", shadow.getMessage().toString());
		assertFalse(shadow.isCancelable());
		assertTrue(click(activity, dialog, AlertDialog.BUTTON_NEGATIVE).getDataString()
				.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com"));
		assertEquals("http://shop.example", click(activity, dialog, AlertDialog.BUTTON_POSITIVE).getDataString());
		// With activity checks on, an intent no app resolves makes the start fail, so the next
		// click checks that the app survives it.
		shadowOf(activity.getApplication()).checkActivities(true);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void closedNoticeOrLeftActivityShowsNoDialog() throws Exception {
		// Turns every "true" in the page into "false".
		launch(stub.replace("true", "false"), false);
		assertNull(ShadowAlertDialog.getLatestDialog());
		// The page is served only after the activity is destroyed.
		launch(stub, true);
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
