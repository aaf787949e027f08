/*
 * Turns device tilt into cursor moves or zoom steps for the remote screen. A shared instance made
 * by getInstance listens to the rotation-vector sensor once enable has called configure. configure
 * sets the gain, dead zone and axis signs from the sensitivity setting and the host screen's
 * cursor count, then registers the sensor. Each sample goes through onOrientation: it is
 * rate-limited, turned into pitch and roll degrees, smoothed, and after a few settling samples
 * compared with a baseline taken from the first settled sample. Tilt beyond the dead zone becomes
 * a cursor delta in mode 1 or a clamped scale change in mode 2, and disable stops this output
 * while leaving the sensor registered until unregisterSensors.
 */
package input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.flow.ComponentProvider;
import app.flow.RemoteController;
import com.mivilin.ignition.android.rc.ui.ScreenView;
import com.mivilin.ignition.android.rc.ui.ZoomableRenderer;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Motion event handler instance
 */
public class JediManager implements SensorEventListener {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("JediManager");
    /**
     * Number of smoothed samples needed after a reset before tilt produces any output;
     * Math.round(6.0f) gives 6.
     */
    public final static int moveThreshold = Math.round(6.0f);
    /**
     * Counts calls to smooth since the last resetSettling; it is static, so every instance shares
     * it, including one replaced by getInstance.
     */
    private static int settledSamples = 0;
    // singleton
    private static JediManager instance;
    /**
     * onOrientation reads this on every sample and returns at once while it is 0, so 0 means
     * output is off.
     */
    private volatile int mode = 0; // 1 = move, 2 = zoom
    // scale of the movement. Depends on sensitivity
    private float scale = 1.0f;
    /**
     * Tilt in degrees ignored on each axis; configure sets it to 3 / scale, so a higher
     * sensitivity gives a smaller dead zone.
     */
    private float deadZone = 3.0f;
    private float[] orientation = new float[3];
    /**
     * Per-axis exponential average of the normalised angles, sized from the first sample and
     * zeroed by resetSettling.
     */
    private float[] smoothedOrientation = null;
    /**
     * 4x4 matrix of 16 floats, rebuilt from each rotation-vector sample.
     */
    private final float [] rotationMatrix = new float[16];
    /**
     * Roll and pitch captured on the first settled sample; both at 0 means no baseline yet, which
     * configure restores.
     */
    private float baselineRoll = 0.0f;
    private float baselinePitch = 0.0f;
    /**
     * Time of the last processed sample, used to drop samples arriving less than 33 ms later,
     * about 30 per second at most.
     */
    private long lastSampleTime = 0;
    private SensorManager sensorManager;
    /**
     * Cursor count read from the host screen in configure; a value of 3 makes onOrientation ignore
     * every sample.
     */
    private int screenMode = 0;
    /**
     * Per-axis sign of +1, -1 or 0 chosen by configure; 0 removes that axis from the output.
     */
    private int xSign = 0;
    private int ySign = 0;
    /**
     * Keeps the listener from being registered or unregistered twice.
     */
    private volatile boolean registered = false;
    /**
     * False when the instance was made with an explicit host; onSensorChanged then drops every
     * event.
     */
    private boolean enabled;
    // The component that hosts the jedi,
    private ComponentProvider host;

    /**
     * The sensor manager is taken from the host's context and stays null when the host has none.
     */
    private JediManager(ComponentProvider host, boolean enabled) {
        this.host = host;
        this.enabled = enabled;
        Context context = host.getContext();
        if (context != null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

    }

    public static JediManager getInstance() {
        return getInstance(null);
    }

    /**
     * With no host and an existing instance, only the host is re-pointed to
     * RemoteController.getOrCreate(false) and all sensor state is kept. Otherwise the old
     * instance's listener is unregistered and a fresh instance replaces it; enabled is true only
     * when no host was passed, so getInstance(host) gives an instance that ignores sensor events.
     */
    public static JediManager getInstance(ComponentProvider host) {
        if (instance != null && host == null) {
            // The premise here is that we've called getInstance before with a valid host setup
            instance.setHost(RemoteController.getOrCreate(false));
        } else {
            if (instance != null) {
                instance.unregisterSensors();
            }
            instance = new JediManager(host != null ? host : RemoteController.getOrCreate(false), host == null);
        }

        return instance;
    }

    /**
     * Adds zoomOffset to the renderer's current scale and clamps it to the renderer's minimum and
     * maximum; for example 1.9 + 0.3 with a maximum of 2.0 gives 2.0. A zero offset, a missing
     * screen or a missing renderer does nothing.
     */
    private void zoomBy(float zoomOffset) {
        if (zoomOffset != 0) {
            final ScreenView screen = host.getController();
            if (screen != null) {
                final ZoomableRenderer renderer = screen.getScreenRenderer();
                if (renderer != null) {
                    float scale = renderer.getScale() + zoomOffset;
                    if (scale < renderer.getMinScale()) {
                        scale = renderer.getMinScale();
                    }
                    if (scale > renderer.getMaxScale()) {
                        scale = renderer.getMaxScale();
                    }
                    final app.remotecontrol.ScreenView session = RemoteController.getOrCreate(false).getSession();
                    if (session != null) {
                        final float targetScale = scale;
                        // While a session exists, the scale and the message are applied through
                        // the render surface's handler, so they run on that handler's thread;
                        // targetScale is the final copy of the clamped value the Runnable
                        // captures.
                        session.getRenderSurface().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                renderer.setScale(targetScale);
                                screen.showMessage("jedi changes zoom");
                            }
                        });
                    } else {
                        // With no session the scale is set directly on the calling thread.
                        renderer.setScale(scale);
                    }
                }
            }
        }
    }

    /**
     * values is overwritten in place, so the caller's array ends up holding azimuth, pitch and
     * roll in degrees within [-180, 180).
     */
    private void onOrientation(float[] values, boolean isDeviceOrientation) {
        // The buffer is created on the first sample, even while output is off, so its length
        // matches the sensor's value count.
        if (smoothedOrientation == null) {
            smoothedOrientation = new float[values.length];
        }


        // Nothing is processed while output is off or when the host screen reported a cursor count
        // of 3.
        if ((mode == 0) || (screenMode == 3))
            return;

        // Skip samples more freq than 1/30
        if (System.currentTimeMillis() < lastSampleTime + 33)
            return;
        else
            lastSampleTime = System.currentTimeMillis();

        // if we got a rotation vector, it's not Euler angles but a (more trustworthy) 3D angle
        if (isDeviceOrientation) {
            // The rotation vector becomes a rotation matrix, its axes are remapped with AXIS_X and
            // AXIS_Z, and getOrientation writes azimuth, pitch and roll in radians into
            // orientation.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
            SensorManager.getOrientation(rotationMatrix, orientation);

            // Convert azimuth, pitch and roll from radians to degrees
            values[0] = (float) Math.toDegrees(orientation[0]);
            values[1] = (float) Math.toDegrees(orientation[1]);
            values[2] = (float) Math.toDegrees(orientation[2]);
        }

        // Brings every angle into [-180, 180); for example 190 becomes -170 and -200 becomes 160.
        normalizeAngles(values);

        // smooth the sample
        smoothedOrientation = smooth(values, smoothedOrientation);
        // Adding a wrapped difference can push the average just outside the range, so it is
        // normalised again.
        normalizeAngles(smoothedOrientation);
        // Output starts only once settledSamples reaches moveThreshold (6) since the last reset;
        // the first settled sample only records the baseline.
        if (isSettled()) {
            if (baselineRoll == 0 && baselinePitch == 0) {
                // The baseline uses the current raw roll and pitch, not the smoothed values.
                baselineRoll = values[2];
                baselinePitch = values[1];
            } else {

                // Offsets from the baseline are wrapped so crossing ±180 gives a small shift, and
                // pitch is negated; roll 175 against baseline -178 gives 353, wrapped to -7.
                float shiftX = wrapAngle(values[2] - baselineRoll);
                float shiftY = wrapAngle(-values[1] + baselinePitch);


                // Shifts smaller than the dead zone count as no tilt.
                if (Math.abs(shiftX) < deadZone) shiftX = 0; //zero DeadZone
                if (Math.abs(shiftY) < deadZone) shiftY = 0; //zero DeadZone

				// Remaining shifts are pulled toward zero by deadZone so output grows from 0 at
				// the edge of the zone; with deadZone 1.5 a shift of 5 becomes 3.5 and -5 becomes
				// -3.5.
				if (Math.abs(shiftX) > 0 || Math.abs(shiftY) > 0) {
					// subtract the dead zone
					if (Math.abs(shiftX) > 0) shiftX -= (shiftX / Math.abs(shiftX)) * deadZone;
					if (Math.abs(shiftY) > 0) shiftY -= (shiftY / Math.abs(shiftY)) * deadZone;

                    // Example: scale 2.0 and xSign 1 turn a shiftX of 3.5 into a deltaX of 7.0.
                    float deltaX = scale * xSign * shiftX;
                    float deltaY = scale * ySign * shiftY;

                    // Mode 1 passes both deltas to the host controller's moveCursor; mode 2 uses
                    // only the vertical delta, negated and multiplied by 0.01 * scale, so with
                    // scale 2.0 a deltaY of 7 zooms by -0.14.
                    switch (mode) {
                        case 1:
                            if (host != null && host.getController() != null) {
                                host.getController().moveCursor(deltaX, deltaY);
                            }
                            break;

                        case 2:
                            zoomBy(-deltaY * 0.01f * scale);
                            break;

                    }
                }

            }
        }
    }

    private void setHost(ComponentProvider host) {
        this.host = host;
    }

    // mode can be 1 = move, 2 = zoom
    private void configure(int mode, int sensitivity) {

        // Sensitivity s maps to scale = 0.25 * s + 0.5 and deadZone = 3 / scale; s = 6 gives scale
        // 2.0 and a 1.5 degree dead zone, s = 0 gives 0.5 and 6 degrees.
        scale = ((1.5f * sensitivity) / 6) + 0.5f;
        deadZone = (3) / scale;

        // The cursor count picks the signs: 1 gives xSign -1 and ySign 1 for moving or -1
        // otherwise, 2 gives xSign 1 and ySign -1, and anything else zeroes both so every delta is
        // 0.
        screenMode = host.getScreen().getCursorCount();
        switch (screenMode) {
            case 1:
                log.debug("Jedi is used in SCREEN MOVES mode, and sensitivity is: " + sensitivity + " -> " + scale, FileLogger.ZONE_S);

                xSign = -1;
                if (mode == 1) ySign = 1;
                else ySign = -1;
                break;

            case 2:
                log.debug("Jedi is used in MOUSE MOVES mode, and sensitivity is: " + sensitivity + " -> " + scale, FileLogger.ZONE_S);
                xSign = 1;
                ySign = -1;
                break;

            default:
                xSign = 0;
                ySign = 0;
                break;
        }

        rotationMatrix[0] = 1;
        rotationMatrix[4] = 1;
        rotationMatrix[8] = 1;
        rotationMatrix[12] = 1;
        // Clearing both baselines makes the next settled sample capture a new one.
        baselineRoll = 0.0f;
        baselinePitch = 0.0f;

        this.mode = mode;

        // Registering resets settling only when the listener was not registered yet; a second
        // enable while registered keeps the current settled count.
        registerSensors();

    }

    protected boolean isSettled() {
        if (settledSamples >= moveThreshold) {
            return true;
        } else {
            return false;
        }
    }


    protected void normalizeAngles(float[] angles) {

        for (int i = 0; i < angles.length; i++) {
            while (angles[i] < -180.0f)
                angles[i] += 360;

            while (angles[i] >= 180.0f)
                angles[i] -= 360;
        }
    }

    /**
     * Zeros the smoothing buffer and the sample count; before any sample has arrived the buffer is
     * null and the count is left unchanged.
     */
    protected void resetSettling() {

        if (smoothedOrientation != null) {

            for (int i = 0; i < smoothedOrientation.length; i++) {
                smoothedOrientation[i] = 0;
            }
            settledSamples = 0;
        }
    }


    /**
     * Moves the angle by at most one full turn, which is enough for the difference of two
     * normalised angles, since that always lies in (-360, 360).
     */
    protected float wrapAngle(float angle) {

        if (angle >= 180.0f) {
            angle -= 360.0f;
        } else if (angle < -180.0f) {
            angle += 360.0f;
        }

        return angle;
    }

    /**
     * Exponential moving average with weight 0.2 on the wrapped difference; smoothed 170 and
     * current -170 give a difference of 20, so smoothed becomes 174. It updates smoothed in place,
     * returns it and counts one sample toward settling.
     */
    protected float[] smooth(float[] current, float[] smoothed) {

        for (int i = 0; i < current.length; i++) {
            // Get the difference between the 2 values compensated for
            // wrapping
            float difference = wrapAngle(current[i] - smoothed[i]);

            smoothed[i] += difference * 0.2f;
        }

        settledSamples++;

        return smoothed;
    }

    /**
     * Applies configure with the sensitivity stored in RemoteController.
     */
    public void enable(int mode) {
        configure(mode, RemoteController.getJediSensitivity());
    }

    public void registerSensors() {
        if (!registered) {
            resetSettling();
            // The rotation vector is delivered at game rate to onSensorChanged.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            registered = true;
        }
    }

    /**
     * Only output stops; the listener stays registered and each sample is dropped at the mode
     * check.
     */
    public void disable() {
        mode = 0;
    }

    public void unregisterSensors() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Values are passed as a device orientation, so onOrientation converts them from a
        // rotation vector to degrees.
        if (enabled) {
            onOrientation(sensorEvent.values, true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
