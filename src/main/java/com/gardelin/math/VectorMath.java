package com.gardelin.math;

import java.util.Random;

import javax.microedition.m3g.Transform;

/**
 * VectorMath provides static functions for performing common Vector Math.
 */
public final class VectorMath {

	static {
		float[] zeroVector = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	}
	// shared scratch vectors
	public static float[] tmpVecA = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	public static float[] tmpVecB = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	public static float[] tmpVecC = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };

	// -- fields
	private static float DEG_TO_RAD = 0.01745328f;
	public static Random random = new Random();
	/**
	 * One shared Transform, so the rotate methods overwrite it and are not reentrant.
	 */
	public static Transform transform = new Transform();

	/**
	 * DEG_TO_RAD is a constant for multiplying any degree value by, to convert
	 * it to a radian value. For example, DEG_TO_RAD * (-90.0f) is about
	 * (-PI / 2) because -90.0f * PI / 180.0f = -PI / 2
	 */
	public static float getDegToRad() {
		return DEG_TO_RAD;
	}

	/**
	 * Only checks the upper bound, so any negative value counts as near zero; meant for squared
	 * lengths.
	 */
	public final static boolean isNearZero(float value) {
		// For squared lengths this means a length below about 0.00316.
		return value < 0.00001f;
	}

	public final static boolean isNearZeroAbs(float value) {
		if (value < 0.0f) {
			value = -value;
		}
		return value < 0.00001f;
	}

	/**
	 * Scales the x and z components of the vector by value, the result is
	 * placed in result.
	 */
	public final static void scaleXZ(float[] vec, float value, float[] result) {
		// Index 1 of result is left as it was.
		result[0] = vec[0] * value;
		result[2] = vec[2] * value;
	}

	/**
	 * Scales the vector of 3 components by value, the result is placed in
	 * result.
	 */
	public final static void scale(float[] vec, float value, float[] result) {
		result[0] = vec[0] * value;
		result[1] = vec[1] * value;
		result[2] = vec[2] * value;
	}

	/**
	 * Subtracts a from b, places result in result.
	 */
	public final static void subtract(float[] a, float[] b, float[] result) {
		// Note the order: the result is b minus a, e.g. a=(1,0,0), b=(4,0,0) gives (3,0,0).
		result[0] = b[0] - a[0];
		result[1] = b[1] - a[1];
		result[2] = b[2] - a[2];
	}

	/**
	 * Subtracts the x, z components of a from b, places result in result.
	 */
	public final static void subtractXZ(float[] a, float[] b, float[] result) {
		result[0] = b[0] - a[0];
		result[2] = b[2] - a[2];
	}

	/**
	 * Adds the x, z components of 2 vectors, places result in result.
	 */
	public final static void addXZ(float[] a, float[] b, float[] result) {
		result[0] = b[0] + a[0];
		result[2] = b[2] + a[2];
	}

	/**
	 * Calculates the scalar dot product of the x, z components of 2 vectors.
	 */
	public final static float dotXZ(float[] a, float[] b) {
		return (a[0] * b[0] + a[2] * b[2]);
	}

	/**
	 * Returns the squared length of the given vector of 3 components.
	 */
	public final static float lengthSquared(float[] vec) {
		return vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
	}

	/**
	 * Returns the squared length of the given vector. ie. (x*x + z*z)
	 */
	public final static float lengthSquaredXZ(float[] vec) {
		return vec[0] * vec[0] + vec[2] * vec[2];
	}

	/**
	 * Returns the squared distance between the x, z components of 2 vectors,
	 * ie. xDiff*xDiff + zDiff*zDiff.
	 */
	public final static float distanceSquaredXZ(float[] a, float[] b) {
		float xDiff = a[0] - b[0];
		float zDiff = a[2] - b[2];
		return xDiff * xDiff + zDiff * zDiff;
	}

	/**
	 * Returns the length of the given vector x,z components.
	 */
	public final static float lengthXZ(float[] vec) {
		return (float) Math.sqrt(vec[0] * vec[0] + vec[2] * vec[2]);
	}

	/**
	 * Vector is returned as a unit vector.
	 * 
	 * @return the length of the vector before normalization
	 */
	public final static float normalize(float[] vec) {
		// Vectors shorter than about 0.00316 are left unchanged and 0 is returned.
		float length = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
		if (isNearZero(length)) {
			return 0.0f;
		} else {
			length = (float) Math.sqrt(length);
			// Multiplying by one inverse saves two divisions; e.g. (3,0,4) has length 5 and
			// becomes (0.6,0,0.8).
			float invLength = (float) (1.0d / length);
			vec[0] *= invLength;
			vec[1] *= invLength;
			vec[2] *= invLength;
			return length;
		}
	}

	/**
	 * Vector is returned as a unit vector.
	 * 
	 * @return the length of the vector before normalization
	 */
	public final static float normalizeXZ(float[] vec) {
		float length = vec[0] * vec[0] + vec[2] * vec[2];
		if (isNearZero(length)) {
			return 0.0f;
		} else {
			length = (float) Math.sqrt(length);
			float invLength = (float) (1.0d / length);
			vec[0] *= invLength;
			vec[2] *= invLength;
			return length;
		}
	}

	/**
	 * Vector is returned in the result as a unit vector.
	 * 
	 * @return the length of the vector before normalization
	 */
	public final static float normalizeXZInto(float[] result, float[] vec) {
		// When the length is near zero, result is not written and 0 is returned.
		float length = vec[0] * vec[0] + vec[2] * vec[2];
		if (isNearZero(length)) {
			return 0.0f;
		} else {
			length = (float) Math.sqrt(length);
			float invLength = (float) (1.0d / length);
			result[0] = vec[0] * invLength;
			result[2] = vec[2] * invLength;
			return length;
		}
	}

	/**
	 * Computes the cross product of 2 vector objects, places result in result.
	 */
	public final static void cross(float[] vecA, float[] vecB, float[] result) {
		result[0] = vecA[1] * vecB[2] - vecA[2] * vecB[1];
		result[1] = vecA[2] * vecB[0] - vecA[0] * vecB[2];
		result[2] = vecA[0] * vecB[1] - vecA[1] * vecB[0];
	}

	/**
	 * Returns the y component of the cross product of 2 vector objects. Uses
	 * only the x, z components.
	 */
	public final static float crossXZ(float[] vecA, float[] vecB) {
		// Positive when vecB lies counter-clockwise from vecA seen from +y in a right-handed
		// frame; e.g. a=(1,0,0), b=(0,0,-1) gives 1.
		return vecA[2] * vecB[0] - vecA[0] * vecB[2];
	}

	public final static float clamp(float value, float min, float max) {
    	// Values within range pass through.
    	if (value > max) {
            value =  max;
    	} else if (value < min) {
    	    value = min;
    	}
    	return value;
	}

	/*
	 * Builds an integer argb color from the given red, green, blue and alpha.
	 */
	public static int buildColor(int red, int green, int blue, int alpha) {
		// Alpha goes in the top byte, e.g. (246, 73, 208, 255) gives 0xFFF649D0.
		return red << 16 | green << 8 | blue | alpha << 24;
	}

	public static void rotateAboutAxis(float[] vec, float[] axis, float angle) {
		// Resetting first keeps rotations from adding up across calls.
		transform.setIdentity();
		// The angle is in degrees, as in M3G postRotate; the axis should not be zero.
		transform.postRotate(angle, axis[0], axis[1], axis[2]);
		// A w of 0 makes the transform treat vec as a direction, so translation is ignored; vec
		// needs four elements.
		vec[3] = 0.0f;
		transform.transform(vec);
	}

	public static void rotateAroundPoint(float[] result, float[] vec, float[] point,
			float angle) {
		result[0] = vec[0];
		result[1] = vec[1];
		result[2] = vec[2];
		// With w set to 0 the result is only rotated about an axis through the origin along point,
		// not moved around point.
		result[3] = 0;
		transform.setIdentity();
		transform.postRotate(angle, point[0], point[1], point[2]);
		transform.transform(result);
	}
}
