package com.gardelin.scene2;

import com.gardelin.engine.Actor;
import com.gardelin.engine.SceneNode;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

/**
 * Rendering abstraction for the Scene graph.
 */
public abstract class Renderer {

    /**
     * Initialize rendering context.
     * Called before renderScene.
     *
     * @param g  Graphics to render into
     */
    public abstract void begin(Graphics g);

    /**
     * Set up the camera for a given viewport (actor perspective).
     */
    public abstract void setCamera(Actor viewport);

    /**
     * Render the scene graph from the viewport perspective.
     *
     * @param sceneNode  The root scene node to render
     * @param transform  World transform from viewport perspective
     */
    public abstract void renderScene(SceneNode sceneNode, Transform transform);

    /**
     * Finish rendering.
     */
    public abstract void end();

    /**
     * Dispose all resources.
     */
    public abstract void dispose();
}
