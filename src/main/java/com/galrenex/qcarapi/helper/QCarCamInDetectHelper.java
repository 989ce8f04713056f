/*
 * Polls camera input connection on a background thread and reports each input through a callback.
 * Callers register InputParam entries, then start the thread; each round asks every entry's camera
 * to fill the shared status array and calls statusCB once per input, then sleeps. The sleep
 * interval is fixed when the thread starts, so entries added later are polled but do not change
 * it. A single instance is shared through getInstance.
 */
package com.galrenex.qcarapi.helper;

import android.annotation.SuppressLint;

import androidx.annotation.Keep;

import com.galrenex.qcarapi.cb.IQCarCamInStatusCB;
import com.galrenex.qcarapi.stream.QCarCamera;

import java.util.Vector;

@Keep
public class QCarCamInDetectHelper {
    public static final String TAG = "QCarDetectCamInsert";
    public Thread detectThread = null;
    public volatile boolean isRuning = false;
    public IQCarCamInStatusCB detectCallback;
    /**
     * Shared by all cameras: each detect call writes its inputs from index 0, overwriting the
     * previous camera's values within a round.
     */
    public boolean[] status = new boolean[4];

    @Keep
    public static class InputParam {
        public QCarCamera qCarCamera;
        public int inputNum;
        public int detectTime = 500;
    }

    public Vector<InputParam> inputParamVector = new Vector<>();

    public static QCarCamInDetectHelper objDetectCamInst = null;

    @Keep
    public static synchronized QCarCamInDetectHelper getInstance(IQCarCamInStatusCB DetectCB) {
        if (objDetectCamInst == null) {
            objDetectCamInst = new QCarCamInDetectHelper(DetectCB);
        }
        return objDetectCamInst;
    }

    public QCarCamInDetectHelper(IQCarCamInStatusCB detectCB) {
        registerQCDetectCallback(detectCB);
    }

    private void registerQCDetectCallback(IQCarCamInStatusCB detectCB) {
        detectCallback = detectCB;
    }

    @Keep
    public void startDetectThread() {
        detectThread = new Thread(new Runnable() {
            // average detect time of the registered cameras
            private int sleepInterval = 0;
            private int camStatus = 0;

            @Override
            @SuppressLint("NewApi")
            public void run() {
                for(InputParam inputParam:inputParamVector)
                {
                    if(null != inputParam.qCarCamera) {
                        sleepInterval += inputParam.detectTime;
                    }
                }
                // The sum counts only entries with a camera, but it is divided by all entries (at
                // least one). Example: 500 and 300 plus one null entry gives 800 / 3 = 266 ms.
                sleepInterval /= Math.max(1, inputParamVector.size());
                while (isRuning) {
                    for(InputParam inputParam:inputParamVector)
                    {
                        if(null != inputParam.qCarCamera) {
                            // The return value is passed to statusCB as its third argument, and a
                            // negative one makes every reported input disconnected.
                            camStatus = inputParam.qCarCamera.detectCamInputStatus(status, inputParam.inputNum);
                            for (int i = 0; i < inputParam.inputNum; i++) {
                                if (camStatus < 0) {
                                    status[i] = false;
                                }
                                detectCallback.statusCB(inputParam.qCarCamera.getCsiNum(), i, camStatus, status[i]);
                            }
                        }
                    }

                    try {
                        // An interrupt only ends this sleep early; the loop runs until isRuning is
                        // cleared.
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Set before the thread starts, so that a stop right after this call ends it.
        isRuning = true;
        detectThread.start();
    }

    @Keep
    public void stopDetectThread() {
        // Returns at once if never started or already stopped; otherwise it blocks until the
        // current round and its sleep finish.
        if (!isRuning) {
            return;
        }
        isRuning = false;
        try {
            detectThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setInputParam(InputParam param)
    {
        inputParamVector.add(param);
    }

    public void clearInputParam()
    {
        inputParamVector.clear();
    }
}
