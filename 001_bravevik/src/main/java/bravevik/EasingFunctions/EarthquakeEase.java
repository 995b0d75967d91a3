/*
 * Produces a shaking motion whose swing shrinks linearly over the run and comes to rest at the
 * start value.
 */
package bravevik.EasingFunctions;

public class EarthquakeEase extends EasingFunction{

	public EarthquakeEase(int startValue, int endValue, int msDuration) {
		super(startValue, endValue, msDuration);
	}

	@Override
	protected double GetNormalizedValue(double normalizedTime){
		double dampeningFactor = 1 - normalizedTime;

		// Since sin(π + x) is -sin x, the bracket runs 0 to 1 through seven cycles; t = 0 gives
		// 0.5 and t = 1 gives 0.
		return dampeningFactor * (0.5f + Math.sin(Math.PI + normalizedTime * 14 * Math.PI) / 2);
	}
}
