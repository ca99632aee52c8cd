// Stand-in for the Leonids particle library (not served here; the app uses it under this name): a one-shot burst
// from the centre of a view, drawn in an overlay added to the activity's content view. Each particle moves by
// its random speed plus the acceleration, rotates, is changed by the modifiers and fades out at the end of its
// life; when the time to live has passed the overlay removes itself. Speeds are in px/ms, accelerations in
// px/ms^2, the rotation speed in degrees per second.
package com.elvalia.leonidas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The builder setters return the same instance for chaining, and oneShot draws each particle's
 * starting speeds and rotation from their ranges, so those setters must come before it; the count
 * is capped at maxParticles. On each animator tick, update recomputes every particle from its age
 * alone (position as start + v·t + a·t²/2), so skipped frames do not add up errors. The modifiers
 * run after the built-in fade and can overwrite its alpha.
 */
public class ParticleSystem {
    private final Activity mActivity;
    private final int mMaxParticles;
    private final Drawable mDrawable;
    private final long mTimeToLive;
    private final List<ParticleModifier> mModifiers = new ArrayList<>();
    private final Random mRandom = new Random();
    private float mSpeedMinX, mSpeedMaxX, mSpeedMinY, mSpeedMaxY;
    private float mAccelerationX, mAccelerationY;
    private float mRotationMin, mRotationMax;
    private float mRotationSpeed;
    private long mFadeOut;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        mActivity = activity;
        mMaxParticles = maxParticles;
        mDrawable = activity.getDrawable(drawableRedId).mutate();
        mTimeToLive = timeToLive;
        float density = activity.getResources().getDisplayMetrics().density;
        int width = mDrawable.getIntrinsicWidth() > 0 ? mDrawable.getIntrinsicWidth() : (int) (16 * density);
        int height = mDrawable.getIntrinsicHeight() > 0 ? mDrawable.getIntrinsicHeight() : (int) (16 * density);
        mDrawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
    }

    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        mSpeedMinX = speedMinX;
        mSpeedMaxX = speedMaxX;
        mSpeedMinY = speedMinY;
        mSpeedMaxY = speedMaxY;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        mAccelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        mAccelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        mRotationMin = minAngle;
        mRotationMax = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        mRotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds) {
        mFadeOut = milliseconds;
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        mModifiers.add(modifier);
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        final ViewGroup root = (ViewGroup) mActivity.findViewById(android.R.id.content);
        int[] rootPosition = new int[2];
        int[] emitterPosition = new int[2];
        root.getLocationInWindow(rootPosition);
        emitter.getLocationInWindow(emitterPosition);
        float x = emitterPosition[0] - rootPosition[0] + emitter.getWidth() / 2f;
        float y = emitterPosition[1] - rootPosition[1] + emitter.getHeight() / 2f;
        List<Particle> particles = new ArrayList<>();
        for (int i = 0; i < Math.min(numParticles, mMaxParticles); i++) {
            particles.add(new Particle(x, y, random(mSpeedMinX, mSpeedMaxX), random(mSpeedMinY, mSpeedMaxY),
                    random(mRotationMin, mRotationMax)));
        }
        final Overlay overlay = new Overlay(mActivity, particles);
        overlay.update(0);
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(mTimeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> overlay.update((long) (animation.getAnimatedFraction() * mTimeToLive)));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.removeView(overlay);
            }
        });
        animator.start();
    }

    private float random(float min, float max) {
        return min + mRandom.nextFloat() * (max - min);
    }

    private class Overlay extends View {
        private final List<Particle> mParticles;

        Overlay(Context context, List<Particle> particles) {
            super(context);
            mParticles = particles;
        }

        void update(long ms) {
            for (Particle p : mParticles) {
                p.x = p.startX + p.speedX * ms + mAccelerationX * ms * ms / 2f;
                p.y = p.startY + p.speedY * ms + mAccelerationY * ms * ms / 2f;
                p.rotation = p.startRotation + mRotationSpeed * ms / 1000f;
                long left = mTimeToLive - ms;
                p.alpha = mFadeOut > 0 && left < mFadeOut ? (int) (255 * Math.max(0, left) / mFadeOut) : 255;
                for (ParticleModifier modifier : mModifiers) {
                    modifier.apply(p, ms);
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle p : mParticles) {
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rotation);
                canvas.scale(p.scale, p.scale);
                mDrawable.setAlpha(p.alpha);
                mDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
