// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    // interpolation: 176 LINEAR, 177 SLERP, 178 SPLINE, 179 SQUAD, 180 STEP; repeat: 192 CONSTANT, 193 LOOP
    int interpolation;
    int repeatMode = 192;
    int components;
    int[] times;
    float[][] values;
    int duration;
    int validFirst;
    int validLast;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        this.interpolation = interpolation;
        components = numComponents;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
        validLast = numKeyframes - 1;
    }

    public void setKeyframe(int index, int time, float[] value) {
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, components);
    }

    /**
     * Any value is stored, zero or negative too; M3G's KeyframeSequence throws
     * IllegalArgumentException for a duration of zero or less.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    /** Writes the value at sequence time t into out. */
    void sample(float t, float[] out) {
        int first = validFirst, last = validLast;
        if (repeatMode == 193 && duration > 0) {
            t %= duration;
            if (t < 0) {
                t += duration;
            }
        }
        int a = last, b = first;
        float ta = times[last], tb = times[first] + duration;
        if (repeatMode != 193 && t <= times[first]) {
            a = b = first;
        } else if (repeatMode != 193 && t >= times[last]) {
            a = b = last;
        } else {
            for (int i = first; i < last; i++) {
                if (t >= times[i] && t < times[i + 1]) {
                    a = i;
                    b = i + 1;
                    ta = times[i];
                    tb = times[i + 1];
                }
            }
            if (a == last && t < times[first]) {
                ta -= duration;
            }
        }
        float s = (a == b || interpolation == 180 || tb == ta) ? 0.0f : (t - ta) / (tb - ta);
        float[] va = values[a], vb = values[b];
        // SQUAD keys get a plain slerp here and SPLINE keys a straight line, whereas M3G fits
        // curves through the neighbouring keyframes.
        if (interpolation == 177 || interpolation == 179) {
            slerp(va, vb, s, out);
        } else {
            for (int i = 0; i < components; i++) {
                out[i] = va[i] + (vb[i] - va[i]) * s;
            }
        }
    }

    static void slerp(float[] a, float[] b, float s, float[] out) {
        float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        float sign = dot < 0.0f ? -1.0f : 1.0f;
        dot *= sign;
        float wa = 1.0f - s, wb = s;
        if (dot < 0.9995f) {
            double th = Math.acos(dot), sin = Math.sin(th);
            wa = (float) (Math.sin((1.0f - s) * th) / sin);
            wb = (float) (Math.sin(s * th) / sin);
        }
        for (int i = 0; i < 4; i++) {
            out[i] = wa * a[i] + wb * sign * b[i];
        }
    }
}
