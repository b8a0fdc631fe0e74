// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

/** Translation T, orientation R (quaternion), scale S and general matrix M; composite T R S M. */
public abstract class Transformable extends Object3D {
    float[] translation = new float[3];
    float[] orientation = {0.0f, 0.0f, 0.0f, 1.0f};
    float[] scale = {1.0f, 1.0f, 1.0f};
    Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        translation[0] += tx;
        translation[1] += ty;
        translation[2] += tz;
    }

    /**
     * M3G throws IllegalArgumentException for an array shorter than three, but here arraycopy
     * throws ArrayIndexOutOfBoundsException instead.
     */
    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void scale(float sx, float sy, float sz) {
        scale[0] *= sx;
        scale[1] *= sy;
        scale[2] *= sz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        setQuat(orientation, angle, ax, ay, az);
    }

    /** Multiplies the orientation by the rotation on the right. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = new float[4];
        setQuat(r, angle, ax, ay, az);
        float x = orientation[0], y = orientation[1], z = orientation[2], w = orientation[3];
        orientation[0] = w * r[0] + x * r[3] + y * r[2] - z * r[1];
        orientation[1] = w * r[1] - x * r[2] + y * r[3] + z * r[0];
        orientation[2] = w * r[2] + x * r[1] - y * r[0] + z * r[3];
        orientation[3] = w * r[3] - x * r[0] - y * r[1] - z * r[2];
    }

    /** Writes angle (degrees) and axis. */
    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1.0f, Math.min(1.0f, orientation[3]));
        float s = (float) Math.sqrt(1.0f - w * w);
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
        for (int i = 0; i < 3; i++) {
            angleAxis[i + 1] = s == 0.0f ? 0.0f : orientation[i] / s;
        }
    }

    static void setQuat(float[] q, float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            q[0] = q[1] = q[2] = 0.0f;
            q[3] = 1.0f;
            return;
        }
        // setOrientation and postRotate in M3G throw IllegalArgumentException for a zero axis with
        // a nonzero angle, but here len is 0 and the x, y and z components become NaN.
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        double half = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(half) / len;
        q[0] = ax * s;
        q[1] = ay * s;
        q[2] = az * s;
        q[3] = (float) Math.cos(half);
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.postRotateQuat(orientation[0], orientation[1], orientation[2], orientation[3]);
        transform.postScale(scale[0], scale[1], scale[2]);
        transform.postMultiply(matrix);
    }

    void applyProperty(int property, float[] value, int components) {
        if (property == 268) { // ORIENTATION: quaternion (x, y, z, w), normalized
            float n = (float) Math.sqrt(value[0] * value[0] + value[1] * value[1] + value[2] * value[2] + value[3] * value[3]);
            for (int i = 0; i < 4 && n > 0.0f; i++) {
                orientation[i] = value[i] / n;
            }
        } else if (property == 270) { // SCALE: one uniform or three components
            for (int i = 0; i < 3; i++) {
                scale[i] = value[components == 1 ? 0 : i];
            }
        } else if (property == 275) { // TRANSLATION
            System.arraycopy(value, 0, translation, 0, 3);
        }
    }

    void duplicated(Object3D original) {
        translation = (float[]) translation.clone();
        orientation = (float[]) orientation.clone();
        scale = (float[]) scale.clone();
        matrix = new Transform(matrix);
    }
}
