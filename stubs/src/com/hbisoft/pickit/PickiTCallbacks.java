/*
 * Stands in for PickiTCallbacks (com.hbisoft.pickit), which no package registry serves.
 * A replacement written for this project: what PickiT reports while it makes a file of a Uri.
 */
package com.hbisoft.pickit;

public interface PickiTCallbacks {
    /** The Uri has no file of its own: a copy is being made. */
    void PickiTonUriReturned();

    void PickiTonStartListener();

    void PickiTonProgressUpdate(int progress);

    void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason);
}
