/*
 * Draws an animated assistant orb: a pulsing radial aura, voice ripples, two counter-rotating
 * sweep-gradient rings and a 14x14 pixel face whose eyes and mouth change with the current State.
 * Callers drive it through setState, setListening and setVoiceAmplitude. onDraw reads those
 * fields, advances rotation, pulse, blink and closing scale by one step, paints, and then
 * schedules the next frame itself. Spin, pulse and shrink advance once per frame, not per elapsed
 * millisecond, so their speed follows the display's frame rate. Blinks and face frames follow the
 * wall clock.
 */
package app.astra.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class AstraOrbView extends View {

    /**
     * THINKING and SPEAKING speed up the ring spin, and LISTENING drives the pulse from voice
     * amplitude. IDLE and SPEAKING allow blinking, and CLOSING shrinks the whole drawing toward
     * nothing.
     */
    public enum State {
        IDLE,
        LISTENING,
        THINKING,
        SPEAKING,
        CLOSING
    }

    private Paint auraPaint, facePaint, ringPaint;
    private float rotationAngle = 0f;
    private float pulseScale = 1.0f;
    /**
     * Direction of the non-listening pulse; onDraw flips it when pulseScale reaches or passes a
     * bound.
     */
    private boolean pulseGrowing = true;

    private boolean isBlinking = false;
    /**
     * Start of the last blink, or of init. It times the next blink and ends the current one after
     * 150 ms.
     */
    private long lastBlinkTime = 0;
    private final Random random = new Random();

    private boolean listening = false;
    private State currentState = State.IDLE;
    /**
     * Canvas scale used only in CLOSING. setState resets it to 1 and onDraw lowers it by 0.05 per
     * frame, so the orb vanishes after 20 frames and stays clamped at 0.
     */
    private float closingScale = 1.0f;
    private float voiceAmplitude = 0f; // Amplitude of incoming audio voice (0.0 to 1.0)

    // Geometry pixel grid pattern for minimalist icon face
    // 14x14 grid
    // 1 = solid pixel icon
    // any other character = empty
    private static final String[] FACE_GRID = {
            //  0123456789ABCD
            "..............", // 0
            "....111111....", // 1
            "..1111111111..", // 2
            ".111111111111.", // 3
            "11111111111111", // 4
            "11100110011111", // 5 (Eyes default)
            "11100110011111", // 6 (Eyes default)
            "11111111111111", // 7
            "11111111111111", // 8
            "11110000001111", // 9 (Mouth default) 
            "11111111111111", // 10
            ".111111111111.", // 11
            "..1111111111..", // 12
            "....111111...."  // 13
    };

    public AstraOrbView(Context context) {
        super(context);
        init();
    }

    public AstraOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        auraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        facePaint = new Paint();
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4f);
        // Seeds the blink timer so the first blink comes at least 3 s after creation.
        lastBlinkTime = System.currentTimeMillis();
    }

    public void setVoiceAmplitude(float rmsdB) {
        // Map RMS dB (-2.0 to 10.0 range) into [0.0 to 1.0]
        float norm = (rmsdB + 2.0f) / 12.0f;
        // Values outside the range are clamped: 4.0 gives (4+2)/12 = 0.5, -5 gives 0 and 12 gives
        // 1.
        if (norm < 0f) norm = 0f;
        if (norm > 1f) norm = 1f;
        this.voiceAmplitude = norm;
        postInvalidateOnAnimation();
    }

    public void setListening(boolean listening) {
        this.listening = listening;
        // Goes through setState, which sets listening again from the state, so the flag and the
        // state stay in step.
        if (listening) {
            setState(State.LISTENING);
        } else {
            setState(State.IDLE);
        }
    }

    public void setState(State state) {
        this.currentState = state;
        // listening is true exactly when the state is LISTENING. Any other state also zeroes the
        // amplitude, so a stale level can't drive the pulse or ripples later.
        this.listening = (state == State.LISTENING);
        if (state != State.LISTENING) {
            this.voiceAmplitude = 0f;
        }
        if (state == State.CLOSING) {
            // Restarting at full size lets the shrink replay each time CLOSING is set, even when
            // the orb has already closed.
            this.closingScale = 1.0f;
        }
        invalidate();
    }

    public State getState() {
        return currentState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // radius is half the shorter side; a 300x200 view gives cx 150, cy 100 and radius 100.
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        int radius = Math.min(cx, cy);

        long now = System.currentTimeMillis();

        // 1. CLOSE ANIMATION LOGIC
        if (currentState == State.CLOSING) {
            // No save/restore wraps this scale, so it applies to everything drawn after it in this
            // frame.
            closingScale -= 0.05f;
            if (closingScale < 0f) closingScale = 0f;
            canvas.scale(closingScale, closingScale, cx, cy);
        }

        // 2. STATE SPEEDS & MATRIX LOGIC
        float rotSpeed = 1.2f;
        if (currentState == State.THINKING) {
            rotSpeed = 6.0f; // super fast spin when thinking
        } else if (currentState == State.SPEAKING) {
            rotSpeed = 2.4f; // moderate vibrancy when speaking
        }

        rotationAngle += rotSpeed;
        // Resets to 0 instead of wrapping. At 6° per frame THINKING completes a turn in 60 frames,
        // and IDLE at 1.2° takes 300.
        if (rotationAngle >= 360f) rotationAngle = 0f;

        // 3. PULSE ANIMATION / SPEED
        float maxPulse = listening ? 1.15f : 1.08f;
        float minPulse = listening ? 0.95f : 1.0f;
        float pulseSpeed = listening ? 0.015f : 0.005f;

        if (listening) {
            // Pulse actively with voice amplitude in real-time!
            pulseScale = 0.95f + voiceAmplitude * 0.35f;
        } else {
            // Outside listening, the pulse climbs and falls by 0.005 per frame between 1.0 and
            // 1.08, about 16 frames each way.
            if (pulseGrowing) {
                pulseScale += pulseSpeed;
                if (pulseScale >= maxPulse) pulseGrowing = false;
            } else {
                pulseScale -= pulseSpeed;
                if (pulseScale <= minPulse) pulseGrowing = true;
            }
        }

        // 4. BLINKING LOGIC (IDLE & SPEAKING)
        if (currentState == State.IDLE || currentState == State.SPEAKING) {
            // A new threshold of 3000–6999 ms is drawn every frame, so the wait ends as soon as
            // elapsed time beats one draw. The blink then lasts just over 150 ms.
            if (!isBlinking && (now - lastBlinkTime > 3000 + random.nextInt(4000))) {
                isBlinking = true;
                lastBlinkTime = now;
            }
            if (isBlinking && (now - lastBlinkTime > 150)) {
                isBlinking = false;
            }
        } else {
            // Other states cancel a blink in progress so the eyes reopen at once.
            isBlinking = false;
        }

        // 5. Draw Soft Pulsing Aura / Glow
        int[] auraColors = {
                Color.argb(listening ? 180 : 120, 124, 92, 255), // Violet Accent intense core
                Color.argb(60, 43, 182, 255),                    // Soft Blue outer
                Color.TRANSPARENT
        };
        // Radius 100 with pulseScale 1.08 gives an 81 px aura. The shader is rebuilt each frame
        // because its radius changes.
        float auraRadius = radius * 0.75f * pulseScale;
        RadialGradient auraShader = new RadialGradient(cx, cy, auraRadius, auraColors, null, Shader.TileMode.CLAMP);
        auraPaint.setShader(auraShader);
        canvas.drawCircle(cx, cy, auraRadius, auraPaint);

        // 5.1 DRAW VOICE CIRCULAR RIPPLE BASED ON AMPLITUDE
        if (listening && voiceAmplitude > 0.05f) {
            Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ripplePaint.setStyle(Paint.Style.STROKE);
            
            int ripplesCount = 3;
            for (int i = 0; i < ripplesCount; i++) {
                float rippleRadius = radius * (0.6f + i * 0.12f + voiceAmplitude * 0.25f);
                // fraction = (0.12*i + 0.25*amplitude) / 0.5, so outer ripples fade. With
                // amplitude 1, ring 0 gets fraction 0.5 and alpha 80, while ring 2 gets 0.98 and
                // alpha 3.
                float fraction = (rippleRadius - radius * 0.6f) / (radius * 0.5f);
                
                int alpha = (int) (voiceAmplitude * 160 * (1f - fraction));
                // Clamping keeps alpha within the 0..255 channel range before Color.argb uses it.
                if (alpha < 0) alpha = 0;
                if (alpha > 255) alpha = 255;
                
                ripplePaint.setStrokeWidth(3f + voiceAmplitude * 5f);
                
                // Even rings are violet and the odd ring is teal.
                if (i % 2 == 0) {
                    ripplePaint.setColor(Color.argb(alpha, 124, 92, 255)); // Violet
                } else {
                    ripplePaint.setColor(Color.argb(alpha, 0, 214, 184)); // Teal
                }
                canvas.drawCircle(cx, cy, rippleRadius, ripplePaint);
            }
        }

        // 6. Draw Rotating Sweep Gradient Rings (Holographic Orbs)
        int[] ringColors = {
                Color.TRANSPARENT,
                Color.argb(100, 124, 92, 255),
                Color.TRANSPARENT,
                Color.argb(100, 0, 214, 184), // Teal
                Color.TRANSPARENT
        };
        // Both rings share this shader. Rotating the canvas, not the shader, makes the transparent
        // gaps appear to orbit.
        SweepGradient ringShader = new SweepGradient(cx, cy, ringColors, null);
        ringPaint.setShader(ringShader);

        // Smaller orbit ring
        canvas.save();
        canvas.rotate(rotationAngle, cx, cy);
        canvas.drawCircle(cx, cy, radius * 0.55f, ringPaint);
        canvas.restore();

        // Larger orbit ring (counter-rotating)
        canvas.save();
        // Turns the opposite way at 0.7 of the inner ring's speed.
        canvas.rotate(-rotationAngle * 0.7f, cx, cy);
        canvas.drawCircle(cx, cy, radius * 0.62f, ringPaint);
        canvas.restore();

        // 7. Draw Geometry Pixel Face Grid with Animations
        LinearGradient faceShader = new LinearGradient(
                cx - 56, cy - 56, cx + 56, cy + 56,
                Color.parseColor("#7c5cff"),
                Color.parseColor("#00d6b8"),
                Shader.TileMode.CLAMP
        );
        // The gradient runs corner to corner over cx±56 and cy±56, matching the 112 px face: 14
        // cells of 8 px.
        facePaint.setShader(faceShader);

        float cellSize = 8f; // Pixel size
        // Offsetting by 7 cells centres the 14-cell grid on (cx, cy).
        float startX = cx - (7 * cellSize);
        float startY = cy - (7 * cellSize);

        // Compute eye-staring frame (for THINKING)
        int thinkingEyeState = (int) ((now / 500) % 3); // cycles 0 -> 1 -> 2

        // thinkingEyeState steps every 500 ms through 0 (left), 1 (centre) and 2 (right); if
        // now/500 is 7, the result is 1, centre.
        for (int r = 0; r < 14; r++) {
            String row = FACE_GRID[r];
            for (int c = 0; c < 14; c++) {
                // Starts from the grid character; the eye and mouth rules below may override it.
                boolean drawPixel = row.charAt(c) == '1';
                
                // Determine if this is eye row (r = 5 or 6)
                boolean isEyePixel = (r == 5 || r == 6);
                
                // Determine eyes
                if (isEyePixel) {
                    // In rows 5 and 6, isEyePixel narrows to the four columns of the current gaze;
                    // looking left uses columns 2, 3, 7 and 8.
                    if (currentState == State.THINKING) {
                        // Eyes stare to left, right, or center
                        if (thinkingEyeState == 0) {
                            // looking left
                            isEyePixel = (c == 2 || c == 3 || c == 7 || c == 8);
                        } else if (thinkingEyeState == 2) {
                            // looking right
                            isEyePixel = (c == 4 || c == 5 || c == 9 || c == 10);
                        } else {
                            // center
                            isEyePixel = (c == 3 || c == 4 || c == 8 || c == 9);
                        }
                    } else {
                        // Default center eyes
                        isEyePixel = (c == 3 || c == 4 || c == 8 || c == 9);
                    }
                }

                // Eye cells are left empty, except during a blink, when only row 6 is filled to
                // draw a closed-eye line.
                if (isEyePixel) {
                    // Hide eyes if blinking
                    if (isBlinking && (currentState == State.IDLE || currentState == State.SPEAKING)) {
                        drawPixel = (r == 6); // Only draw slim line
                    } else {
                        drawPixel = false;
                    }
                }

                // Determine mouth
                boolean isMouthPixel = (r == 9 && c >= 4 && c <= 9);
                // SPEAKING changes mouth frame every 120 ms. Frame 0 fills row 9 columns 4–9,
                // frame 1 empties them, and frame 2 empties rows 8–10 in those columns.
                if (currentState == State.SPEAKING) {
                    // Talking frame logic
                    int speakingFrame = (int) ((now / 120) % 3); // cycles 0, 1, 2
                    if (speakingFrame == 0) {
                        // Frame 1: Mouth closed (row 9 filled)
                        isMouthPixel = (r == 9 && c >= 4 && c <= 9);
                        if (isMouthPixel) drawPixel = true;
                    } else if (speakingFrame == 1) {
                        // Frame 2: Slit mouth (row 9 cut out)
                        isMouthPixel = (r == 9 && c >= 4 && c <= 9);
                        if (isMouthPixel) drawPixel = false;
                    } else {
                        // Frame 3: Wide open mouth (rows 8-10 cut out)
                        isMouthPixel = (r >= 8 && r <= 10 && c >= 4 && c <= 9);
                        if (isMouthPixel) drawPixel = false; // hole in the middle
                    }
                } else {
                    // Default smile
                    isMouthPixel = (r == 9 && c >= 4 && c <= 9);
                    // Outside SPEAKING, row 9 columns 4–9 are empty, matching the grid's own zeros
                    // there.
                    if (isMouthPixel) {
                        drawPixel = false; // Default has a subtle hole in row 9
                    }
                }

                // For elements other than eyes and mouth, draw normally
                if (!isEyePixel && !isMouthPixel) {
                    // Any cell that is neither eye nor mouth reverts to its grid character, so
                    // zeros in rows 5–6 outside the gaze columns still show as gaps.
                    drawPixel = (row.charAt(c) == '1');
                }

                if (drawPixel) {
                    float left = startX + c * cellSize;
                    float top = startY + r * cellSize;
                    // Trimming 0.5 px from each cell leaves a thin seam between pixels.
                    float right = left + cellSize - 0.5f;
                    float bottom = top + cellSize - 0.5f;
                    canvas.drawRect(left, top, right, bottom, facePaint);
                }
            }
        }

        // Requests the next frame unconditionally, so the view keeps redrawing while it is shown,
        // even after CLOSING reaches scale 0.
        postInvalidateOnAnimation();
    }
}
