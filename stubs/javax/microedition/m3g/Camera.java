// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy;
    float aspect;
    float near;
    float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** Writes the perspective projection matrix and returns PERSPECTIVE (50). */
    public int getProjection(Transform transform) {
        float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
        transform.set(new float[] {
            h / aspect, 0, 0, 0,
            0, h, 0, 0,
            0, 0, (near + far) / (near - far), 2 * near * far / (near - far),
            0, 0, -1, 0});
        // Always PERSPECTIVE here; M3G returns GENERIC before setPerspective.
        return 50;
    }
}
