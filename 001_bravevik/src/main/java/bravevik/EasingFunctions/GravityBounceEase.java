/*
 * Accelerates from the start value to the end value by the midpoint, then returns to the start
 * while slowing, like a drop onto the end value and a rebound.
 */
package bravevik.EasingFunctions;

public class GravityBounceEase extends EasingFunction{

	public GravityBounceEase(double startValue, double endValue, int msDuration) {
		super(startValue, endValue, msDuration);
	}
	
	@Override
	protected double GetNormalizedValue(double normalizedTime){
		// Rises to 1 at the midpoint, then falls back to 0
		
		if (normalizedTime < 0.5) {
			return 4 * normalizedTime * normalizedTime;
		} else {
			// At t = 0.75 this gives 4 × 0.0625 = 0.25 of the way to the end value.
			return 4 * (normalizedTime - 1) * (normalizedTime - 1);
		}
	}
}
