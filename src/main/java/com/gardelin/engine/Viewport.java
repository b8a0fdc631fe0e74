package com.gardelin.engine;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * A viewport is a camera node that follows a walker actor and provides the
 * rendering pipeline with projection and view transforms.
 *
 */
public class Viewport extends Walker {

    /** Camera mode when the viewport is driven by an actor. */
    public static final byte MODE_ACTOR = 1;

    /** Default near clipping plane distance. */
    public static final float NEAR_PLANE = 0.1f;

    /** Default far clipping plane distance. */
    public static final float FAR_PLANE = 100.0f;

    /** Default vertical field of view in degrees. */
    public static final float FOV_Y = 60.0f;

    public int originX;
    public int originY;
    public int width;
    public int height;

    public Camera camera;
    public float nearPlane;
    public float farPlane;
    public float fieldOfView;
    public float angleX;
    public float angleY;
    public float angleZ;

    private Transform inverseWorld;
    private Transform projection;
    private Transform viewProjection;

    public byte cameraMode;

    public float velocityX;
    public float velocityY;
    public float velocityZ;
    /**
     * Default camera pivot; resetCamera moves the viewport to (0, pivotX, pivotY).
     */
    public float pivotX = 50.0F;
    public float pivotY = 60.0F;
    public float offsetZ = 0.0F;
    public int   slotCount = 0;
    public int originOffset = 50;
    public int slotStride = 240;
    public int updateCounter = 220;
    public int slotTable = 0;
    public float verticalOffset = 0.0F;
    public int bounds = 0;
    /** Camera mode (walk cell id), key-remap mode and current yaw of the follow camera. */
    public int marginX, marginY;
    public float marginZ;
    public Viewport() {
    	connect();
    }
    
    public Viewport(Actor actor) {
    	super();
    	connect();
    }
    
    /** Sets up the camera, matrices and default coordinates. */
    private void connect() {
        new Transform();
        
        originX = 0;
        originY = 0;
        // Assumes Engine.canvas is set before any viewport is built, or this throws.
        width = Engine.canvas.getWidth();
        height = Engine.canvas.getHeight();
        nearPlane = NEAR_PLANE;
        farPlane = FAR_PLANE;
        fieldOfView = FOV_Y;
 
        cameraMode = MODE_ACTOR;
        camera = new Camera();
        // Aspect ratio is width divided by height as floats; for example, 240 by 320 gives 0.75.
        camera.setPerspective(fieldOfView, (float) width / height, nearPlane, farPlane);
        inverseWorld = new Transform();
        projection = new Transform();
        viewProjection = new Transform();
    }

    /** Sets the screen viewport rectangle. */
    public final void setViewport(int x, int y, int w, int h) {
        // Only the stored rectangle changes; the camera's perspective is not rebuilt here.
        originX = x;
        originY = y;
        width = w;
        height = h;
    }

    /** Rebuilds the projection and view-projection matrices. */
    public final void updateTransform() {
        // The world transform must be refreshed first so the inverse below matches the current
        // position.
        super.updateTransform();
        camera.getProjection(projection);
        // Compute the inverse of the camera world transform
        inverseWorld.set(transform);
        inverseWorld.invert();
        // VP = P * V
        viewProjection.set(projection);
        // postMultiply gives projection times inverse world, so points go through the view first
        // and then the projection.
        viewProjection.postMultiply(inverseWorld);
     }

    /** Receives a float array (no-op in base). */
    public void applyMatrix(float[] out) {

    }

    /** No-op in base. */
    public final void updateCell() {

    }

    /** Called with a camera mode (no-op in base). */
    public void onModeChanged(int mode) {
    }

}
