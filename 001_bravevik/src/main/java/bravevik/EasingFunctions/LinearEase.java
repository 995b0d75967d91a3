/*
 * Moves at a constant rate, so progress equals the fraction of the duration that has elapsed after
 * the delay.
 */
package bravevik.EasingFunctions;

public class LinearEase extends EasingFunction{

	public LinearEase(double startValue, double endValue, int msDuration) {
		super(startValue, endValue, msDuration);
	}
	
	@Override
	protected double GetNormalizedValue(double normalizedTime){
		return normalizedTime;
	}
}
