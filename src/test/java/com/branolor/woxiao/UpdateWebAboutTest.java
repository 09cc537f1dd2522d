/*
 * Covers the update check, WebAppActivity and AboutActivity after login. release() and publish()
 * replace the version file the check reads by posting to StubServer's admin/release endpoint. Each
 * test that changes that file restores version 1 in a finally block, so later checks see the first
 * release again. The check runs on OkHttp, so answered() waits until the shared client's
 * dispatcher has no running or queued calls and then idles the main looper. systemNotices() counts
 * stored notices whose sender name is 系统通知, which the check adds once for the current version.
 */
package com.branolor.woxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.ui.AboutActivity;
import com.branolor.woxiao.ui.MainActivity;
import com.branolor.woxiao.ui.WebAppActivity;
import com.branolor.woxiao.util.UpdateManager;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Update check, web pages and about. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateWebAboutTest {
    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void updateCheck_sameVersionAddsTheSystemNoticeOnce_newerOneShowsTheDownloadDialog() throws Exception {
        Launcher.logIn("13800000001", "123456");
        Launcher.await(() -> MyApp.getInstance().getMySharedPreference().getLastAppVersion() == 1);
        // The first login already stored one system notice for version 1.
        assertEquals(1, systemNotices());
        openMain();
        assertEquals(1, systemNotices()); // once per version

        release("2", "2.0", "修复问题", "/app/woxiao2.apk");
        try {
            openMain();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The dialog message is versionName and versionMemo joined by CRLF.
            assertEquals("最新版本：2.0\r\n修复问题", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // The apk path's leading slash is not doubled: the download URL is baseUrl followed by
            // app/woxiao2.apk.
            assertEquals(server.baseUrl() + "app/woxiao2.apk", download.getDataString());
            // Finding a newer version adds no further system notice.
            assertEquals(1, systemNotices());
        } finally {
            release("1", "1.0", "首个版本", "/app/woxiao.apk");
        }
    }

    @Test
    public void updateCheck_versionFileWithoutCodeOrName_andBackOnTheDialog_tellTheCallerOnce() throws Exception {
        // logIn returns the main screen, which serves as the UpdateManager's context.
        UpdateManager update = new UpdateManager(Launcher.logIn("13800000001", "123456"));
        int[] told = {0};
        // The handler counts how many times the caller is told the check ended without an update.
        update.setUpEventHandler(x -> told[0]++);
        answered(); // the main screen's own check
        try {
            // An empty versionCode tells the caller once.
            publish("{\"versionCode\":\"\",\"versionName\":\"2.0\"}");
            update.checkUpdateInfo();
            answered();
            assertEquals(1, told[0]);
            // A file without versionName tells the caller again.
            publish("{\"versionCode\":\"2\"}");
            update.checkUpdateInfo();
            answered();
            assertEquals(2, told[0]);
        } finally {
            release("1", "1.0", "首个版本", "/app/woxiao.apk");
        }
        update.showNoticeDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both halves of the back key press are dispatched, as a real press would send; cancelling
        // the dialog tells the caller a third time.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(3, told[0]);
    }

    @Test
    public void cardPackPage_loadsWithItsTitle_andReturnsOk_linksZoom_aboutShowsNameAndVersion() throws Exception {
        MainActivity main = Launcher.logIn("13800000003", "888888");
        main.findViewById(R.id.id_tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Empties the queue so the next started activity is the one the card pack button starts.
        drainStarted();
        main.findViewById(R.id.id_btn_cardpack).performClick();
        Activity web = Robolectric.buildActivity(WebAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("学优", ((TextView) web.findViewById(R.id.id_web_app_include).findViewById(R.id.id_action_bar_title)).getText().toString());
        WebView page = web.findViewById(R.id.id_web_app_webview);
        assertEquals(server.baseUrl() + "jxt/myop", shadowOf(page).getLastLoadedUrl());
        // Without ISZOME the page does not zoom.
        assertFalse(page.getSettings().supportZoom());
        web.findViewById(R.id.id_action_bar_left_imgbutton).performClick();
        assertTrue(web.isFinishing());
        // Back returns RESULT_OK, the result the splash in NotificationPushTest passes back on.
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // a link in a chat, notice or homework opens the same page with zoom
        Intent link = new Intent(app, WebAppActivity.class).putExtra("OPEN_URL", server.baseUrl() + "jxt/myop")
                .putExtra("TITLE", "学优").putExtra("ISZOME", true);
        WebView zoomed = Robolectric.buildActivity(WebAppActivity.class, link).setup().get().findViewById(R.id.id_web_app_webview);
        assertTrue(zoomed.getSettings().supportZoom());
        assertTrue(zoomed.getSettings().getBuiltInZoomControls());

        main.findViewById(R.id.id_btn_about).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The version line is app_name, a space, then the versionName 1.0.
        assertEquals(app.getString(R.string.app_name) + " 1.0", ((TextView) about.findViewById(R.id.id_about_tv_version)).getText().toString());
    }

    /**
     * Reads only the first page (offset 0) of the user's notices, which WoXiaoDbHelperTest shows
     * holds at most 10 rows.
     */
    private int systemNotices() {
        int userID = MyApp.getInstance().getMySharedPreference().getUserID();
        return (int) WoXiaoDbHelper.getInstance(app).getNoticesList(userID, 0).stream()
                .filter(n -> "系统通知".equals(n.getSend_UserName())).count();
    }

    /** The main screen opens (again), and its update check has its answer. */
    private void openMain() throws Exception {
        // The WELCOME_ACTIVITY action makes each build run an update check, which answered() then
        // waits for.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction("WELCOME_ACTIVITY")).setup();
        answered();
        drainStarted();
    }

    /** The update checks under way have their answers. */
    private void answered() throws Exception {
        // mOkHttpClient is a private static field, so it is read by reflection with a null
        // receiver.
        Field f = OkHttpClientManager.class.getDeclaredField("mOkHttpClient");
        f.setAccessible(true);
        Dispatcher http = ((OkHttpClient) f.get(null)).getDispatcher();
        // Zero running plus zero queued means every call has ended; the looper is then idled for
        // any work they posted.
        Launcher.await(() -> http.getRunningCallCount() + http.getQueuedCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drainStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** The school publishes a version file (the stand-in's admin call). */
    private void release(String code, String name, String memo, String apk) throws Exception {
        // Values are inserted without escaping, so none may contain a double quote or a backslash.
        publish(String.format("{\"versionCode\":\"%s\",\"versionName\":\"%s\",\"versionMemo\":\"%s\",\"apk\":\"%s\"}",
                code, name, memo, apk));
    }

    private void publish(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "admin/release").openConnection();
        // With output enabled, writing the body makes HttpURLConnection send a POST;
        // getResponseCode below completes the exchange.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
