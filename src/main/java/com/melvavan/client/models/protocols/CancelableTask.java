/*
 * Lets a caller stop a running request, or a chain of requests, through one cancel call.
 */
package com.melvavan.client.models.protocols;

public interface CancelableTask {
    public void cancel();
}
