/*
 * Callbacks that Connection posts to the main thread for each request.
 */
package com.f2p.face2place.classes;

public interface ConnectionListener {
    void onSuccess(byte[] data);
    void onFailure();
    void onProgress(double pos);
}
