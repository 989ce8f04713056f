/*
 * Callback receiving camera input status, as polled by the detect helper.
 */
package com.galrenex.qcarapi.cb;

import androidx.annotation.Keep;

@Keep
public interface IQCarCamInStatusCB {
    @Keep
    void statusCB(int camId, int camInputId, int mirrorStatus, boolean connectStatus);
}
