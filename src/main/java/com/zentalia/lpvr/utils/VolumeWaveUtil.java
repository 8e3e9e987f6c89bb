/*
 * Turns 16-bit PCM buffers into a level from 0.05 to 1 for AVSListener callbacks, and judges
 * whether a buffer is a pause. Both entry points feed accepted samples into one shared batch. The
 * first sample opens the batch and schedules a main-looper message 200 ms later, and later samples
 * only add to the sum and count. When the message fires, the mean is rounded up to a tenth and
 * sent to the listener list from the latest call.
 */
package com.zentalia.lpvr.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.List;

public class VolumeWaveUtil {

    private static final int VOLUMEWAVE_MSG = 666;
    private static final int ONE_SEC = 32000;
    private static double mAvgEnergy = 0.0;

    /**
     * True from a batch's first sample until its report runs; while true, samples only accumulate
     * and no message is scheduled.
     */
    private static boolean isBatchOpen = false;
    private static float mLevelSum = 0;
    private static int mLevelCount = 0;
    private static List<AVSListener> mAvsListeners;

    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VOLUMEWAVE_MSG) {
                // With no accepted samples this is 0/0, which gives NaN and is caught below.
                float value = mLevelSum / mLevelCount;

                if(TextUtils.equals("NaN",""+value))
                {
                    isBatchOpen = false;
                    return;
                }

                // Rounds up to the next tenth with a 0.05 floor, so 0.23 becomes 0.30 and 0.02
                // becomes 0.05; a mean exactly on a boundary such as 0.3 matches no branch and
                // passes through.
                if (value < 0.05f) {
                    value = 0.05f;
                } else if (value > 0.05f && value < 0.1f) {
                    value = 0.10f;
                } else if (value > 0.1f && value < 0.2f) {
                    value = 0.20f;
                } else if (value > 0.2f && value < 0.3f) {
                    value = 0.30f;
                } else if (value > 0.3f && value < 0.4f) {
                    value = 0.40f;
                } else if (value > 0.4f && value < 0.5f) {
                    value = 0.50f;
                } else if (value > 0.5f && value < 0.6f) {
                    value = 0.60f;
                } else if (value > 0.6f && value < 0.7f) {
                    value = 0.70f;
                } else if (value > 0.7f && value < 0.8f) {
                    value = 0.80f;
                } else if (value > 0.8f && value < 0.9f) {
                    value = 0.90f;
                } else if (value > 0.9f && value < 1f) {
                    value = 1.0f;
                }
                if (null != mAvsListeners) {
                    for (AVSListener avsListener : mAvsListeners) {
                        avsListener.recordMeterLevel(value);
                    }
                }
                isBatchOpen = false;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * True when the running average energy exceeds seven times this buffer's energy: average 7000
     * and current 900 score about 7.8. Only a score from 0 to 1 yields a batched level, so a score
     * of 0.5 adds 0.5.
     */
    public static boolean isPausing(int iSize, byte[] pcmData, List<AVSListener> avsListeners) {
        mAvsListeners = avsListeners;
        double pauseScore = getPauseScore(iSize, pcmData);
        float value = (float) (1 - pauseScore);
        if (value >= 0 && value <= 1) {
            if (!isBatchOpen) {
                isBatchOpen = true;
                mLevelSum = 0;
                mLevelCount = 0;
                if (mHandler.hasMessages(VOLUMEWAVE_MSG)) {
                    mHandler.removeMessages(VOLUMEWAVE_MSG);
                }
                mHandler.sendEmptyMessageDelayed(VOLUMEWAVE_MSG, 200);
            }
            mLevelCount++;
            mLevelSum += value;
        }
        return pauseScore > 7;
    }

    /**
     * The level is the mean absolute byte divided by 100, so bytes averaging 50 give 0.5; means
     * above 100 exceed 1 and are skipped, and iSize 0 gives NaN, which fails both range checks.
     */
    public static void updateRecordVolume(byte[] pcmData, int iSize, List<AVSListener> avsListeners) {
        mAvsListeners = avsListeners;
        int sum = 0;
        for (int i = 0; i < iSize; i++) {
            sum += Math.abs(pcmData[i]);
        }
        float value = (float) sum / iSize;
        value = value / 100;
        if (value >= 0 && value <= 1) {
            if (!isBatchOpen) {
                isBatchOpen = true;
                mLevelSum = 0;
                mLevelCount = 0;
                if (mHandler.hasMessages(VOLUMEWAVE_MSG)) {
                    mHandler.removeMessages(VOLUMEWAVE_MSG);
                }
                mHandler.sendEmptyMessageDelayed(VOLUMEWAVE_MSG, 200);
            }
            mLevelCount++;
            mLevelSum += value;
        }
    }


    /**
     * Returns the old average over the current energy, then moves the average a third of the way:
     * average 300 and current 600 score 0.5 and leave 400. Zero energy returns 0 and keeps the
     * average.
     */
    private static double getPauseScore(int iSize, byte[] pcmData) {
        long currentEnergy = getEnergy(iSize, ONE_SEC, pcmData);
        if (currentEnergy == 0) {
            return 0;
        }
        double newEnergy = (mAvgEnergy * 2 + currentEnergy) / 3;
        double score = mAvgEnergy / currentEnergy;
        mAvgEnergy = newEnergy;
        return score;
    }

    /**
     * Sums squared little-endian samples over at most the last windowSize bytes, from an even
     * offset so byte pairs match samples.
     */
    private static long getEnergy(int iSize, int windowSize, byte[] pcmData) {
        int i = iSize - windowSize;
        if (i < 0) {
            i = 0;
        }
        if (i % 2 != 0) {
            // Align to a 16-bit sample boundary
            i++;
        }
        long energy = 0;
        for (; i < iSize; i += 2) {
            short shortSample = getShort(pcmData[i], pcmData[i + 1]);
            energy += shortSample * shortSample;
        }
        return energy;
    }

    private static short getShort(byte low, byte high) {
        // The low byte is masked to unsigned and the high byte keeps its sign: 0x34, 0x12 give
        // 0x1234; 0x00, 0xFF give -256.
        return (short) ((low & 0xFF) | (high << 8));
    }

    /**
     * A report already scheduled still fires. With zeroed totals it takes the NaN path and only
     * clears isBatchOpen.
     */
    public static void resetAllData() {
        // With the average at zero the next nonzero buffer scores 0, so its level is 1 and it is
        // not a pause.
        mAvgEnergy = 0d;
        isBatchOpen = false;
        mLevelSum = 0;
        mLevelCount = 0;
    }
}
