/*
 * Moves in equal jumps instead of continuously, holding each level until the next step boundary is
 * reached.
 */
package bravevik.EasingFunctions;

public class LinearStepEase extends EasingFunction {
    private int numSteps;

    public LinearStepEase(double startValue, double endValue, int msDuration, int numSteps) {
        super(startValue, endValue, msDuration);
        this.numSteps = numSteps;
    }

    @Override
    protected double GetNormalizedValue(double normalizedTime){
        // With 4 steps, t = 0.6 floors to 2 / 4 = 0.5, and the full end value is reached only at t
        // = 1.
        return Math.floor(numSteps * normalizedTime) / numSteps;
    }

}
