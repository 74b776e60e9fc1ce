/*
 * Handles the OkHttp result for one domain in a group of domain checks that share one latch and
 * one success flag. A response that passes the check model's verifier wins the race: it cancels
 * the manager's other pending requests and reports the domain. Every call, failed or not, counts
 * the latch down once. When the count reaches zero and no domain has won, the failure is reported
 * once.
 */
package cn.alnozo.skyshield;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ResponseCallback implements Callback {
    public final DomainRequestManager manager;
    public final SkyShieldLogcatCallBack logcatCallBack;
    public final String domain;
    public final CountDownLatch latch;
    /**
     * Shared by all callbacks of one check and set by either the winner or the final failure
     * report, so onSuccess and onFailure together fire at most once.
     */
    public final AtomicBoolean succeeded;
    public final DomainRequestManager.DomainCheckCallback checkCallback;
    public final CheckModel checkModel;

    public ResponseCallback(DomainRequestManager manager, SkyShieldLogcatCallBack logcatCallBack, String domain, CountDownLatch latch, AtomicBoolean succeeded, DomainRequestManager.DomainCheckCallback checkCallback, CheckModel checkModel) {
        this.manager = manager;
        this.logcatCallBack = logcatCallBack;
        this.domain = domain;
        this.latch = latch;
        this.succeeded = succeeded;
        this.checkCallback = checkCallback;
        this.checkModel = checkModel;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        if (logcatCallBack != null) {
            String message;
            try {
                message = e.getMessage();
            } catch (Exception messageError) {
                message = messageError.getMessage();
            }
            logcatCallBack.callbackLogsStr(2, "checkEr:" + domain + "|" + message);
        }
        latch.countDown(); // 确保计数器递减
        // With three domains, two failing and one verified, the winner sets the flag first, so the
        // last callback sees zero here but its compareAndSet fails and no failure is sent.
        if (latch.getCount() == 0 && succeeded.compareAndSet(false, true)) {
            checkCallback.onFailure("All domains failed");
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // 使用 try/finally 确保响应资源正确释放
        try {
            // Returning here still runs the finally block, so an unverified response counts down
            // and is closed.
            if (!checkModel.getVerifyCallback().verifyContent(response)) {
                if (logcatCallBack != null) logcatCallBack.callbackLogsStr(2, "erspon:" + response.code());
                return;
            }

            // 确保只成功一次
            if (succeeded.compareAndSet(false, true)) {
                // Requests cancelled here end in onFailure and count down, but the flag is already
                // set, so no failure follows.
                manager.cancelPendingRequests();
                checkCallback.onSuccess(domain);
            } else {
                if (logcatCallBack != null) logcatCallBack.callbackLogsStr(2, "runing:" + response.code());
            }
        } catch (Exception e) {
            String message = "checkEr ht:" + domain + "|" + e.getMessage();
            if (logcatCallBack != null) logcatCallBack.callbackLogsStr(2, message);
        } finally {
            latch.countDown(); // 确保计数器递减
            // 检查是否所有域名都已处理完毕但没有成功
            if (latch.getCount() == 0 && succeeded.compareAndSet(false, true)) {
                checkCallback.onFailure("All domains failed");
            }
            response.close(); // 确保响应资源释放
        }
    }
}
