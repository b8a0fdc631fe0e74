package com.gardelin.scene;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import com.gardelin.engine.SpriteWorld;

/**
 * Lightweight container node that loads a complete scene
 * block (objects, colliders, emitters, bounds tree) from a binary resource
 * file and distributes them into the appropriate layer sub-systems.
 */
public final class SceneNodeLoader extends com.gardelin.engine.SceneNode
{
	public int layerCount;
	public int layer;

	private GameScreen owner;
	public SceneLoader context;

	public static boolean loading;

	private Vector names;

	private int nameIndex;
	public int loadIndex;

	public Descriptor[] bindings;
	public com.gardelin.collision.ColliderLoader extras;

	public Vector childNodes;
	private boolean fromResource;

	/** Deferred (non-resource) construction. */
	public SceneNodeLoader(GameScreen owner, SceneLoader context)
	{
		this.owner = owner;
		this.context = context;
		this.names = new Vector();
		this.loadIndex = -1;
		this.fromResource = false;
	}

	/** Eager construction that loads a named resource immediately. */
	public SceneNodeLoader(GameScreen owner, SceneLoader context, String resourceName)
	{
		this.owner = owner;
		this.context = context;
		this.names = new Vector();
		this.loadIndex = -1;
		this.fromResource = true;

		// The static flag stays set only while the constructor is loading.
		loading = true;

		InputStream in;
		if ((in = this.getClass().getResourceAsStream(resourceName)) != null)
		{
			DataInputStream data = new DataInputStream(in);
			extras = new com.gardelin.collision.ColliderLoader();
			try
			{
				try
				{
					load(data);
				}
				finally
				{
					loading = false;
					data.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		loading = false;
	}

	public final void update(GameScreen owner, int dt)
	{

	}

	public final void dispose()
	{
		if (names != null)
		{
			names.removeAllElements();
		}
		names = null;

		if (childNodes != null)
		{
			// Children are disposed from last to first so that removing each one does not shift
			// the indices still to be visited.
			for (int i = childNodes.size() - 1; i >= 0; i--)
			{
				com.gardelin.engine.SceneNode node;
				(node = (com.gardelin.engine.SceneNode) childNodes.elementAt(i)).dispose();
				childNodes.removeElementAt(i);
			}
		}

		extras = null;
		owner = null;
		context = null;
	}

	/**
	 * Reads the name string table from the binary stream.
	 * Each entry is a UTF string prefixed globally by an int count.
	 */
	private void readNames(DataInputStream stream)
	{
		try
		{
			int i;
			// A count of 0 or less keeps the existing table and reads no strings.
			if ((i = stream.readInt()) > 0)
			{
				names.removeAllElements();
				names.setSize(i);
				for (int j = 0; j < i; j++)
				{
					String name = stream.readUTF();
					names.setElementAt(name, j);
				}
			}
		}
		catch (Throwable throwable)
		{
			throw sneakyThrow(throwable);
		}
	}

	public final String nameAt(int index)
	{
		// Name indices in the stream are 1-based and 0 means "no name", so index 1 maps to element
		// 0; an index of 0 or beyond the table throws ArrayIndexOutOfBoundsException.
		return (String) names.elementAt(index - 1);
	}

	/**
	 * Reads emitter records from the binary stream. Each record holds an int
	 * and six floats, which are skipped; a new LevelNode is queued on the
	 * sprite world for every record.
	 */
	private static void readEmitters(DataInputStream stream)
	{
		try
		{
			int count = stream.readInt();

			for (int i = 0; i < count; i++)
			{
				int typeCode = stream.readInt();

				float f1 = stream.readFloat();
				float f2 = stream.readFloat();
				float f3 = stream.readFloat();

				float f4 = stream.readFloat();
				float f5 = stream.readFloat();
				float f6 = stream.readFloat();

				LevelNode emitter = new LevelNode();
				GameScreen.instance.sprites.removedList.addElement(emitter);
			}
		}
		catch (Throwable throwable)
		{
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Reads the layer header: type code, version, layer count, layer index,
	 * optional script binding, the colour-mesh name index and the binding descriptors.
	 */
	private void readHeader(DataInputStream stream)
	{
		try
		{
			super.typeCode = stream.readInt();
			super.version = stream.readInt();
			layerCount = stream.readInt();
			layer = stream.readInt();

			// Only a deferred loader resizes the owner's sprite layers; a loader built from a
			// resource leaves them unchanged.
			if (!fromResource && layerCount > 0)
			{
				owner.sprites.setLayerCount(layerCount);
			}

			byte scriptIndex;
			if ((scriptIndex = stream.readByte()) > 0)
			{
				super.scriptName = nameAt(scriptIndex);

				if (super.scriptName != null)
				{
					script.runtime.core.api.Interpreter.bind(this, super.scriptName);
				}
			}

			// The stored name index points to the M3G resource path used by loadVertexColors; 0 means no
			// meshes are loaded.
			nameIndex = stream.readByte();
			int count;
			if ((count = stream.readShort()) > 0)
			{
				bindings = new Descriptor[count];
				for (int i = 0; i < count; i++)
				{
					Descriptor td = new Descriptor();
					bindings[i] = td;
					SceneNodeLoader sn = this;
					DataInputStream ds = stream;

					byte nameIdx;
					Descriptor tdRef = td;

					if ((nameIdx = ds.readByte()) > 0)
					{
						tdRef.name = sn.nameAt(nameIdx);
					}

					if ((nameIdx = ds.readByte()) > 0)
					{
						tdRef.path = sn.nameAt(nameIdx);
					}

					tdRef.compressed = (ds.readByte() == 1);
					tdRef.readOnly = (ds.readByte() == 1);
					tdRef.cached = (ds.readByte() == 1);
					// This byte is read only to keep the stream aligned and is not stored.
					ds.readByte();
					tdRef.size = (ds.readByte());
				}
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reads the node list: for each node, creates an instance via GameScreen.createInstance.
	 * In deferred mode the sprite world's pool is notified and the node is queued;
	 * in resource mode the node is kept as a child.
	 * Also categorises sprites and groups into the context layer vectors.
	 */
	private void readNodes(DataInputStream stream)
	{
		try
		{
			SpriteWorld sprites = owner.sprites;
			int count = stream.readInt();

			if (fromResource)
			{
				childNodes = new Vector(count);
			}

			for (int i = 0; i < count; i++)
			{
				byte nodeType = stream.readByte();
				byte nameIdx = stream.readByte();
				// Node names are looked up with the same 1-based rule; the byte is signed, so an
				// index above 127 reads as negative and fails the lookup.
				String name = (String) names.elementAt(nameIdx - 1);

				if (nodeType == 0)
				{
					// A type-0 node carries an extra byte naming its parent, using the same
					// 1-based index.
					byte parentIdx = stream.readByte();
					String parentName = (String) names.elementAt(parentIdx - 1);
					com.gardelin.engine.SceneNode node = null;
					if (!fromResource)
					{
						node = sprites.takePooled(name, parentName);
					}

					(node = node != null ? node : GameScreen.createInstance(name)).label = parentName;

					if (!fromResource)
					{
						sprites.addPending(node);
					}
					else
					{
						childNodes.addElement(node);
					}
				}
				else
				{
					com.gardelin.engine.SceneNode node = null;
					if (!fromResource)
					{
						node = sprites.takeFromPool(name);
					}

					if (node == null) node = GameScreen.createInstance(name);

					if (!fromResource)
					{
						sprites.addPending(node);

						if (node instanceof ObjectNode)
						{
							context.sprites.addElement(node);
						}
						else if (node instanceof Turret)
						{
							context.groups.addElement(node);
						}
					}
					else
					{
						childNodes.addElement(node);
					}
				}
			}

			// While SceneLoader.loading is set, this records how many nodes are active, and
			// readNodeData later reads data for exactly that prefix of the active list.
			if (SceneLoader.loading)
			{
				SceneLoader.loadCount = sprites.activeList.size();
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * For deferred (non-resource) mode: iterates the already-added active list
	 * and calls readExtra + readNode + postLoad on each newly added node.
	 * For resource mode does the same on each child, timing every step and,
	 * while the current level is visible, setting a range on the state registry.
	 */
	private void readNodeData(DataInputStream stream) throws IOException
	{
		if (!fromResource)
		{
			Vector active = owner.sprites.activeList;
			int start = 0;
			int end = active.size();

			// The loading pass reads data for nodes 0 to loadCount; otherwise only nodes appended
			// after loadCount are read, so loadCount must not change between readNodes and this
			// call.
			if (SceneLoader.loading)
			{
				start = 0;
				end = SceneLoader.loadCount;
			}
			else
			{
				start = SceneLoader.loadCount;
			}

			// Each node reads its own extra data and node data from the shared stream in list
			// order, so the order of this list must match the order in which records were written.
			for (int i = start; i < end; i++)
			{
				com.gardelin.engine.SceneNode node = (com.gardelin.engine.SceneNode) active.elementAt(i);
				node.readExtra(stream);
				node.readNode(stream);
				node.postLoad();
			}
		}
		else
		{
			int rangeStart = GameScreen.instance.paramValues[7];
			int rangeEnd = GameScreen.instance.paramValues[8];
			// Each child gets an equal slice of the range; for example, 100 to 400 with 3 children
			// gives slices of 100. Zero children give no slices.
			int chunkSize = childNodes.isEmpty() ? 0 : (rangeEnd - rangeStart) / childNodes.size();

			for (int i = 0; i < childNodes.size(); i++)
			{
				if (GameScreen.instance.currentLevel.visible)
				{
					GameScreen.instance.loadingBar.setRange(rangeStart + (chunkSize * i), rangeStart + (chunkSize * (i + 1)));
				}

				com.gardelin.engine.SceneNode node = (com.gardelin.engine.SceneNode) childNodes.elementAt(i);

				// Each timer is first set to the current time, then replaced by the elapsed
				// milliseconds for the step that follows.
				GameScreen.startStepTime = System.currentTimeMillis();
				GameScreen.startStepTime = System.currentTimeMillis() - GameScreen.startStepTime;

				GameScreen.readExtraTime = System.currentTimeMillis();
				node.readExtra(stream);
				GameScreen.readExtraTime = System.currentTimeMillis() - GameScreen.readExtraTime;

				GameScreen.readNodeTime = System.currentTimeMillis();
				node.readNode(stream);
				GameScreen.readNodeTime = System.currentTimeMillis() - GameScreen.readNodeTime;

				GameScreen.postLoadTime = System.currentTimeMillis();
				node.postLoad();
				GameScreen.postLoadTime = System.currentTimeMillis() - GameScreen.postLoadTime;

				// This sets a single flag bit, bit 41, on every child once its data has been read.
				node.flagBits |= 2199023255552L;
			}
		}
	}

	/**
	 * Reads the scene bounds and the bounding-box tree of the sprite world's grid.
	 */
	private void readBounds(DataInputStream stream)
	{
		try
		{
			byte type;
			switch (type = stream.readByte())
			{
				case 1:
					SpriteWorld sprites = GameScreen.instance.sprites;
					float minX = stream.readFloat();
					float minY = stream.readFloat();
					float minZ = stream.readFloat();
					float maxX = stream.readFloat();
					float maxY = stream.readFloat();
					float maxZ = stream.readFloat();
					sprites.grid.setPositionAndSize(
						new float[]
						{
							minX, minY, minZ
						},
						new float[]
						{
							maxX, maxY, maxZ
						});
					readBoundsTree(GameScreen.instance.sprites.grid, stream);
					break;
			}
		}
		catch (Throwable throwable)
		{
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Opens the named resource and reads header + nodes only; returns the stream positioned after
	 * them, or null if the resource is missing or unreadable.
	 */
	public final DataInputStream open(String resourceName)
	{
		InputStream in;
		if ((in = this.getClass().getResourceAsStream(resourceName)) == null)
		{
			return null;
		}
		else
		{
			DataInputStream data = new DataInputStream(in);
			try
			{
				com.gardelin.engine.SceneNode.skipHeader(data);
				readNames(data);
				readHeader(data);
				readNodes(data);
			}
			catch (Exception e)
			{
				// The partly read stream is closed; IOExceptions are printed and null is returned,
				// all other exceptions propagate.
				try
				{
					data.close();
				}
				catch (IOException closeError)
				{
					closeError.printStackTrace();
				}
				if (!(e instanceof IOException))
				{
					throw sneakyThrow(e);
				}
				e.printStackTrace();
				return null;
			}
			return data;
		}
	}

	/**
	 * Reads the node data and, while SceneLoader.loading is set, the bounds tree,
	 * collision geometry, emitters, and deferred mesh assignments.
	 */
	public final void readContent(DataInputStream stream)
	{
		try
		{
			readNodeData(stream);

			if (SceneLoader.loading)
			{
				readBounds(stream);

				DataInputStream ds = stream;
				int count = ds.readInt();
				for (int i = 0; i < count; i++)
				{
					int mode = ds.readInt();
					// Only collider blocks whose mode equals the current level profile are kept;
					// all other blocks must still be consumed so that later fields stay aligned.
					if (GameScreen.instance.currentLevel.startTile.index == mode)
					{
						readColliders(GameScreen.instance.sprites.regions, ds);
					}
					else
					{
						skipColliders(ds);
					}
				}

				readEmitters(stream);

				ds = stream;
				count = ds.readInt();
				for (int i = 0; i < count; i++)
				{
					int mode = ds.readInt();
					if (GameScreen.instance.currentLevel.startTile.index == mode)
					{
						readColliders(GameScreen.instance.sprites.dirtyList, ds);
					}
					else
					{
						skipColliders(ds);
					}
				}

				if (nameIndex > 0)
				{
					loadVertexColors((String) names.elementAt(nameIndex - 1));
				}
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/** Recursively applies a vertex-colour array to every mesh in the subtree and sets the blending of its textures. */
	private void applyColors(Node node, VertexArray colors)
	{
		if (node instanceof Mesh)
		{
			VertexBuffer vb = ((Mesh) node).getVertexBuffer();
			vb.setColors(colors);
			Mesh mesh;
			int submeshCount = (mesh = (Mesh) node).getSubmeshCount();

			Appearance appearance;
			Texture2D texture;
			for (int i = 0; i < submeshCount; i++)
			{
				(texture = (appearance = mesh.getAppearance(i)).getTexture(0)).setBlending(Texture2D.FUNC_MODULATE);
			}
		}
		else if (node instanceof Group)
		{
			for (int i = 0; i < ((Group) node).getChildCount(); i++)
			{
				applyColors(((Group) node).getChild(i), colors);
			}
		}
	}

	/**
	 * Loads vertex colour arrays from an M3G resource and applies each to the node whose version matches its user ID.
	 */
	private void loadVertexColors(String newBasePath)
	{
		try
		{
			Object3D[] objects = Loader.load(newBasePath);
			for (int i = 0; i < objects.length; i++)
			{
				// Every object in the M3G file is expected to be a VertexArray; any other type
				// throws ClassCastException here.
				VertexArray array = (VertexArray) objects[i];
				int userId = array.getUserID();

				com.gardelin.engine.SceneNode node = null;

				if (childNodes != null)
				{
					for (int j = 0; j < childNodes.size(); j++)
					{
						// In resource mode the first child whose version equals the array's user
						// ID receives the colours; if none matches, node is left null and the
						// array is skipped.
						if ((node = (com.gardelin.engine.SceneNode) childNodes.elementAt(j)).version == userId)
						{
							break;
						}

						node = null;
					}

				}
				else
				{
					node = owner.sprites.findByIndex(userId);
				}

				if (node != null)
				{
					applyColors(node, array);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Recursively reads the quad-tree bounding box structure.
	 * A flag byte indicates which of the four sub-boxes are present.
	 */
	private void readBoundsTree(com.gardelin.geom.BoundingBox root, DataInputStream stream) throws IOException
	{
		byte flags;
		if ((flags = stream.readByte()) == 0)
		{
			byte count;
			// A flag byte of 0 marks a leaf that holds a signed-byte count followed by that many
			// int indices.
			int[] indices = new int[count = stream.readByte()];
			for (int i = 0; i < count; i++)
			{
				indices[i] = stream.readInt();
			}
			root.setIndices(indices);
			return;
		}

		float[][] corners = root.getCorners();
		// Bit i of the flags marks that child quadrant i is present; children are read depth-first
		// in the order 0 to 3.
		for (int i = 0; i < 4; i++)
		{
			byte mask = (byte) (1 << i);

			byte t;
			if ((t = (byte) (flags & mask)) != 0)
			{
				com.gardelin.geom.BoundingBox child = new com.gardelin.geom.BoundingBox();
				// A child box is placed at corner i of its parent and sized using the parent's
				// half extents.
				child.setPositionAndSize(corners[i], root.getHalfExtents());
				root.setChild(i, child);
				readBoundsTree(child, stream);
			}
		}
	}

	/**
	 * Reads three collider arrays (rect, circle, ellipse) from the stream into the given vector.
	 */
	private static void readColliders(Vector vector, DataInputStream stream) throws IOException
	{
		int count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			com.gardelin.collision.RectCollider collider = new com.gardelin.collision.RectCollider();
			// Each collider takes its position in its own block as its id, so the ids restart at 0
			// for rects, circles and ellipses.
			collider.init(i, stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readInt());
			vector.addElement(collider);
		}

		count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			com.gardelin.collision.CircleCollider collider = new com.gardelin.collision.CircleCollider();
			collider.init(i, stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readInt());
			vector.addElement(collider);
		}

		count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			com.gardelin.collision.EllipseCollider collider = new com.gardelin.collision.EllipseCollider();
			collider.init(i, stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readInt());
			vector.addElement(collider);
		}
	}

	/**
	 * Skips over three collider arrays in the stream without adding them to any list.
	 */
	private static void skipColliders(DataInputStream stream) throws IOException
	{
		int count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			stream.readFloat();
			stream.readFloat();
			stream.readFloat();
			stream.readFloat();
			stream.readInt();
		}

		count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			stream.readFloat();
			stream.readFloat();
			stream.readFloat();
			stream.readInt();
		}

		count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			stream.readFloat();
			stream.readFloat();
			stream.readFloat();
			stream.readFloat();
			stream.readFloat();

			stream.readInt();
		}
	}

	/** Full resource-mode load: reads header, nodes, bounds, colliders, emitters, and meshes. */
	public final void load(DataInputStream stream) throws IOException
	{
		// The previous current layer is restored at the end, so nested loads leave the outer layer
		// in place. An unchecked exception thrown before the restore leaves this loader installed.
		SceneNodeLoader previous = SceneLoader.currentLayer;
		SceneLoader.currentLayer = this;

		com.gardelin.engine.SceneNode.skipHeader(stream);
		readNames(stream);
		readHeader(stream);
		readNodes(stream);
		// The reads follow the file layout in order: names, header, nodes, node data, bounds,
		// collider lists, emitters, extras, then meshes. Any reordering misaligns every later
		// field.
		readNodeData(stream);
		readBounds(stream);

		com.gardelin.collision.ColliderLoader loader = this.extras;
		try
		{
			int count = stream.readInt();
			loader.staticColliders = new Vector[count];
			loader.staticIds = new int[count];
			for (int i = 0; i < count; i++)
			{
				loader.staticIds[i] = stream.readInt();
				loader.staticColliders[i] = new Vector();
				com.gardelin.collision.ColliderLoader.readColliders(loader.staticColliders[i], stream);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}

		readEmitters(stream);
		this.extras.load(stream);

		if (nameIndex > 0)
		{
			loadVertexColors((String) names.elementAt(nameIndex - 1));
		}

		// The name table is cleared after the mesh path is resolved, so nameAt must not be called
		// once load has returned.
		names.removeAllElements();
		SceneLoader.currentLayer = previous;
	}

	public final void activate()
	{
		if (childNodes == null)
		{
			return;
		}

		for (int i = 0; i < childNodes.size(); i++)
		{
			com.gardelin.engine.SceneNode node = (com.gardelin.engine.SceneNode) childNodes.elementAt(i);
			node.onUpdate(GameScreen.instance);
		}
	}

	public final void setListener(int layerIdx, Object layerSlot)
	{
		super.setListener(layerIdx, layerSlot);
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked exception escape without a throws clause; callers
		// write "throw sneakyThrow(e)" so the compiler sees the method end, though this line
		// always throws and never returns.
		throw (T) thrown;
	}
}
