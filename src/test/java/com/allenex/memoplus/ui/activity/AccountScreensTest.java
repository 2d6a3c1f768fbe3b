/*
 * Walks the account screens as a user would: start-up, registering, logging in, finding and
 * changing the password, and logging out. They run against the stub backend that the superclass
 * starts once for the whole class. Accounts are made straight at the backend with call(), and
 * screens are built with Robolectric and followed from one started activity to the next with
 * follow(). Results are checked in the shared preferences, the local database, toasts, the
 * backend's outbox and further direct backend calls. Because one backend serves every test in the
 * class, each account gets a new address.
 */
package com.allenex.memoplus.ui.activity;

import static com.allenex.memoplus.ui.ScreenTestSupport.call;
import static com.allenex.memoplus.ui.ScreenTestSupport.click;
import static com.allenex.memoplus.ui.ScreenTestSupport.follow;
import static com.allenex.memoplus.ui.ScreenTestSupport.prefs;
import static com.allenex.memoplus.ui.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.ui.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import backend.BackendServer;

/** Start, register, log in, find and change the password, log out: as the screens join them. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ScreenTestSupport {
	/**
	 * Counts the accounts newAccount has made. It is static because the backend keeps every
	 * registration for the whole class, and addresses must not repeat.
	 */
	private static int accounts;

	/** A new address registered at the backend from another client. */
	private static String newAccount(String pwd) throws Exception {
		String email = "user" + (++accounts) + "@example.com";
		// The tests take "no":0 in a reply as success.
		assertTrue(call("/memo_v3/register?email=" + email + "&pw=" + pwd).contains("\"no\":0"));
		return email;
	}

	/**
	 * Sets the field's text directly instead of typing key by key.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The log-in form's own button (the start screen's tab above it has the same id). */
	private static View formLoginBtn(StartActivity start) {
		return ((ViewGroup) start.findViewById(R.id.containerArea)).getChildAt(0).findViewById(R.id.loginBtn);
	}

	/** Logs in on the start screen and returns the home screen it opens. */
	static MainActivity logIn(String email, String pwd) {
		// Builds a fresh start screen on each call, so one test can log in more than once, as the
		// password-change test does.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		type(start, R.id.userNameEdt, email);
		type(start, R.id.pwdEdt, pwd);
		click(formLoginBtn(start));
		// follow fails unless MainActivity is the next activity started, so a refused log-in fails
		// here.
		return follow(start, MainActivity.class);
	}

	@Test
	public void startLogsTheStoredAccountInAndOpensHome() throws Exception {
		String email = newAccount("secret1");
		// The stored user_name and pwd are the account the loading screen must log in with;
		// GUIDE_SHOW is stored as true along with them.
		prefs().edit().putString("user_name", email).putString("pwd", "secret1").putBoolean("GUIDE_SHOW", true)
				.commit();
		// The package's launcher intent, as a tap on the app icon sends it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.allenex.memoplus");
		Activity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();

		follow(loading, MainActivity.class);
		assertFalse(prefs().getString("token", "").isEmpty());
		// limit_id defaults to "0" here, so any other value shows that one was stored.
		assertFalse(prefs().getString("limit_id", "0").equals("0"));
		assertTrue(loading.isFinishing());
	}

	@Test
	public void registerCreatesTheAccountAndLogsIn() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(start.findViewById(R.id.regBtn));
		type(start, R.id.userNameEdt, "newcomer@example.com");
		type(start, R.id.pwdEdt, "secret2");
		click(start.findViewById(R.id.confirmBtn));

		follow(start, MainActivity.class);
		assertEquals("newcomer@example.com", prefs().getString("user_name", null));
		assertEquals("secret2", prefs().getString("pwd", null));
		// the account exists with that password and is bound to this device
		assertTrue(call("/memo_v3/login?email=newcomer@example.com&pw=secret2&imei=other").contains("\"no\":104"));
	}

	@Test
	public void registerWithATakenEmailShowsItsMessage() throws Exception {
		String email = newAccount("secret3");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(start.findViewById(R.id.regBtn));
		type(start, R.id.userNameEdt, email);
		type(start, R.id.pwdEdt, "other4");
		click(start.findViewById(R.id.confirmBtn));

		// waitUntil polls, because the register reply is handled off the main thread and only then
		// shows this toast.
		waitUntil("the register reply", () -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast()));
		// A refused registration opens no screen and stores no account.
		assertNull(shadowOf(start).getNextStartedActivity());
		assertNull(prefs().getString("user_name", null));
	}

	@Test
	public void logInStoresTheAccountAndItsSlots() throws Exception {
		String email = newAccount("secret5");
		logIn(email, "secret5");

		assertEquals(email, prefs().getString("user_name", null));
		assertEquals("secret5", prefs().getString("pwd", null));
		// Item 1 of the local table holds the backend's START_CAP as its number, and SLOT_LIMIT
		// minus START_CAP as available.
		assertEquals(BackendServer.START_CAP, prefs().getInt("task_cap", 0));
		MemoPlusDBHelper db = new MemoPlusDBHelper(RuntimeEnvironment.getApplication());
		assertEquals(BackendServer.START_CAP, db.queryItem(1).number);
		assertEquals(BackendServer.SLOT_LIMIT - BackendServer.START_CAP, db.queryItem(1).available);
	}

	@Test
	public void logInWithAWrongPasswordShowsItsMessage() throws Exception {
		String email = newAccount("secret6");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		type(start, R.id.userNameEdt, email);
		type(start, R.id.pwdEdt, "wrong6");
		click(formLoginBtn(start));

		waitUntil("the login reply", () -> "密码错误，请重试!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(start).getNextStartedActivity());
		assertNull(prefs().getString("user_name", null));
	}

	@Test
	public void logInToAnAccountBoundElsewhereResetsAndRebinds() throws Exception {
		String email = newAccount("secret7");
		// Logging in first from the device id "other" binds the account elsewhere.
		assertTrue(call("/memo_v3/login?email=" + email + "&pw=secret7&imei=other").contains("\"no\":0"));
		// Leaves an unread notification, which must be cleared when the account is reset during
		// the log-in.
		AppUtils.silentNotification(RuntimeEnvironment.getApplication(), "old", "left from before", 1);

		logIn(email, "secret7");

		assertEquals(0, new MemoPlusDBHelper(RuntimeEnvironment.getApplication()).queryUnreadNotificationCount());
		assertEquals(email, prefs().getString("user_name", null));
		// now bound to this device, so the other one is the one refused
		assertTrue(call("/memo_v3/login?email=" + email + "&pw=secret7&imei=other").contains("\"no\":104"));
	}

	@Test
	public void findPasswordMailsIt() throws Exception {
		String email = newAccount("secret8");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Calls performClick without click() and then lets 200 ms of looper time pass, so work the
		// click posts with a delay runs before follow waits.
		start.findViewById(R.id.findPwdBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		FindPwdActivity find = follow(start, FindPwdActivity.class);
		type(find, R.id.userNameEdt, email);
		click(find.findViewById(R.id.confirmBtn));

		waitUntil("the mail", () -> {
			// Looks in the backend's outbox for a forget_pw mail sent to this address.
			for (Map<String, Object> mail : backend.outbox()) {
				if ("forget_pw".equals(mail.get("kind")) && email.equals(mail.get("to"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void changePasswordChecksTheOldOneThenGoesBackToLogIn() throws Exception {
		String email = newAccount("secret9");
		MainActivity main = logIn(email, "secret9");
		click(main.findViewById(R.id.main_setting));
		SettingActivity setting = follow(main, SettingActivity.class);
		click(setting.findViewById(R.id.modPwdBtn));
		ModPwdActivity modPwd = follow(setting, ModPwdActivity.class);
		type(modPwd, R.id.oldPwdEdt, "secret9");
		type(modPwd, R.id.newPwdEdt, "newpass9");
		type(modPwd, R.id.confirmPwdEdt, "newpass9");
		click(modPwd.findViewById(R.id.confirmBtn));

		// The change ends on the start screen and finishes ModPwdActivity.
		follow(modPwd, StartActivity.class);
		assertTrue(modPwd.isFinishing());
		assertNull(prefs().getString("user_name", null));
		// The backend now answers the old password with code 102.
		assertTrue(call("/memo_v3/login?email=" + email + "&pw=secret9").contains("\"no\":102"));
		// The final check: follow inside logIn passes only if the new password reaches the home
		// screen.
		logIn(email, "newpass9");
	}

	@Test
	public void logOutFromSettingsGoesBackToLogIn() throws Exception {
		String email = newAccount("secret10");
		MainActivity main = logIn(email, "secret10");
		click(main.findViewById(R.id.main_setting));
		SettingActivity setting = follow(main, SettingActivity.class);
		click(setting.findViewById(R.id.logoutBtn));
		// Log-out asks for confirmation in a dialog, and the dialog's confirmBtn carries it out.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));

		follow(setting, StartActivity.class);
		assertNull(prefs().getString("user_name", null));
		assertNull(prefs().getString("pwd", null));
		assertTrue(setting.isFinishing());
		// Both the settings screen and the home screen behind it are finishing once the start
		// screen opens.
		assertTrue(main.isFinishing());
	}
}
