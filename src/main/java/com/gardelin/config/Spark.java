/*
 * Moves one spark toward the target passed to each update call. While delay counts down, it
 * accelerates by 0.008 of the gap and keeps that momentum. After that, it closes 30% of the
 * remaining gap per call. It counts as alive while life is above zero and dies once it is within
 * the threshold on all three axes.
 */
package com.gardelin.config;

public final class Spark {
	// Starts dead.
	private float life = 0.0f;
	
	private float[] velocity = new float[] {0,0,0};
	private float[] position = new float[] {0,0,0};
	
	private float[] target = new float[] {0,0,0}; 
	
	private float threshold = 5.0f;
	public int delay = 0;

	public Spark() { 
		float[] velocity = new float[] {0,0,0};
		this.threshold = 5.0f;
		this.delay = 0;
	}
	
	final void setLife(float life) { this.life = life; }
	public final float getLife() { return life; }
	
	final void setVelocity(float[] velocity) { System.arraycopy(velocity, 0, this.velocity, 0, this.velocity.length); }
	
	public final void update(float[] target){
		if (this.delay > 0)
		{
			this.delay--;
			
			// Accelerate toward the target
			velocity[0] += (target[0] - position[0]) * 0.008f;
			// Example: from rest with a gap of 100 on x, the first call gives velocity 0.8 and
			// moves 0.8. Velocity is not damped, so it keeps building over the delay calls.
			velocity[1] += (target[1] - position[1]) * 0.008f;
			velocity[2] += (target[2] - position[2]) * 0.008f;
			position[0] += velocity[0];
			position[1] += velocity[1];
			position[2] += velocity[2];
		}
		else
		{
			// Example: a 100-unit gap becomes 70, 49, 34.3 and so on, and drops under 5 after nine
			// calls.
			position[0] += (target[0] - position[0]) * .3f;
			position[1] += (target[1] - position[1]) * .3f;
			position[2] += (target[2] - position[2]) * .3f;
		}
		
		// A spark inside the threshold of the target dies.
		if (Math.abs(position[0] - target[0]) < this.threshold &&  
	        Math.abs(position[1] - target[1]) < this.threshold &&
	        Math.abs(position[2] - target[2]) < this.threshold)
		{
			this.life = 0f; // Kills the spark once it is near the target
		}
	}
	
	public final float[] getPosition() { return position; }
	final void setPosition(float[] position) { System.arraycopy(position, 0, this.position, 0, this.position.length); }
	final void setTarget(float[] target) { System.arraycopy(target, 0, this.target, 0, this.target.length); }
}
