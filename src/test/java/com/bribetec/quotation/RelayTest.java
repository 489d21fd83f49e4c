package com.bribetec.quotation;

import static android.os.Looper.getMainLooper;
import static com.bribetec.quotation.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bribetec.quotation.ui.IndicatorView;
import com.bribetec.quotation.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.DesktopStandIn;
import stubs.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private RelayServer relay;
    private DesktopStandIn desk;
    private String url;
    private File wordDir, imageDir, pcDir;

    @Before
    public void setUp() throws Exception {
        // Port 0 gets a free port; the probe socket is closed when the try block ends, before the
        // relay starts on that port.
        try (ServerSocket s = new ServerSocket(0)) {
            url = "ws://localhost:" + s.getLocalPort();
            relay = new RelayServer(s.getLocalPort());
        }
        relay.startAndWait();
        wordDir = tmp.newFolder("word");
        imageDir = tmp.newFolder("image");
        pcDir = tmp.newFolder("pc");
        Context ctx = RuntimeEnvironment.getApplication();
        // The folders are saved before any activity starts, so pushed and downloaded files go into
        // these temporary folders.
        StorageUtils.saveWordDir(ctx, wordDir.getPath());
        StorageUtils.saveImageDir(ctx, imageDir.getPath());
    }

    @After
    public void tearDown() throws Exception {
        if (desk != null) desk.closeBlocking();
        relay.stop();
    }

    /** WebSocket 线程把回调投递到主线程：反复运行主线程，直到条件成立（最多 5 秒） */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Polls every 20 ms for up to 5000 ms. The looper is idled before each check, so a
        // callback posted just before the deadline is still seen, and a timeout throws
        // AssertionError.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
        }
    }

    /**
     * The login button's text doubles as connection state: "已连接" once connected, "登录" otherwise.
     */
    private static String loginText(MainActivity a) {
        return ((Button) a.findViewById(R.id.btn_login)).getText().toString();
    }

    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** 点登录，在对话框里填账号和地址，按 登录 */
    private static void login(MainActivity a, String account, String address) {
        click(a, R.id.btn_login);
        // The dialog's first child takes the account and its second the address; dialog() is
        // fetched again for each field.
        type((EditText) child(shadowOf(dialog()).getView(), 0), account);
        type((EditText) child(shadowOf(dialog()).getView(), 1), address);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Saving an account and relay URL first makes the activity connect on start with no dialog,
     * and the helper waits until it reports "已连接".
     */
    private MainActivity startSaved() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        StorageUtils.saveRelayAccount(ctx, "u1");
        StorageUtils.saveRelayUrl(ctx, url);
        MainActivity a = start();
        waitFor(() -> "已连接".equals(loginText(a)));
        return a;
    }

    private void desktop(File push) throws Exception {
        desk = new DesktopStandIn(url, "u1", pcDir, push);
        assertTrue(desk.connectBlocking());
    }

    @Test
    public void job17_loginThroughDialogThenLostRelayShowsLogin() throws Exception {
        MainActivity a = start();
        login(a, "u1", url);
        waitFor(() -> "已连接".equals(loginText(a)));
        // Stopping the relay drops the connection, and the button must fall back to "登录".
        relay.stop();
        waitFor(() -> "登录".equals(loginText(a)));
    }

    @Test
    public void job18_savedAccountConnectsAtStartAndDesktopComesAndGoes() throws Exception {
        MainActivity a = startSaved();
        IndicatorView ind = a.findViewById(R.id.indicator);
        desktop(null);
        waitFor(ind::isOnline);
        assertTrue(toasted("电脑已在线"));
        // Closing the desktop must turn the indicator off and toast "电脑已离线".
        desk.closeBlocking();
        waitFor(() -> !ind.isOnline());
        assertTrue(toasted("电脑已离线"));
    }

    @Test
    public void job19_pushedAndDownloadedFilesLandInFoldersAndRecentFiles() throws Exception {
        File docx = new File(pcDir, "quote.docx"), png = new File(pcDir, "photo.png");
        Files.writeString(docx.toPath(), "word");
        Files.writeString(png.toPath(), "image");
        // The desktop connects before the app, and the push still reaches the phone once the app
        // logs in.
        desktop(docx);
        MainActivity a = startSaved();
        File pushed = new File(wordDir, "quote.docx");
        waitFor(pushed::exists);
        assertEquals("word", Files.readString(pushed.toPath()));
        assertEquals(List.of(pushed.getAbsolutePath()), StorageUtils.loadRecentFiles(a));

        // The view button opens the recent-files dialog, whose neutral button asks the desktop for
        // its list. The test waits until a different dialog replaces it.
        click(a, R.id.btn_view);
        AlertDialog recent = dialog();
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> dialog() != recent);
        ListView list = dialog().getListView();
        assertEquals("photo.png", list.getItemAtPosition(0));
        // Picking an entry downloads it into the image folder, and the downloaded file goes to the
        // front of the recent list.
        shadowOf(list).performItemClick(0);
        File got = new File(imageDir, "photo.png");
        waitFor(got::exists);
        assertEquals("image", Files.readString(got.toPath()));
        assertEquals(List.of(got.getAbsolutePath(), pushed.getAbsolutePath()), StorageUtils.loadRecentFiles(a));
    }

    @Test
    public void badUrlOrRelayDownShowsErrorAndLogin() throws Exception {
        MainActivity a = startSaved();
        // An empty address gives the "服务器地址无效: " toast with nothing after the colon, and the
        // button returns to "登录".
        login(a, "u1", "");
        waitFor(() -> "登录".equals(loginText(a)));
        assertTrue(toasted("服务器地址无效: "));
        relay.stop();
        // With the relay stopped, a login with a valid URL ends in a toast starting "连接失败".
        login(a, "u1", url);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("连接失败"));
        assertEquals("登录", loginText(a));
    }

    @Test
    public void badFileNameAndRelayErrorAreToasted() throws Exception {
        desktop(null);
        MainActivity a = startSaved();
        IndicatorView ind = a.findViewById(R.id.indicator);
        waitFor(ind::isOnline);
        // A file named ".." must be refused with a toast, and nothing is written to the word
        // folder.
        desk.send("{\"type\":\"file\",\"name\":\"..\",\"data\":\"\",\"fileType\":\"docx\"}");
        waitFor(() -> toasted("无效的文件名"));
        assertEquals(0, wordDir.list().length);

        // 打开对话框后电脑离线，再请求文件列表：中继回 电脑不在线
        click(a, R.id.btn_view);
        desk.closeBlocking();
        waitFor(() -> !ind.isOnline());
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> toasted("电脑不在线"));
    }
}
