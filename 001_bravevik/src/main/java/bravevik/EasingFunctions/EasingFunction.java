/*
 * Base for time-driven tweens: each subclass maps normalized time from 0 to 1 to a progress
 * fraction, and this class scales that fraction between the start and end values. Callers
 * construct the tween, call Begin, feed frame deltas through Update and read GetCurrentValue.
 * Elapsed time includes the start delay, so the curve only advances once the delay has passed.
 * Finish jumps straight to the end, while Reset rewinds and leaves the tween stopped.
 */
package bravevik.EasingFunctions;

import org.newdawn.slick.GameContainer;

public abstract class EasingFunction {
	private double startValue;
	private double endValue;
	protected int msTotalDuration;
	protected int msElapsedDuration;

	public int animationStartDelay;
	public int getAnimationStartDelay() {return animationStartDelay;}
	public void setAnimationStartDelay(int animationStartDelay) {this.animationStartDelay = animationStartDelay;}

	public double GetCurrentValue(){
		if (msElapsedDuration < getAnimationStartDelay()) {
			return startValue;
		}
		// This guard keeps a zero duration out of the division below and snaps straight to the end
		// value.
		if (msTotalDuration == 0) {
			return endValue;
		}

		// With start 0, end 100, duration 1000, delay 200 and 700 ms elapsed, normalized time is
		// 500 / 1000 = 0.5, so a LinearEase returns 50.
		return startValue + ((endValue - startValue) * GetNormalizedValue(((double)(msElapsedDuration - getAnimationStartDelay())/ msTotalDuration)));
	}

	protected abstract double GetNormalizedValue(double normalizedTime);

	public boolean isStarted;
	public boolean getIsStarted() {return isStarted;}
	private void setIsStarted(boolean isStarted) {this.isStarted = isStarted;}

	public boolean isFinished;
	public boolean getIsFinished() {return isFinished;}
	private void setIsFinished(boolean isFinished) {this.isFinished = isFinished;}
	
	public EasingFunction(double startValue, double endValue, int msDuration){
		this.startValue = startValue;
		this.endValue = endValue;
		this.msTotalDuration = msDuration;

		Reset();
	}

	public void Begin() {
		this.Reset();
		setIsStarted(true);
	}

	public void Update(GameContainer gc, int delta){
		if (getIsStarted() && getIsFinished() == false) {
			// Clamping elapsed time to duration plus delay makes the equality test below hit
			// exactly, even when a large delta overshoots the end.
			msElapsedDuration = Math.min(msElapsedDuration + delta, msTotalDuration + getAnimationStartDelay());

			if (msElapsedDuration - getAnimationStartDelay() == msTotalDuration) {
				setIsFinished(true);
			}
		}
	}
	
	public final void Reset(){
		msElapsedDuration = 0;

		setIsStarted(false);
		setIsFinished(false);
	}
	
	public void Finish(){
		msElapsedDuration = msTotalDuration + getAnimationStartDelay();
		
		setIsFinished(true);
	}
}
