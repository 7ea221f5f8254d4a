/*
 * Animation interpolator that starts at 0 and bounces toward 1. The amplitude value slows how fast
 * each swing dies away, and the frequency value sets how quickly the swings come.
 */
package dalrebex.partner.Models;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {
    double mAmplitude = 1;
    double mFrequency = 10;

    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // damped cosine: oscillates around 1 with decaying amplitude
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
