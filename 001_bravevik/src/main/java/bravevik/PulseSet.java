/*
 * Creates one PulseTrack per difficulty level and passes every setting to all of them, while
 * giving each track its own rotation offset, starting angle and spin direction.
 */
package bravevik;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

public class PulseSet {
    private PulseTrack[] pulseSet;
    private double difRotation = 0;
    private int count = 0;

    public PulseSet(int difficulty) {
        // Half of an even split of the full circle: for a difficulty of 4 the step is 45 degrees,
        // so the tracks are rotated at 0, 45, 90 and 135 plus the base rotation.
        difRotation = 360.0/difficulty / 2;
        pulseSet = new PulseTrack[difficulty];
        count = difficulty;
        for(int i =0; i < count; ++i)
        {
            pulseSet[i] = new PulseTrack();
            // Odd-indexed tracks start at π/2 and even-indexed ones at 3π/2.
            pulseSet[i].setInitialTheta(Math.PI/2 + (i%2 == 1 ? 0 : Math.PI));
        }
    }

    public void setPathImage(Image image) {
        for(int i = 0; i < count; ++i) { pulseSet[i].setPathImage(image); }
    }

    public void setBallImage(Image image) {
        for(int i = 0; i < count; ++i) { pulseSet[i].setBallImage(image); }
    }

    public void update(int delta) {
        for(int i = 0; i < count; ++i) { pulseSet[i].update(delta); }
    }

    public void drawImage(Graphics g) {
        for(int i = 0; i < count; ++i) { pulseSet[i].drawTrack(g); }
        // Every track is drawn before any ball, so the balls appear on top of all the tracks.
        for(int i = 0; i < count; ++i) { pulseSet[i].drawBall(g); }
    }

    public void setRotation(double rotation) {
        for(int i = 0; i < count; ++i) { pulseSet[i].setRotation(rotation+difRotation*i); }
    }

    public void setPosition(double x, double y) {
        for(int i = 0; i < count; ++i) { pulseSet[i].setPosition(x,y); }
    }

    public void setTrackSpeed(double speed) {
        // The sign flips every two tracks: indexes 0 and 1 get -speed, 2 and 3 get +speed, 4 and 5
        // get -speed again.
        for(int i = 0; i < count; ++i) { pulseSet[i].setTrackSpeed((i/2)%2 == 1 ? speed : -speed); }
    }

    public void setBallSpeed(double speed) {
        for(int i = 0; i < count; ++i) { pulseSet[i].setBallSpeed((i/2)%2 == 1 ? speed : -speed); }
    }
}
