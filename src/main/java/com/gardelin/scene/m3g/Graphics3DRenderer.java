package com.gardelin.scene.m3g;

import com.gardelin.engine.Actor;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.Viewport;
import com.gardelin.scene2.Renderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * M3G-based renderer.
 * Graphics3D.getInstance() follows the MIDP lifecycle:
 *   bindTarget(Graphics) before render(), releaseTarget() after.
 */
public final class Graphics3DRenderer extends Renderer {

    private Graphics3D graphics3D;

    /** Black background, cleared each frame */
    private Background background;

    /**
     * getInstance returns the shared Graphics3D, so only one frame may hold its target at a time.
     */
    public Graphics3DRenderer() {
        graphics3D = Graphics3D.getInstance();
        background = new Background();
        // Opaque black in ARGB: alpha 0xFF, RGB 0.
        background.setColor(0xFF000000);
    }

    /**
     * Call before each frame: bind target and clear.
     */
    public final void begin(Graphics g) {
        // The target must be bound before clear and render, and each begin must be paired with
        // end, or the next bindTarget will fail.
        graphics3D.bindTarget(g);
        graphics3D.clear(background);
    }

    /**
     * Call before rendering each viewpoint camera.
     */
    public final void setCamera(Actor viewpoint) {
        Viewport viewport = viewpoint.viewport;

        // The camera's pose comes from the viewport's own SceneNode transform, so moving that node
        // moves the view.
        graphics3D.setCamera(viewport.camera, viewport.transform);
        graphics3D.setViewport(viewport.originX, viewport.originY, viewport.width, viewport.height);
    }

    /**
     * Call after each frame: flush to screen.
     */
    public final void end() {
        // This must run even after a failed render, since leaving the target bound blocks the next
        // begin.
        graphics3D.releaseTarget();
    }

    /**
     * This only drops references; the shared Graphics3D instance itself stays alive, and any later
     * begin call will throw NullPointerException.
     */
    public final void dispose() {
        if (graphics3D != null) {
            graphics3D = null;
        }
        if (background != null) {
            background = null;
        }
    }

    /** Renders the scene node with the given transform */
    public final void renderScene(SceneNode root, Transform worldTransform) {
        graphics3D.render(root, worldTransform);
    }
}
