/*
 * Single-method hook through which AuthTask reports the result of requestStatus.
 */
package org.calnotor.seekdroid;

/**
 * Receives the server's status for an account request.
 */
interface AuthCallback {

    void onAuthResult(int status);
}
