/*
 * Declares a two-outcome callback for success or failure that carries no data.
 */
package com.ixrirel.subscription;

public interface OperationCallback {
    void onSuccess();
    void onFailure();
}
