/*
 * Drives a burst effect: burst launches each spark of a two-spark emitter from one point with a
 * random upward velocity, and each update call steers the live sparks toward the given position,
 * drops a particle at each live spark and advances the particles. The particle system holds four
 * particles, so no more than four puffs show at once.
 */
package com.gardelin.config;

import javax.microedition.m3g.Node;

public final class EffectController {
    public SparkEmitter emitter;
    public ParticleSystem system;
    
    private float[] pos; 
    
    public EffectController(int frameWidth, int frameHeight, Node parent) {
    	if (this.emitter == null) {
	    	this.emitter = new SparkEmitter(2);
	    }
    	if (this.system == null) {
    		system = new ParticleSystem(parent, 2, 2);
	    }
    	this.pos = new float[3];
    }
    
    public final void burst(float tX, float tY, float tZ) {
    	this.pos[0] = tX;
    	this.pos[1] = tY;
    	this.pos[2] = tZ;

    	SparkEmitter e = this.emitter;
    	/** Sets the trident particles. **/
	    for (int i = 0; i < this.emitter.particles.length; ++i)
	    {
	    	Spark tride = this.emitter.particles[i];
	    	float[] position = this.pos;
		
			// Target and position are copied into the spark, so each spark keeps its own values.
			tride.setLife(1f);
			tride.setTarget(position); 
			tride.setPosition(position);
			tride.delay = 30; // Aplica o delay: troços se espalham por 30 frames
			
			e.angleH = e.random.nextInt(360);
			e.angleV = e.random.nextInt(180);
			
			e.direction[0] = (float) Math.cos(Math.toRadians(e.angleH));
			// Example: angleH 0 and angleV 90 give direction (1, 6, 0) and velocity (0.8, 4.8, 0);
			// sin over 0..179 degrees keeps the vertical part between 5 and 6.
			e.direction[1] = (float) Math.sin(Math.toRadians(e.angleV)) + 5f;
			e.direction[2] = (float) Math.sin(Math.toRadians(e.angleH));
			
			// Escala o vetor de velocidade para criar o efeito de explosão
			e.velocity[0] = e.direction[0] * 0.8f; 
			e.velocity[1] = e.direction[1] * 0.8f; 
			e.velocity[2] = e.direction[2] * 0.8f; 
				
			// The emitter's scratch array is copied in, so the next iteration can overwrite it.
			tride.setVelocity(e.velocity);
	    }
    }
    
    /** Lerps the tridents. **/
    public final void update(float[] position) {
    	SparkEmitter e = this.emitter;
    	for (int i = 0; i < e.particles.length; ++i) {
    		if (e.particles[i].getLife() > 0f) {
    			(e.particles[i]).update(position);	
    		}
    	}
		
		/** Emits a puff at each live trident and advances the puffs. **/
		EffectController s = this;
		for (int i = 0, n = s.emitter.particles.length; i < n; ++i) {
			// Life is read again after the updates, so a spark that reached its target this call
			// emits nothing; emit uses only the first free slot and adds nothing when none is
			// free.
			if (s.emitter.particles[i].getLife() > 0f) {
		    	s.system.emit(s.emitter.particles[i].getPosition());
		    }
		}

		system.advance();
    }
}
