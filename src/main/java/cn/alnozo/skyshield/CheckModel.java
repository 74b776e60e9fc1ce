/*
 * Wraps the caller's content check so each domain's response can be judged by it.
 */
package cn.alnozo.skyshield;

import java.io.IOException;

import okhttp3.Response;

/** Holds the caller's check of a domain's response. */
public class CheckModel {
    private final VerifyCallback verifyCallback;

    public CheckModel(VerifyCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    public VerifyCallback getVerifyCallback() {
        return verifyCallback;
    }

    public interface VerifyCallback {
        /**
         * True marks the response as passing; the checker may instead throw IOException.
         */
        boolean verifyContent(Response response) throws IOException;
    }
}
