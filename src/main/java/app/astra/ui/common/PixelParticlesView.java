/*
 * Draws small teal and violet squares that drift upward over the views beneath, with deeper ones
 * shifting further as the device tilts. Construction reads the particle settings once and picks a
 * rotation sensor. Each size change reseeds the particles, and each draw moves, wraps and paints
 * them, then asks for the next frame. The sensor callback stores the latest roll and pitch in two
 * fields that the draw pass reads.
 */
package app.astra.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Full-view overlay of drifting square particles with tilt parallax. It never consumes touches or
 * takes focus. The sensor listener is registered while the screen holding the view is started and
 * the view attached, and removed when the screen stops or the view is detached.
 */
public class PixelParticlesView extends View implements SensorEventListener {

    /**
     * x and y are the position in pixels, vx and vy the change per frame, and depth runs from 0 to
     * 1, scaling size, speed, opacity and parallax; flicker is a phase in radians, and hue picks
     * teal when true.
     */
    private static class Particle {
        float x, y, vx, vy, size, depth, flicker;
        boolean hue;
    }

    private List<Particle> particles = new ArrayList<>();
    private final Random random = new Random();
    private Paint paintViolet;
    private Paint paintTeal;
    /**
     * init replaces this with the stored setting divided by ten, or zero when particles are off;
     * zero makes seed and onDraw draw nothing.
     */
    private float intensity = 0.7f; // Default intensity, 7/10
    
    // Sensor tracking of rotation
    private SensorManager sensorManager;
    /**
     * Stays null when neither rotation vector sensor exists, so no observer is added and the
     * parallax offsets stay zero.
     */
    private Sensor rotationSensor;
    /**
     * Roll and pitch in radians: a roll of 0.2 moves a depth-0.5 particle by 0.2 × 0.5 × 80 = 8
     * px.
     */
    private float sensorX = 0f;
    private float sensorY = 0f;

    public PixelParticlesView(Context context) {
        super(context);
        init(context);
    }

    public PixelParticlesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paintViolet = new Paint();
        paintViolet.setStyle(Paint.Style.FILL);

        paintTeal = new Paint();
        paintTeal.setStyle(Paint.Style.FILL);

        SharedPreferences prefs = context.getSharedPreferences("astra_settings_prefs", Context.MODE_PRIVATE);
        // Both settings are read only here, so later changes do not affect a view already built.
        int animIntensity = prefs.getInt("animation_intensity", 7);
        boolean particlesEnabled = prefs.getBoolean("particles_enabled", true);
        
        if (!particlesEnabled) {
            this.intensity = 0.0f;
        } else {
            this.intensity = animIntensity / 10.0f;
        }
        
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        
        // Setup rotation sensor parallax tracking
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // onSensorChanged accepts events from either sensor type.
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotationSensor == null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
        }
    }

    /**
     * Follows the screen's start and stop, so the sensor rests while the app is in the background.
     */
    private final LifecycleEventObserver sensorObserver = (source, event) -> {
        // sensorManager is non-null here because the observer is only added once rotationSensor
        // was found through it.
        if (event == Lifecycle.Event.ON_START) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (event == Lifecycle.Event.ON_STOP) {
            sensorManager.unregisterListener(this);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adding the observer to a started screen registers the listener at once.
        LifecycleOwner owner = ViewTreeLifecycleOwner.get(this);
        // With no lifecycle owner in the view tree the listener is never registered and the
        // particles drift without parallax.
        if (owner != null && rotationSensor != null) owner.getLifecycle().addObserver(sensorObserver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false; // let touches pass through to views below
    }

    private void seed() {
        int w = getWidth();
        int h = getHeight();
        // Skips seeding before the first layout; onSizeChanged calls again once the view has real
        // dimensions.
        if (w <= 0 || h <= 0) return;

        if (intensity <= 0.0f) {
            particles.clear();
            return;
        }

        // One particle per 18000 square pixels, scaled by intensity, at least 30: 1080 × 1920
        // gives 115, times 0.7 is 80.5, cast to 80.
        int baseCount = (w * h) / 18000;
        int count = Math.max(30, (int) (baseCount * intensity));
        particles.clear();

        for (int i = 0; i < count; i++) {
            Particle p = new Particle();
            p.depth = random.nextFloat(); // random parallax depth: 0.0 to 1.0
            p.size = p.depth > 0.7f ? 8f : (p.depth > 0.4f ? 6f : 4f);
            p.x = random.nextFloat() * w;
            p.y = random.nextFloat() * h;
            // Velocity scales with depth
            p.vx = (random.nextFloat() - 0.5f) * 0.4f * (p.depth + 0.4f) * (intensity * 1.5f);
            // vy is always negative, so every particle rises: at depth 1 and intensity 0.7 it
            // moves 0.1575 to 0.7455 px per frame, while vx stays within ±0.294 px.
            p.vy = (-0.15f - random.nextFloat() * 0.4f * (p.depth + 0.4f)) * (intensity * 1.5f);
            p.hue = random.nextBoolean();
            p.flicker = random.nextFloat() * (float) Math.PI * 2f; // random flicker phase
            particles.add(p);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        seed();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Returning before postInvalidateOnAnimation ends the frame loop while particles are off.
        if (intensity <= 0.0f) {
            return;
        }

        for (Particle p : particles) {
            // Movement is per frame, not per elapsed time, so on-screen speed follows the
            // display's frame rate.
            p.x += p.vx;
            p.y += p.vy;
            p.flicker += 0.03f + 0.02f * p.depth; // Advance flicker phase

            // Wrap-around boundaries
            if (p.x < -20) p.x = w + 20;
            // The 20 px margin lets a square leave the view fully before it reappears at the
            // opposite edge.
            if (p.x > w + 20) p.x = -20;
            if (p.y < -20) p.y = h + 20;
            if (p.y > h + 20) p.y = -20;

            // Calculate parallax shifted draw positions based on device orientation
            float shiftX = sensorX * p.depth * 80f;
            float shiftY = sensorY * p.depth * 80f;

            float drawX = p.x + shiftX;
            float drawY = p.y + shiftY;

            // Semi-transparent alpha with flickering
            float alphaScale = 0.25f + p.depth * 0.65f;
            float flickerFactor = 0.6f + 0.4f * (float) Math.sin(p.flicker);
            // alphaScale spans 0.25 to 0.9 and flickerFactor 0.2 to 1.0, so alpha runs from 9
            // (0.25 × 0.2 × 180) up to 162 (0.9 × 1.0 × 180).
            int alpha = (int) (alphaScale * flickerFactor * 180);
            alpha = Math.max(0, Math.min(255, alpha));

            if (p.hue) {
                paintTeal.setColor(Color.argb(alpha, 0, 214, 184)); // Teal
                canvas.drawRect(drawX, drawY, drawX + p.size, drawY + p.size, paintTeal);
            } else {
                paintViolet.setColor(Color.argb(alpha, 124, 92, 255)); // Violet
                canvas.drawRect(drawX, drawY, drawX + p.size, drawY + p.size, paintViolet);
            }
        }
        // Schedules the next draw, keeping the particles moving while the view is drawn.
        postInvalidateOnAnimation();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR ||
                event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Read pitch and roll
            float[] rotationMatrix = new float[9];
            // getOrientation then fills azimuth, pitch and roll in radians at indices 0, 1 and 2.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            sensorX = orientation[2]; // roll
            sensorY = orientation[1]; // pitch
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sensorManager != null) {
            // Unregistering here covers detaching while the screen is still started, when no
            // ON_STOP arrives; removing the observer stops a later ON_START from registering a
            // detached view.
            sensorManager.unregisterListener(this);
        }
        LifecycleOwner owner = ViewTreeLifecycleOwner.get(this);
        if (owner != null) owner.getLifecycle().removeObserver(sensorObserver);
        super.onDetachedFromWindow();
    }
}
