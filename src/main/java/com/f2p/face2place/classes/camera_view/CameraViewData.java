/*
 * Groups two enums that name camera output modes and flash modes.
 */
package com.f2p.face2place.classes.camera_view;

public class CameraViewData {
    public enum CameraOutputMode {
        photo,
        video
    }

    public enum CameraFlashMode {
        off,
        on,
        auto,
        torch
    }
}
