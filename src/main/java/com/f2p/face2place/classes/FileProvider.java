/*
 * Adds nothing to AndroidX FileProvider; only the distinct subclass exists here.
 */
package com.f2p.face2place.classes;

public class FileProvider extends androidx.core.content.FileProvider {
}
