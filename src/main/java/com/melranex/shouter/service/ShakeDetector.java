/*
 * Detects a shake from accelerometer readings and notifies the listener. Each reading counts as
 * accelerating when its magnitude exceeds 13 m/s². Readings are appended to a SampleWindow that
 * keeps roughly the last half second. A shake is reported when the window spans at least a quarter
 * second and about three quarters of its samples are accelerating. The window is then cleared, so
 * one motion is reported once. Samples are recycled through an EventPool, so sensor events do not
 * allocate after warm-up.
 */
package com.melranex.shouter.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/***
 * A shake detector class.
 */
public class ShakeDetector implements SensorEventListener {
    private final OnShakeListener listener;
    private SensorManager sensorManager;
    public interface OnShakeListener {
        void onShake();
    }

    public ShakeDetector(OnShakeListener listener, Context context) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private final SampleWindow window = new SampleWindow();

    public static boolean hasAccelerometer(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return s != null;
    }

    /** All SI units. */
    private static boolean isShake(SensorEvent event) {
        float gX = event.values[0];
        float gY = event.values[1];
        float gZ = event.values[2];
        // The magnitude includes gravity, about 9.81 at rest, so extra force is needed to exceed
        // 13. For example, (3, 4, 12) gives exactly 13 and does not count.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        final double gThreshold = 13;
        return gForce > gThreshold;
    }

    private Sensor sensor;

    /**
     * A non-null sensor means the detector is already started, so repeated calls do nothing.
     * Unregistering before registering prevents a double registration.
     */
    public void start() {
        if (sensor != null) {
            return;
        }

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stop() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
            sensor = null;
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * SensorEvent timestamps are in nanoseconds, which the window's thresholds assume.
     */
    @Override public void onSensorChanged(SensorEvent se) {
        boolean accelerating = isShake(se);
        long timestamp = se.timestamp;
        window.add(timestamp, accelerating);
        if (window.isShaking()) {
            window.clear();
            listener.onShake();
        }
    }

    static class Sample {
        long timestamp;

        boolean shaking;

        Sample next;
    }

    /**
     * Queue of recent samples.
     */
    static class SampleWindow {
        private final EventPool pool = new EventPool();

        private Sample head;

        private Sample tail;

        private int count;

        private int shakeCount;

        void clear() {
            while (head != null) {
                Sample n = head;
                head = n.next;
                pool.recycle(n);
            }
            head = tail = null;
            count = 0;
            shakeCount = 0;
        }

        /**
         * Drops head samples older than the cutoff. The count >= 4 guard means at least three
         * samples always survive, whatever their age.
         */
        void evictOld(long timestampNow) {
            while (count >= 4 && head != null
                    && timestampNow - head.timestamp > 0) {
                Sample n = head;
                if (n.shaking) {
                    shakeCount--;
                }
                count--;
                head = n.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(n);
            }
        }

        void add(long timestamp, boolean accelerating) {
            // 500000000 ns is 0.5 s, so the window keeps about the last half second plus the
            // minimum of three samples.
            long oldThreshold = timestamp - 500000000L;
            evictOld(oldThreshold);

            Sample n = pool.obtain();
            n.timestamp = timestamp;
            n.shaking = accelerating;
            n.next = null;

            if (tail != null) {
                tail.next = n;
            }
            tail = n;
            if (head == null) {
                head = tail;
            }
            count++;
            if (accelerating) {
                shakeCount++;
            }
        }

        /**
         * A shake needs a span of at least 250000000 ns (0.25 s) and at least about 3/4 of the
         * samples accelerating. With 8 samples that is 4+2 = 6; with 4 samples it is 2+1 = 3.
         */
        boolean isShaking() {
            return tail != null && head != null
                    && tail.timestamp - head.timestamp >= 250000000L
                    && shakeCount >= (count >> 1) + (count >> 2);
        }
    }

    /**
     * A free list of Sample nodes threaded through next. obtain may return a used node, so callers
     * must reset every field, as add does.
     */
    static class EventPool {
        private Sample head;

        Sample obtain() {
            Sample sample;
            if (head == null) {
                sample = new Sample();
            } else {
                sample = head;
                head = head.next;
            }
            return sample;
        }

        void recycle(Sample sample) {
            sample.next = head;
            head = sample;
        }
    }
}
