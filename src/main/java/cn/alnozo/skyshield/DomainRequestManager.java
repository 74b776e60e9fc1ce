/*
 * Sends one asynchronous request per domain through a single shared OkHttp client. Each request is
 * handed to its own ResponseCallback, and all of them share one latch, one success flag and the
 * caller's callback. Every enqueued call is kept in a list, so cancelPendingRequests can cancel
 * them all and then empty the list.
 */
package cn.alnozo.skyshield;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Requests all domains at once and reports the first whose response passes the check. */
public class DomainRequestManager {
    private final SkyShieldLogcatCallBack logcatCallBack;
    private final OkHttpClient client = new OkHttpClient();
    private final List<Call> calls = new ArrayList<>();

    public DomainRequestManager(SkyShieldLogcatCallBack logcatCallBack) {
        this.logcatCallBack = logcatCallBack;
    }

    // Synchronized with cancelPendingRequests, so a domain verified early still cancels the later ones.
    public synchronized void checkDomains(List<String> domains, CheckModel checkModel, DomainCheckCallback callback) {
        // Sized to the domain count; with an empty list nothing is enqueued, so neither onSuccess
        // nor onFailure ever fires.
        CountDownLatch latch = new CountDownLatch(domains.size());
        // One flag shared by every domain's callback.
        AtomicBoolean succeeded = new AtomicBoolean(false);
        for (String domain : domains) {
            Call call = client.newCall(new Request.Builder().url(domain).build());
            calls.add(call);
            call.enqueue(new ResponseCallback(this, logcatCallBack, domain, latch, succeeded, callback, checkModel));
        }
    }

    public synchronized void cancelPendingRequests() {
        for (Call call : calls) {
            call.cancel();
        }
        calls.clear();
    }

    public interface DomainCheckCallback {
        void onSuccess(String domain);

        void onFailure(String error);
    }
}
