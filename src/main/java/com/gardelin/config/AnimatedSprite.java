package com.gardelin.config;

import com.gardelin.engine.SharedCache;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Represents an animated sprite: a textured quad whose
 * texture is switched every frame.
 */
public final class AnimatedSprite {
    
	/** This meshes. */
	public Mesh mesh = null;	
	
	/** Mesh scale. */
    public float scaleX = 1.0f;
    /**
     * Used only when scaleXs is null.
     */
    public float scaleY = 1.0f;
    public float scaleZ = 1.0f;
	
    private float baseX = 0;
    private float baseY = 0;
    private float baseZ = 0;
    
	/** Mesh color. */
	private int color;
	
    private int frameCount;
    public int frameIndex;
    /**
     * Index into textures, offsets and scale arrays; it stays within 0..frameCount-1.
     */
    private int currentFrame = 0;
    private Texture2D[] textures;
    private String[] texturePaths;
    
    public float[] drift;
    public float driftScale = 1.0f;
    private float[]         rotation;
    public float[]          position;
    private Transform transform;
    
    private float[] offsetsX;
    private float[] offsetsY;
    private float[] offsetsZ;
    
    /**
     * Per-frame scale; scaleYs must be set whenever scaleXs is.
     */
    public float[]          scaleXs;
    public float[]          scaleYs;
    
    private int textureBlending;
    private int blending;
    
    /** Playback state. */
    public boolean playing = false;
    public boolean looping = false;
    
    /**
     * Per-frame step values, shared with copies of this sprite.
     */
    private float[]        frameStep;
    
    private short[]	vertexCoords;
	private VertexArray vertexArray;
    
    private boolean initialized = false;
    
    /**
     * Clone constructor.
     * 
     * @param mesh
     */
    public AnimatedSprite(AnimatedSprite mesh) {
        this.frameCount = mesh.frameCount;
        this.texturePaths = mesh.texturePaths;
        this.textures = mesh.textures;
        this.position = new float[3];
        this.rotation  =new float[4];
        this.transform=new Transform();
        this.offsetsX = mesh.offsetsX;
        this.offsetsY = mesh.offsetsY;
        this.offsetsZ = mesh.offsetsZ;
        this.scaleXs =  mesh.scaleXs;
        this.scaleYs =  mesh.scaleYs;
        this.frameStep = mesh.frameStep;
        this.textureBlending=mesh.textureBlending;
        this.blending=mesh.blending;
        // The copy gets its own mesh with its own vertex buffer and appearance (a duplicated mesh
        // would share them), so color, blending and textures can change without touching the source.
        this.mesh = new Mesh((VertexBuffer) mesh.mesh.getVertexBuffer().duplicate(), mesh.mesh.getIndexBuffer(0),
                (Appearance) mesh.mesh.getAppearance(0).duplicate());
    	// Passes textureBlending as the texture function and blending as the blend mode, matching
    	// the order used by the other constructor.
    	ParticleSystem.applyBlending(this.mesh, -1, this.textureBlending, this.blending, false, false);
    	this.mesh.setRenderingEnable(true);
    	this.drift = new float[3];
        // drift must not be null on the source.
        drift[0] = mesh.drift[0]; // Copia o valor X de drift[]
        drift[1] = mesh.drift[1]; // Copia o valor Y de drift[]
        drift[2] = mesh.drift[2]; // Copia o valor Z de drift[]
        this.baseX = mesh.baseX; // Copia a posição base X
        this.baseY = mesh.baseY; // Copia a posição base Y
        this.baseZ = mesh.baseZ; // Copia a posição base Z
        
        this.color = mesh.color;
        stop();
    }
    
    /**
     * Constructs a new animated sprite with texture based animation system. 
     * 3D Mesh on M3G represents 2D Sprite.
     *
     * @param frameCount
     * @param texturePaths
     * @param frameWidth
     * @param frameHeight
     * @param blending
     */
    public AnimatedSprite(int frameCount, String[] texturePaths, int frameWidth, int frameHeight, int blending)
    {
    	// textureBlending is the texture blend function for every frame; frameWidth and
    	// frameHeight are not read.
    	this.textureBlending=Texture2D.FUNC_MODULATE;
    	// blending carries the compositing blend mode for copies.
    	this.blending=blending;
        this.frameCount = frameCount;
        this.texturePaths = texturePaths;
        this.textures = new Texture2D[frameCount];
        this.position = new float[3];
        this.rotation  = new float[4];
        this.transform=new Transform();

        // CULL_NONE is passed to PolygonMode.setCulling and textureBlending to Texture2D.setBlending.
        this.mesh = createMesh(texturePaths , this.textures, PolygonMode.CULL_NONE,this.textureBlending);
    	ParticleSystem.applyBlending(mesh, -1, this.textureBlending, blending, false, false);
    	
    	mesh.setRenderingEnable(true);
    	this.drift = new float[3];
        stop();
    }
    
    /**
     * Only the angle is kept; the axis is always forced to Z and x, y and z are ignored.
     */
    public final void setRotation( float angle, float x, float y, float z){	this.rotation[0]=angle; this.rotation[1]=0; this.rotation[2]=0; this.rotation[3]=1; }
    
    /**
     * Pivot of the last turn: angle and its x/z offset.
     */
    public float angle, offsetX, offsetZ;

    public final void setPivot(float angle, float x, float z) {
        this.angle += angle;
        this.offsetX = x;
        this.offsetZ = z;
    }

    public final void setBasePosition(float x, float y, float z) {
        this.baseX = x;
        this.baseY = y;
        this.baseZ = z;
    }

    public final void setColor(int color) 
    { 
        this.color = color; 
    	mesh.getVertexBuffer().setDefaultColor(color);
    }
    
    public final void setScale(float scaleX, float scaleY, float scaleZ) { this.scaleX = scaleX; this.scaleY = scaleY; this.scaleZ = scaleZ; }
    
    /**
     * Arrays are kept by reference; all three need one entry per frame.
     */
    public final void setFrameOffsets(float[] offsetsX, float[] offsetsY, float[] offsetsZ) {
        this.offsetsX = offsetsX;
        this.offsetsY = offsetsY;
        this.offsetsZ = offsetsZ;
    }
    
    public final void play() {
        playing = true;
        currentFrame = 0;
        rotation[0]=0;
        frameIndex = 0;
        
    	mesh.setRenderingEnable(true);
    	// Shows frame 0 now; the first advance moves straight to frame 1.
    	mesh.getAppearance(0).setTexture(0, textures[currentFrame]);
    }

    public final void stop() {
        playing = false;
        currentFrame = 0;
        rotation[0]=0;
        // Needs frameCount >= 1, or textures[0] is out of range.
        mesh.getAppearance(0).setTexture(0, textures[currentFrame]);
        
        mesh.setRenderingEnable(false);
    }
    
    /**
     * Advances one frame while playing. A non-looping animation
     * stops and hides itself after its last frame.
     */
    public final void advance() {
        if (playing) {
	        // A non-looping sprite stops on the call after reaching its last frame, so that frame
	        // shows for one call.
	        if (looping || currentFrame != frameCount - 1) {

	        	// The modulo wraps a looping sprite from the last frame back to 0.
	        	currentFrame = (currentFrame + 1) % frameCount;
		        
	        	mesh.getAppearance(0).setTexture(0, textures[currentFrame]);

	        	// A zero angle skips postRotate and resets the transform to identity.
	        	if(rotation[0]!=0){
	        		transform.setIdentity();
	        		transform.postRotate(rotation[0],rotation[1],rotation[2],rotation[3]);
	        		mesh.setTransform(transform);
	                }else{
	                	transform.setIdentity();
	            		mesh.setTransform(transform);//resets the transform
	                }
	        	
	        	/**
		         * Scale só funciona FORA do transform matrix.
		         * Scale works OUTSIDE of transform matrix.
		         */                 
	        	if (scaleXs!=null)
	        		mesh.setScale(scaleXs[currentFrame], scaleYs[currentFrame], 1f);//Scale x and Yy
	        	else
	        		mesh.setScale(scaleX, scaleY, scaleZ);

	        	/** Starts from the base position. **/ 
		        position[0] = baseX;
		        position[1] = baseY;
		        position[2] = baseZ;
		        
	        	/** Animates position on frame specific offsets. **/
		        if (offsetsX!=null)
		        {
			        	// offsetsY and offsetsZ must be set whenever offsetsX is.
			        	position[0]=position[0]+offsetsX[currentFrame]; 
			        	position[1]=position[1]+offsetsY[currentFrame];
			        	position[2]=position[2]+offsetsZ[currentFrame];

		        }
		        
		        // Verifica se o vetor de drift foi inicializado
		        if (drift != null) {
						// Incrementa a posição com base no drift, escalado por driftScale e pelo quadro atual
		            position[0] += driftScale * drift[0] * currentFrame; 
		            // Drift grows linearly with the frame, e.g. drift 0.5 at frame 4 moves 2
		            // units; it returns to the base position when the animation loops.
		            position[1] += driftScale * drift[1] * currentFrame; 
		            position[2] += driftScale * drift[2] * currentFrame; 
		         }
		          
		         mesh.setTranslation(position[0], position[1], position[2]);
	        }
	        else
	        {
	        	currentFrame = 0;
        		playing = false;
            	mesh.setRenderingEnable(false);
	        }
        }
    }
    
    /**
     * Fills mTexturePhotos in place, one texture per path. textureWidth is used as the blend
     * function for every texture.
     */
    private Mesh createMesh(String[] mTexturePaths, Texture2D[] mTexturePhotos, int meshCulling, int textureWidth)
    {
        vertexCoords = new short[] { 
        			/* 0 */ (short)-1, (short)-1,  0,
        			/* 1 */ (short) 1, (short)-1,  0,
        			/* 2 */ (short) 1, (short) 1,  0, 
        			/* 3 */ (short)-1, (short) 1,  0 };
        
        // Flip textures for proper mapping.
        short[] textureCoords = new short[] { 
        							/* 0 */  0, 255, 
        							/* 1 */255, 255, 
        							/* 2 */255,   0, 
        							/* 3 */ 0,   0 };
     
        VertexArray textureCoordArray;
        
        // vertex array
        vertexArray = new VertexArray(vertexCoords.length / 3, 3, 2);
        vertexArray.set(0, vertexCoords.length / 3, vertexCoords);
        
        // texture coordinate array, scaled to 0..1 below
        textureCoordArray = new VertexArray(textureCoords.length / 2, 2, 2);
        textureCoordArray.set(0, textureCoords.length / 2, textureCoords);  
        
        // create VertexBuffer
        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vertexArray, 1.0f, null); // scale 1.0, no bias
    	
        // create texture coordinates for texture unit 0
        vertexBuffer.setTexCoords(0, textureCoordArray, 1.0f / 255.0f, null);
        
        // Create triangle indices to form a quad
        int[] stripIndices = { 0, 1, 3, 2 };
        int[] stripLengths = { 4 };
        TriangleStripArray triangleStripArray = new TriangleStripArray(stripIndices,stripLengths);
        
        // create Appearance object
        Appearance appearance = new Appearance();
        PolygonMode mode = new PolygonMode();
        mode.setCulling(meshCulling);
        appearance.setPolygonMode(mode);
        
        
        // Read texture that can contain only power of two dimensions.
        try
        {
        	// The paths and frameCount should match in length, or the fill overruns or leaves
        	// later frames empty.
        	int l = mTexturePaths.length;
        	Image img = null;
    		int format = Image2D.RGBA;
        	SharedCache cache = SharedCache.getInstance();
        	// Carries over to the next frame when a texture fails to load.
        	Texture2D texture = null;
        	
    		for (int i = 0; i < l; i++)
	          {
    			if(cache == null)
    			{  				
    				img = Image.createImage(mTexturePaths[i]);
    				texture = new Texture2D(new Image2D(format, img));
    			}else
    			{
	    		 // Reads the static entries map directly, like ParticleSystem does.
	    		 Texture2D cached = (Texture2D) SharedCache.cache.get(mTexturePaths[i]);
	    		if(cached==null)
	        		{
				try {
					img = Image.createImage(mTexturePaths[i]);
					texture = new Texture2D(new Image2D(format, img));
					cache.putIfAbsent(mTexturePaths[i],texture);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        			// After a load failure, texture still holds the previous frame's texture,
	        			// which this frame reuses without caching it under this path. A failure on
	        			// the first frame leaves null, and setBlending below throws.
	        	}else
	          	{
	          		texture = cached;
	          	}}  
	          	texture.setBlending(textureWidth);
	        	texture.setWrapping(Texture2D.WRAP_CLAMP,Texture2D.WRAP_CLAMP);
	        	texture.setFiltering(Texture2D.FILTER_BASE_LEVEL,Texture2D.FILTER_NEAREST);
	        	mTexturePhotos[i] = texture;
	        }

        	// Shows frame 0 until play or advance changes the texture.
        	appearance.setTexture(0, mTexturePhotos[0]);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
        
        Mesh mesh = new Mesh(vertexBuffer, triangleStripArray, appearance);     
        
        return mesh;
    }
}
