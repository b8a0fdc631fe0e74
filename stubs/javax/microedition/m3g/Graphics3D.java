// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Accepts the calls; clear fills the viewport with the background colour, render draws nothing. */
public class Graphics3D {
    private static Graphics3D instance;

    Object target;
    Background background;
    Camera camera;
    Transform cameraTransform;
    int viewportX;
    int viewportY;
    int viewportWidth;
    int viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Rebinding replaces the target silently; M3G throws while one is still bound.
     */
    public void bindTarget(Object target) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    /** Fills the bound target's viewport with the background's colour (black without one). */
    public void clear(Background background) {
        this.background = background;
        if (target instanceof Graphics) {
            ((Graphics) target).setColor(background == null ? 0 : background.color);
            ((Graphics) target).fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        }
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void render(Node node, Transform transform) {
    }
}
