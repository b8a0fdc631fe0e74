package com.gardelin.config;

import com.gardelin.engine.Component;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.SharedCache;
import com.gardelin.scene2.Renderer;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Particle system built with the JSR-184 API. Every particle is
 * drawn with one shared textured quad aligned to a parent node.
 */
public final class ParticleSystem {
    /**
     * Pool of maxEffects * maxEffectsPerSlot particles; emit never grows it, so it silently drops
     * puffs when all are alive.
     */
    private Particle[]  particles  = null;
    private Mesh        mesh       = null;
    /**
     * Extra rotation applied after each particle's translation in render; identity until
     * setRotation is called.
     */
    private Transform   rotation   = new Transform();
    private Transform tempTrans = new Transform(); 
    /**
     * Reassigned to a particle's own array in advance and render; it is not a private buffer after
     * the first live particle.
     */
    private float[]     position   = new float[3];
    /**
     * Used as scratch by emit; advance replaces this reference with a particle's array, so emit
     * then writes zeros into that particle's velocity array before copying it.
     */
    private float[]     velocity   = new float[3];
    /**
     * Sets the fade rate: a puff lives this many advance calls, e.g. 2 gives a fade of 0.5 per
     * frame.
     */
    private int particlesPerSystem = 4;
    /** Scene root holding the particle mesh. */
    private SceneNode   root;
    
    public static int defaultColor = 0x3C90E2; /* Default color. */
    
    /**
     * Creates a particle system whose quad is aligned to 'parent'.
     * 
     * @param parent
     * @param maxEffects
     * @param maxEffectsPerSlot
     */
    public ParticleSystem(Node parent, int maxEffects, int maxEffectsPerSlot) {
    	new Transform();
    	float[] rotAxis = {1, 0, 0};
    	this.particlesPerSystem = maxEffectsPerSlot;
    	
    	// The cull argument is ignored inside createTexturedMesh; back faces are always culled.
    	// May return null if the texture fails to load, which fails on the next line.
    	this.mesh = createTexturedMesh("/textures/particle.png", PolygonMode.CULL_BACK);
    	// Additive blending with no depth test, so overlapping puffs brighten each other and draw
    	// over geometry regardless of order.
    	applyBlending(mesh, -1, Texture2D.FUNC_BLEND, CompositingMode.ALPHA_ADD, false, false);
		// Keeps the quad's Z axis facing the parent node so it reads as a billboard.
		mesh.setAlignment(parent, Node.Z_AXIS, null, Node.NONE);
    	
    	Random rand = new Random();
    	
        // Zero for either size gives an empty pool: emit and render then do nothing.
        particles = new Particle[maxEffects * maxEffectsPerSlot];
        
        for (int idx = 0; idx < maxEffects * maxEffectsPerSlot; idx++) {
            particles[idx] = new Particle();
        }
        
        this.root = new Component();
        mesh.setRenderingEnable(true);
        this.root.addChild(mesh);
    }
    
    /**
     * Moves each live particle one step and fades it; the position array is changed in place
     * through getPosition.
     */
    public final void advance() {
        for (int i = 0; i < particles.length; i++) {
            Particle puff = particles[i];
            
            /* Particle alive */
            if (puff.getLife() > 0) {
                
                // Works on the particle's own arrays, so the changes stick without a setter.
                position = puff.getPosition();
                velocity = puff.getVelocity();
                
                // Apply velocity.
                position[0] += velocity[0];
                position[1] += velocity[1];
                position[2] += velocity[2];

                // Update particle's life.
                puff.setLife(puff.getLife() - puff.getFadeRate());
            }
        }
    }
    
    /**
     * Kills all particles.
     */
    public final void reset() {
        for (int i = 0, s = particles.length; i < s; i++) {
            particles[i].setLife(-1);
        }
    }
	
	/**
	 * Draws the one shared mesh once per live particle, changing its color and transform each
	 * time.
	 */
	public final void render(Renderer r)
	{
		for (int i = 0; i < particles.length; i++)
		{
			Particle puff = particles[i];
	
			/* Particle alive */
			if (puff.getLife() > 0f)
			{
				Renderer gl = r;
				int color = puff.getColor();
				float life = puff.getLife();
				
				// Fade out through the alpha channel.
				int alpha = (int)(255.0f * life);
				// OR-ing assumes the stored color has an empty alpha byte, as defaultColor does.
				color |= alpha << 24;

				setMeshColor(mesh, color);
				
				// Render mesh
                tempTrans.setIdentity();
                position = puff.getPosition();
                tempTrans.postTranslate(position[0], position[1], position[2]);
                tempTrans.postMultiply(rotation);
				
				// Reaches the renderer through root so the translation from tempTrans applies to
				// the shared mesh.
				gl.renderScene(root,tempTrans);
			}
		}
	}
	
	/**
	 * Sets the rotation as {angle, axisX, axisY, axisZ}.
	 */
	public final void setRotation(float[] quaternion)
	{
		rotation.setIdentity();
		rotation.postRotate(quaternion[0],quaternion[1],quaternion[2],quaternion[3]);
	}
    
    /**
     * Sets the default vertex color of the mesh.
     */
    private static void setMeshColor(Mesh mesh, int argb){
    	mesh.getVertexBuffer().setDefaultColor(argb);
    }
    
    /**
     * Emits a particle at the provided position into the first free slot.
     * 
     * @param position
     */
    public final void emit(float[] position) {
        
    	// Takes the first slot with life below 0.001, so at most one puff is created per call.
    	for (int i = 0, s = particles.length; i < s; ++i)
    	{
    		/* Free slot. */
            if (particles[i].getLife() < 0.001f)
            {
            	Particle puff = particles[i];
            	float[] pos = position;
                
                // Set particle's properties.
                puff.setLife(1.0f);
                // Fade is 1/particlesPerSystem; zero gives an infinite fade rate.
                puff.setFadeRate(1.0f / particlesPerSystem);
                // Copied, so the caller may keep changing its array.
                puff.setPosition(pos);
                velocity[0] = 0.0f;
                velocity[1] = 0.0f;
                velocity[2] = 0.0f;
                puff.setVelocity(velocity);
                puff.setColor(defaultColor);
                
                break;
            }
    	}
    }

	/**
	 * Resets the mesh color to white and applies a compositing mode
	 * without depth test or depth write.
	 * 
	 * @param mesh
	 * @param textColor
	 * @param textureBlendFlags
	 * @param blendFlags
	 * @param enableAlphaTest
	 * @param depthTest
	 */
	public static void applyBlending(Mesh mesh, int textColor, int textureBlendFlags, int blendFlags, boolean enableAlphaTest, boolean depthTest){
		setMeshColor(mesh, 0xFFFFFFFF);
		
		CompositingMode compMode = new CompositingMode();
    	compMode.setDepthWriteEnable(false);
        compMode.setDepthTestEnable(false);
        compMode.setBlending(blendFlags);
        mesh.getAppearance(0).setCompositingMode(compMode);
        // Needs appearance 0 to have a texture on unit 0, or this throws.
        mesh.getAppearance(0).getTexture(0).setBlending(textureBlendFlags);
	}

	/**
	 * Resets the mesh color to white and applies alpha blending with
	 * depth test, depth write and the given depth offset.
	 */
	public static void applyDepthBlending(Mesh mesh, int textColor, int textureBlendFlags, int blendFlags, boolean enableAlphaTest, boolean depthTest,float depthOffsetFactor, float depthOffethUnits)
	{
		setMeshColor(mesh, 0xFFFFFFFF);
		
		CompositingMode compMode = new CompositingMode();
    	compMode.setDepthWriteEnable(true);
        compMode.setDepthTestEnable(true);
        compMode.setDepthOffset(depthOffsetFactor, depthOffethUnits);
        compMode.setBlending(CompositingMode.ALPHA);
        
        mesh.getAppearance(0).setCompositingMode(compMode);
        mesh.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_BLEND);
	}

	/**
	 * Builds a 4x4 quad centered on the origin in the XY plane. Returns null on an image IO error;
	 * other errors leave the mesh untextured.
	 */
	public static Mesh createTexturedMesh(String textureName, int cullMode) {
        short[] vertexCoords = { 
        			   		/* 0 */ (short)-2,(short) -2, 0,
        			   		/* 1 */ (short) 2,(short) -2, 0,
        			   		/* 2 */ (short) 2,(short)  2, 0,
        			   		/* 3 */ (short)-2,(short)  2, 0
			   };
        // Flip textures for proper mapping.
        short[] textureCoords = { 	/* 0 */ 0,255,
									/* 1 */ 255,255,
									/* 2 */ 255, 0,
									/* 3 */ 0,   0
        };
        
        VertexArray vertexArray;
        VertexArray textureCoordArray;
        
        // vertex array
        vertexArray = new VertexArray(vertexCoords.length / 3, 3, 2);
        vertexArray.set(0, vertexCoords.length / 3, vertexCoords);
        
        // texture coordinate array
        textureCoordArray = new VertexArray(textureCoords.length / 2, 2, 2);
        textureCoordArray.set(0, textureCoords.length / 2, textureCoords);
        
        // create VertexBuffer
        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vertexArray, 1.0f, null); // scale 1.0, no bias
        // create texture coordinates for texture unit 0
        vertexBuffer.setTexCoords(0, textureCoordArray, 1.0f / 255.0f, null);
        vertexBuffer.setDefaultColor(0xFF0000);
        
        // Create triangle indices to form a quad
        int[] stripIndices = { 0, 1, 3, 2 };
        
        int[] stripLengths = { 4 };
        TriangleStripArray triangleStripArray = new TriangleStripArray(stripIndices, stripLengths);
        
        // create Appearance object
        Appearance appearance;
        appearance = new Appearance();
        PolygonMode mode = new PolygonMode();
        // Always culls back faces; cullMode is not applied.
        mode.setCulling(PolygonMode.CULL_BACK);
        appearance.setPolygonMode(mode);
        
        // Read texture that can contain only power of two dimensions.
        try
        {
        	SharedCache cache = SharedCache.getInstance();
        	// Looks up the static entries map directly; getInstance only supplies the object used
        	// to store.
        	Texture2D texture = (Texture2D) SharedCache.cache.get(textureName);
        	if(texture==null)
        	{
        		Image2D image2d;
				try {
					Image img = Image.createImage(textureName);
					image2d = new Image2D(Image2D.RGBA, img);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
		    	texture = new Texture2D(image2d);
        		// putIfAbsent keeps any texture already stored under this name, but this mesh
        		// still uses its own new texture.
        		cache.putIfAbsent(textureName,texture);
        	}
        	// Texture settings are changed on the shared cached object, so they affect every mesh
        	// that uses it.
        	texture.setBlending(Texture2D.FUNC_BLEND);
        	texture.setWrapping(Texture2D.WRAP_CLAMP,Texture2D.WRAP_CLAMP);
        	texture.setFiltering(Texture2D.FILTER_BASE_LEVEL,Texture2D.FILTER_NEAREST);
        	appearance.setTexture(0, texture);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
        
        Mesh mesh = new Mesh(vertexBuffer, triangleStripArray, appearance);     
        
        return mesh;
    }
}
