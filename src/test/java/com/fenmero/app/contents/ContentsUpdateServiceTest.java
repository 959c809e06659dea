/*
 * Starts the local contents API server and routes the app's https requests for
 * contents-api.example to it through a URL stream handler factory; https to any other host fails
 * with an IOException. Where those requests go is set by apiPort. After each test apiPort points
 * at an unused port, so the API is unreachable until a test points it back at the server. A
 * receiver registered before each launch records the service's broadcast states for the checks.
 */
package com.fenmero.app.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.oblenex.gomanetsu.AppHost;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.fenmero.app.contents.ContentsUpdateService.ContentsUpdateState.*;

/**
 * The contents API stand-in (stubs/ContentsApiServer.java) serves a folder; the app's requests to
 * the API's host go to it on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsUpdateServiceTest {
    private static final File folder = new File(System.getProperty("java.io.tmpdir"), "contents-api-" + System.nanoTime());
    /**
     * serverPort is where the server listens; apiPort is where the handler sends requests and is
     * read by whichever thread opens a connection, hence volatile.
     */
    private static int serverPort;
    private static volatile int apiPort;
    private final List<Integer> states = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        folder.mkdirs();
        serverPort = freePort();
        // Loaded by name because the server class is in the default package, which code in a named
        // package cannot import; its main returns once the server has started.
        Class.forName("ContentsApiServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {String.valueOf(serverPort), folder.getPath()});
        // The factory can be set only once per JVM, hence once per class; returning null for other
        // protocols leaves their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"contents-api.example".equals(url.getHost())) {
                    throw new IOException("no network");
                }
                // getFile keeps the path and query while the scheme turns to plain http on
                // 127.0.0.1.
                return new URL("http", "127.0.0.1", apiPort, url.getFile()).openConnection();
            }
        });
    }

    @After
    public void unreachable() throws IOException {
        // A fresh unused port means nothing answers, and without 2.zip the server reports version
        // 0.
        apiPort = freePort();
        new File(folder, "2.zip").delete();
    }

    @Test
    public void newerContentsAreDownloadedExtractedAndShown() throws Exception {
        // With 2.zip in the folder the server reports latest version 2 and can offer its download
        // URL.
        apiPort = serverPort;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "2.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<title>version 2</title>".getBytes(StandardCharsets.UTF_8));
        }
        AppHost host = start();
        host.runUntil(() -> host.webView.getUrl().endsWith("/contents/2/index.html"));
        assertEquals("<title>version 2</title>", new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "contents/2/index.html").toPath())));
        // Only inclusion is checked, not order; the extract state is negated, as the receiver
        // records it.
        assertTrue(states.toString(), states.containsAll(List.of(CHECK_LATEST_CONTENTS_VERSION.value,
                NEW_CONTENTS_AVAILABLE.value, DOWNLOAD_FINISHED.value, -ContentsUpdateService.ContentsExtractState.EXTRACTED.value)));
    }

    @Test
    public void nothingNewerOrNoServerMeansNoUpdate() throws Exception {
        apiPort = serverPort;
        AppHost host = start();
        host.runUntil(() -> states.contains(NO_CONTENTS_UPDATE.value));
        // No zip means version 0, so the check is expected to end in NO_CONTENTS_UPDATE.
        assertEquals(List.of(CHECK_LATEST_CONTENTS_VERSION.value, NO_CONTENTS_UPDATE.value), states.subList(states.size() - 2, states.size()));

        states.clear();
        // With the API unreachable, the recreated activity is expected to report the same two
        // states and nothing else.
        unreachable();
        host.activity.recreate();
        host.runUntil(() -> states.contains(NO_CONTENTS_UPDATE.value));
        assertEquals(List.of(CHECK_LATEST_CONTENTS_VERSION.value, NO_CONTENTS_UPDATE.value), states);
    }

    /** Starts the app, recording the service's broadcasts: update states, extract states negated. */
    private AppHost start() {
        // Registered inside beforeLaunch, after AppHost resets LocalBroadcastManager's instance,
        // so the receiver sits on the instance the app will use.
        IntentFilter filter = new IntentFilter(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
        filter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT);
        return AppHost.start(null, () -> LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast without an update state, which is taken as an extract
                // broadcast.
                int update = intent.getIntExtra(ContentsUpdateService.INTENT_INT_EXTRA_KEY_CONTENTS_UPDATE_STATE, -1);
                states.add(update >= 0 ? update : -intent.getIntExtra(ContentsUpdateService.INTENT_INT_EXTRA_KEY_CONTENTS_EXTRACT_STATE, 0));
            }
        }, filter));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
