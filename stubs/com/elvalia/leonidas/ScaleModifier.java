// Stand-in for the Leonids particle library's ScaleModifier (not served here): scales a particle linearly from
// initialValue to finalValue between startMilis and endMilis, holding the end values outside that window.
package com.elvalia.leonidas;

public class ScaleModifier implements ParticleModifier {
    private final float mInitialValue;
    private final float mFinalValue;
    private final long mStartTime;
    private final long mEndTime;

    public ScaleModifier(float initialValue, float finalValue, long startMilis, long endMilis) {
        mInitialValue = initialValue;
        mFinalValue = finalValue;
        mStartTime = startMilis;
        mEndTime = endMilis;
    }

    @Override
    public void apply(Particle particle, long milliseconds) {
        if (milliseconds <= mStartTime) {
            particle.scale = mInitialValue;
        } else if (milliseconds >= mEndTime) {
            particle.scale = mFinalValue;
        } else {
            float fraction = (milliseconds - mStartTime) / (float) (mEndTime - mStartTime);
            particle.scale = mInitialValue + (mFinalValue - mInitialValue) * fraction;
        }
    }
}
