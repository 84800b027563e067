/*
 * Holds one upgrade response as read from the remote: its fields, the time it was received and its
 * raw size, all fixed at construction and read through package-private getters.
 */
package com.xk72.proxy.http;

/**
 * The response to an upgrade request, as read from the remote.
 */
final class UpgradeResponse {

    private final HttpFields response;
    private final long receiveTime;
    private final int rawSize;

    UpgradeResponse(HttpFields response, long receiveTime, int rawSize) {
        this.response = response;
        this.receiveTime = receiveTime;
        this.rawSize = rawSize;
    }

    HttpFields getResponse() {
        return response;
    }

    long getResponseTime() {
        return receiveTime;
    }

    int getResponseRawSize() {
        return rawSize;
    }
}
