package bravevik;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

/**
 * A straight track centred on a position and turned by a rotation in degrees, with a ball that
 * swings along it: the ball sits at sin(theta) of half the track's length from the centre. The
 * track turns at trackSpeed degrees per second and theta grows at ballSpeed radians per second.
 */
public class PulseTrack {
    private Image pathImage;
    private Image ballImage;
    private double x = 0;
    private double y = 0;
    private double rotation = 0;
    private double theta = 0;
    private double trackSpeed = 0;
    private double ballSpeed = 0;

    public PulseTrack() {
    }

    public void setInitialTheta(double theta) { this.theta = theta; }

    public void setPathImage(Image image) { pathImage = image; }

    public void setBallImage(Image image) { ballImage = image; }

    public void setRotation(double rotation) { this.rotation = rotation; }

    public void setPosition(double x, double y) { this.x = x; this.y = y; }

    public void setTrackSpeed(double speed) { trackSpeed = speed; }

    public void setBallSpeed(double speed) { ballSpeed = speed; }

    public void update(int delta) {
        rotation += trackSpeed * delta / 1000.0;
        theta += ballSpeed * delta / 1000.0;
    }

    public void drawTrack(Graphics g) {
        g.pushTransform();
        g.rotate((float)x, (float)y, (float)rotation);
        g.drawImage(pathImage, (float)x - pathImage.getWidth() / 2.0f, (float)y - pathImage.getHeight() / 2.0f);
        g.popTransform();
    }

    public void drawBall(Graphics g) {
        double distance = Math.sin(theta) * pathImage.getWidth() / 2.0;
        g.pushTransform();
        g.rotate((float)x, (float)y, (float)rotation);
        g.drawImage(ballImage, (float)(x + distance) - ballImage.getWidth() / 2.0f, (float)y - ballImage.getHeight() / 2.0f);
        g.popTransform();
    }
}
