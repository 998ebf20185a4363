/*
 * Declares the firmware callbacks: a work step, the image info, the device version and the file version.
 */
package com.zenverex.ota.sdk;

public interface DeviceScanner {

    void onOtaState(int step);

    void onImageInfo(OTAUtils.ImageInfo imageInfo);

    void onVersion(String version);

    void onFileVersion(String fileVersion);
}
