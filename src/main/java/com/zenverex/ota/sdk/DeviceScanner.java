/*
 * Declares setters for a step, an OTAUtils.OtaListener callback, and the source and target paths.
 */
package com.zenverex.ota.sdk;

public interface DeviceScanner {

    void setStep(int step);

    void setCallback(OTAUtils.OtaListener callback);

    void setFilePath(String filePath);

    void setToPath(String toPath);
}
