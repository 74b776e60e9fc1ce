/*
 * Runs DomainRequestManager against local MockWebServer instances, then compares the sorted log
 * and callback reports with what each domain should produce.
 */
package cn.alnozo.skyshield;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;

public class DomainRequestManagerTest {
    private String serve(String body, long delayMillis) throws IOException {
        MockWebServer server = new MockWebServer();
        // The header delay sets when each domain answers, and so decides the order of the race.
        server.enqueue(new MockResponse().setBody(body).setHeadersDelay(delayMillis, TimeUnit.MILLISECONDS));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Checks the domains; returns, sorted, the first count reports and those within 300 ms after. */
    private List<String> check(int count, String... domains) throws InterruptedException {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Log text is cut at the first '|' on each line, so only the stable prefix is compared.
        new DomainRequestManager((type, msg) -> events.add(msg.replaceAll("\\|.*", ""))).checkDomains(Arrays.asList(domains),
                new CheckModel(response -> {
                    String body = response.body().string();
                    // Body "boom" makes the check throw, "ok" passes, and anything else fails.
                    if (body.equals("boom")) throw new IOException(body);
                    return body.equals("ok");
                }),
                new DomainRequestManager.DomainCheckCallback() {
                    public void onSuccess(String domain) { events.add("success " + domain); }
                    public void onFailure(String error) { events.add(error); }
                });
        List<String> seen = new ArrayList<>();
        // Each wait is capped at 5 s, so a missing report ends the loop and fails the assertion
        // instead of hanging.
        for (String event; seen.size() < count && (event = events.poll(5, TimeUnit.SECONDS)) != null; ) seen.add(event);
        // Reports arriving up to 300 ms later are drained in too, so any extra report breaks the
        // equality.
        Thread.sleep(300);
        events.drainTo(seen);
        // Sorting removes thread timing: "All…" precedes lowercase, and "checkEr ht:" precedes
        // "checkEr:" because a space sorts before a colon.
        Collections.sort(seen);
        return seen;
    }

    @Test
    public void reportsTheVerifiedDomainAndCancelsTheRest() throws Exception {
        // The 60 s server can report within the 5 s poll only if its call is cancelled after the
        // 300 ms domain verifies.
        String verified = serve("ok", 300), slow = serve("ok", 60_000);
        assertEquals(Arrays.asList("checkEr:" + slow, "erspon:200", "success " + verified), check(3, serve("bad", 0), verified, slow));
    }

    @Test
    public void reportsAllDomainsFailedWhenNoneVerifies() throws Exception {
        // Port 1 is expected to refuse the connection.
        String throwing = serve("boom", 0), refused = "http://127.0.0.1:1/";
        assertEquals(Arrays.asList("All domains failed", "checkEr ht:" + throwing, "checkEr:" + refused, "erspon:200"),
                check(4, serve("bad", 0), throwing, refused));
    }
}
