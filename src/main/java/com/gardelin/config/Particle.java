package com.gardelin.config;

/**
 * Represents a single particle with position, velocity,
 * color, life value and fade rate.
 */
public final class Particle {

	/** Normalized life value ranging 1.0 (fresh) to 0.0 (dead). */
	private float life;
	/** Amount subtracted from life per frame. */
	private float fadeRate;
	/** Velocity vector {dx,dy,dz}. */
	private float[] velocity;
	/** Position vector {x,y,z}. */
	private float[] position;
	/** RGB color value. */
	private int color;
	
	/** Creates a dead particle ready for reuse. */
	public Particle() {
		// Negative life marks the slot free, so ParticleSystem.emit can claim it at once.
		life = -1.0f;		// Dead
		fadeRate = 0;
		velocity = new float[] {0,0,0};
		position = new float[] {0,0,0};
		color = 0xffffff;
	}
	
	final void setLife(float life) { this.life = life; }
	final float getLife() { return life; }
	
	/**
	 * Copies into the existing array instead of keeping the caller's reference; the source needs
	 * at least three elements.
	 */
	final void setVelocity(float[] velocity) { System.arraycopy(velocity, 0, this.velocity, 0, this.velocity.length); }
	/**
	 * Returns the live array, so writes through it move the particle directly.
	 */
	final float[] getVelocity() { return velocity; }
	
	final void setPosition(float[] position) { System.arraycopy(position, 0, this.position, 0, this.position.length); }
	final float[] getPosition() { return position; }
	
	final void setColor(int color) { this.color = color; }
	final int  getColor() { return color; }
	
	public final void setFadeRate(float fadeRate) { this.fadeRate = fadeRate; }
	public final float getFadeRate() { return fadeRate; }
}
