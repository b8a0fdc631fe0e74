/*
 * Holds a fixed pool of sparks, plus a Random and scratch direction, velocity and angle fields
 * that EffectController.burst fills for each spark.
 */
package com.gardelin.config;

import java.util.Random;

import javax.microedition.m3g.Transform;

public final class SparkEmitter {

	public Spark[] particles = null;
	Random random = null;
	
	float[] direction = {1, 0, 0};
	float[] velocity = new float[3];
	
	int angleH;
	int angleV;
	
	public SparkEmitter(final int numSlots) {
		new Transform();
		float[] position = {0, 0, 0};
		
		particles = new Spark[numSlots];
		
		this.random = new Random();
		
		for (int i = 0; i < numSlots; ++i) {
			particles[i] = new Spark();
		}
	}
	
	public final void reset() {
		for (int i = 0, s = particles.length; i < s; ++i) {
			// Negative life keeps getLife() > 0 checks false.
			particles[i].setLife(-1);
		}
	}
}
