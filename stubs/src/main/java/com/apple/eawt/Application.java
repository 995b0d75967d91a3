package com.apple.eawt;

import java.awt.Image;

/**
 * Stand-in for the macOS-only class that Game calls when Settings.isMac: this JDK lacks it.
 * It is used at compile time only and is not packaged with the game.
 */
public class Application {
    private static final Application instance = new Application();

    public static Application getApplication() {
        return instance;
    }

    public void setDockIconImage(Image image) {
    }
}
