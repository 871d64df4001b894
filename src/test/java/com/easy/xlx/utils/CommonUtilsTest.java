/*
 * Checks that downloadFile saves a served body under the given folder and name, that fileToMD5
 * matches Okio's MD5 of the same bytes, and that an HTTP 404 gives an empty path.
 */
package com.easy.xlx.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadSavesTheFileWithItsMd5OrGivesEmptyOnFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        // Responses are served in queue order: the first request gets the body, the second a 404.
        server.enqueue(new MockResponse().setBody("apk bytes"));
        server.enqueue(new MockResponse().setResponseCode(404));
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The update folder does not exist yet, so the download must create it.
        String dir = new File(folder.getRoot(), "update").getPath();
        try {
            String path = CommonUtils.downloadFile(server.url("/app.apk").toString(), dir, "app.apk");
            assertEquals(new File(dir, "app.apk").getAbsolutePath(), path);
            assertEquals("apk bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
            assertEquals(new Buffer().writeUtf8("apk bytes").md5().hex(), CommonUtils.fileToMD5(path));

            assertEquals("", CommonUtils.downloadFile(server.url("/missing.apk").toString(), dir, "missing.apk"));
        } finally {
            server.shutdown();
        }
    }
}
