/*
 * Checks under Robolectric two network helpers and one date helper. Both postJSON methods, the one
 * in this package's EasyHttpUtils and the one in io.dcloud.uniplugin_update's, must POST the JSON
 * body to a local server with the given token and the type header.
 * MySessionCredentialProvider.stringToLong must turn a formatted date into epoch milliseconds in
 * the system zone, and give 0 for text that does not parse.
 */
package uni.dcloud.io.uniplugin_watermark;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import uniapphost.UniAppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpSetupTest {

    @Test
    public void bothPostJsonHelpersSendBodyTokenAndAppType() throws Exception {
        // For each request, the handler stores the method, the token header, the type header and
        // the body. It runs on the server's own thread, so the test reads the queue with a
        // 20-second poll. If no request arrives, poll gives null and the array assertion fails.
        BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.add(new String[]{ex.getRequestMethod(), ex.getRequestHeaders().getFirst("token"),
                    ex.getRequestHeaders().getFirst("type"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            new UniAppHost(); // app start: the registered hook, StepCounterHookProxy
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/record";
            JSONObject body = JSON.parseObject("{\"title\":\"巡检\",\"itemId\":\"101\"}");

            // Neither call passes a type, yet both must send android-app in the type header.
            EasyHttpUtils.postJSON(url, body, "t1");
            assertArrayEquals(new String[]{"POST", "t1", "android-app", body.toString()},
                    received.poll(20, TimeUnit.SECONDS));
            io.dcloud.uniplugin_update.EasyHttpUtils.postJSON(url, body, "t2");
            assertArrayEquals(new String[]{"POST", "t2", "android-app", body.toString()},
                    received.poll(20, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stringToLongParsesADateAndGivesZeroOtherwise() {
        // The expected instant is built in the machine's default zone, so the assertion holds
        // whatever zone the test runs in.
        long expected = LocalDateTime.of(2024, 5, 6, 7, 8, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(expected, MySessionCredentialProvider.stringToLong("2024-05-06 07:08:09", "yyyy-MM-dd HH:mm:ss"));
        // Unparsable text must give 0 instead of throwing.
        assertEquals(0, MySessionCredentialProvider.stringToLong("not a date", "yyyy-MM-dd HH:mm:ss"));
    }
}
