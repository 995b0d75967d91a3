/*
 * Eases out quadratically, fast at first and slowing to a stop; at t = 0.5 it is already 0.75 of
 * the way.
 */
package bravevik.EasingFunctions;

public class QuadraticEase extends EasingFunction{

	public QuadraticEase(double startValue, double endValue, int msDuration) {
		super(startValue, endValue, msDuration);
	}
	
	@Override
	protected double GetNormalizedValue(double normalizedTime){
		// Quadratic Ease Function
		return 1 - (1 - normalizedTime) * (1 - normalizedTime);
	}
}
