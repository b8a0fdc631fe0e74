/*
 * Builds a level from a binary resource and holds its tile tree, sprite loaders, resource loaders
 * and root scene node. load opens the resource, skips its header and calls readFrom, which reads a
 * string table and then, in fixed order, tiles with their child links, sprite names, packed
 * resources and the root node, each referring to strings by 1-based index. When the level is
 * cached, load then calls loadStore, which indexes into the tiles readFrom built to restore each
 * tile's state and the start and selected tiles. dispose tears this down and leaves the vectors
 * null.
 */
package com.gardelin.scene;

import com.gardelin.engine.DataUtil;
import com.gardelin.engine.ResourceLoader;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.Walker;
import com.gardelin.rms.RecordCache;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordRef;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Level extends SceneNode {

	public Vector tiles; // Vector<TreeNode>
	public TreeNode startTile, selectedTile, currentTile;
	public String mapPath;
	/**
	 * When true, load also restores saved state through loadStore, and dispose releases the record
	 * store.
	 */
	private boolean cached;
	public RecordCache store;
	
	/**
	 * Scene node whose direct children findSprite and clearDirty search; readFrom reloads it in
	 * place when it already exists.
	 */
	private SceneNodeLoader root;
	public Vector sprites; // Vector<SceneNodeLoader>

	// ----- Packed resources
	public Vector loaders; // Vector<ResourceLoader>
	/**
	 * True only while readFrom is handling the root-node phase.
	 */
	public boolean loading = false;
	
	/**
	 * The vectors start empty so readFrom can append to them; aLabel is what ends up in mapPath.
	 */
	public Level(String aName, String aLabel, boolean aCache, String aPath) {
		super();
		nodeName = aName;
		mapPath = aLabel;
		cached = aCache;
		sprites = new Vector(); // Vector<SceneNodeLoader>
		loaders = new Vector(); // Vector<ResourceLoader>
		tiles = new Vector(); // Vector<TreeNode>
	}
	
	/**
	 * Clears each tile's references before emptying the vector, then releases the store only for
	 * cached levels, then sprites, root and loaders; each loader is released with this level as
	 * owner.
	 */
	public final void dispose() {
		nodeName = null;
		mapPath = null;
			
		if(tiles != null) {
			for(int i = 0; i < tiles.size(); i++) {
				TreeNode tile = (TreeNode) tiles.elementAt(i);
				if(tile.children != null) {
					for(int j = 0; j < tile.children.length; j++) {
						tile.children[j] = null;
					}
				}
				tile.textureName = null;
				tile.materialName = null;
				tile.children = null;
				tile.childKeys = null;
				tile.owner = null;
			}
			tiles.removeAllElements();
		}
		tiles = null;
		selectedTile = null;

		if(cached) {
			if(store != null) {
				store.release();
				store = null;
			}
		}

		if(sprites != null) {
			SceneNodeLoader sprite;
			// Walking backwards means removeElementAt(i) never shifts an entry not yet visited.
			for(int i = sprites.size() -1; i >= 0; i--) {
				sprite = (SceneNodeLoader) sprites.elementAt(i);
				if(sprite != null) {
					sprite.dispose();
					sprites.removeElementAt(i);
				}
			}
		}
		sprites = null;
		if(root != null) {
			root.dispose();
			root = null;
		}

		if(loaders != null) {
			ResourceLoader as;
			for(int i = loaders.size() -1; i >= 0; i--) {
				as = (ResourceLoader) loaders.elementAt(i);
				if(as != null) {
					as.release(this);
					loaders.removeElementAt(i);
				}
			}
			loaders = null;
		}
	}

	/**
	 * Layout: tile count, string count, the UTF strings, then sections that refer to strings by
	 * short index where 0 means none and n means idx[n - 1], so 3 reads idx[2].
	 */
	private void readFrom(DataInputStream dis) throws IOException {
		int tc = dis.readInt();
		String[] idx = new String[dis.readInt()];
		for(int i = 0; i < idx.length; i++) idx[i] = dis.readUTF();
		// tiles
		if(tc > 0) {
			// The first short is discarded; the second is the start tile's index, negative when
			// there is none.
			dis.readShort();
			short lastOne = dis.readShort();
			// Indices in the file are relative to this file's tiles, so adding offset maps them
			// past any tiles already in the vector: with 10 tiles present, file index 4 is element
			// 14.
			int offset = tiles.size();
			TreeNode tmp;
			int n; 
			for(int i = 0; i < tc; i++) {
				tmp = new TreeNode(this);
				tiles.addElement(tmp);

				if((n = dis.readShort()) > 0) tmp.name = idx[n - 1];
				if((n = dis.readShort()) > 0) tmp.textureName = idx[n - 1];
				if((n = dis.readShort()) > 0) tmp.materialName = idx[n - 1];
				tmp.type = dis.readByte();
				tmp.level = dis.readByte();
				tmp.index = dis.readByte();
			}
			// init children
			TreeNode tmp2;
			// Children are linked in a second pass so that a link may point at a tile listed
			// later; all tc tiles exist by now.
			for(int i = 0; i < tc; i++) {
				tmp2 = (TreeNode) tiles.elementAt(i);
				// A count of zero leaves children and childKeys null.
				if((n = dis.readInt()) != 0) {
					tmp2.children = new TreeNode[n];
					tmp2.childKeys = new byte[n];
					int j = 0;
					while(j < n) {
						tmp2.children[j] = (TreeNode) tiles.elementAt(dis.readShort() + offset);
						tmp2.childKeys[j] = dis.readByte();
						j++;
					}
				}
			}

			if(lastOne >= 0) {
				startTile = (TreeNode) tiles.elementAt(lastOne + offset);
				startTile.state = 1;
				currentTile = startTile;
			}
		}
		// sprites
		String tmp3;
		short count;
		short id;
		count = dis.readShort();
		// The loadingBar ranges are set in step with each load phase: sprites, then resources,
		// then the root node.
		GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[3], GameScreen.instance.paramValues[7]);
		GameScreen g = GameScreen.instance;
		SceneLoader levelMap = g.levelMap;
		// Ids of 0 are skipped; each named sprite gets a loader marked with the same flag bit the
		// root gets.
		if(count > 0) {
			for(int i = 0; i < count; i++) {
				if((id = dis.readShort()) > 0) {
					tmp3 = idx[id - 1];
					SceneNodeLoader tmps = new SceneNodeLoader(g, levelMap, tmp3);
					tmps.nodeName = tmp3;
					sprites.addElement(tmps);
					tmps.flagBits |= 0x20000000000L;
				}
			}
		}
		// resources
		if((count = dis.readShort()) > 0) {
			InputStream in;
			DataInputStream dis2;
			for(int i = 0; i < count; i++) {
				if((id = dis.readShort()) > 0) {
					tmp3 = idx[id - 1];
					if((in = Level.class.getResourceAsStream(tmp3)) != null) {
						dis2 = new DataInputStream(in);
						try {
							prototype = new ResourceLoader(this);
							prototype.load(dis2);
							prototype.resourceName = tmp3;
							loaders.addElement(prototype);
						} finally {
							dis2.close();
						}
					}
				}
			}
		}
		// root node
		GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[7], GameScreen.instance.paramValues[8]);
		loading = true;
		// A root id of 0 leaves any existing root untouched.
		if((id = dis.readShort()) > 0) {
			GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[7], GameScreen.instance.paramValues[7]);
			tmp3 = idx[id - 1];
			SceneNodeLoader tmps = null;
			// An existing root keeps its child vector aside, is reloaded from the resource with
			// the static loading flag raised, and then has the old children appended after
			// whatever the reload produced.
			if(root != null) {
				Vector previousChildren = root.childNodes;
				tmps = root;
				// reload the existing root in place, then keep its previous children
				SceneNodeLoader.loading = true;
				InputStream in = tmps.getClass().getResourceAsStream(tmp3);
				if(in != null) {
					DataInputStream dis2 = new DataInputStream(in);
					try {
						tmps.load(dis2);
						dis2.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				SceneNodeLoader.loading = false;
				root.activate();
				for(int i = 0; i < previousChildren.size(); i++) {
					root.childNodes.addElement(previousChildren.elementAt(i));
				}
				previousChildren.removeAllElements();
			} else {
				root = new SceneNodeLoader(g, levelMap, tmp3);
				root.activate();
			}
			root.nodeName = tmp3;
			root.flagBits |= 0x20000000000L;
		}
		loading = false;
		GameScreen.instance.loadingBar.setRange(GameScreen.instance.paramValues[8], GameScreen.instance.paramValues[4]);
	}

	/**
	 * Linear scan returning the first tile whose name equals aLabel; tiles with no name never
	 * match, and a disposed level returns null.
	 */
	public final TreeNode findTile(String aLabel) {
		if(tiles == null) return null;
		
		TreeNode tmp;
		for(int i = 0; i < tiles.size(); i++) {
			tmp = (TreeNode) tiles.elementAt(i);
			if(aLabel.equals(tmp.name)) {
				return tmp;
			}
		}
		return null;
	}

	/**
	 * A missing resource returns at once without touching the store; a read error is printed, and
	 * a cached level still tries loadStore afterwards.
	 */
	public final void load(String path) {
		InputStream in = null;
		DataInputStream dis = null;
		if((in = getClass().getResourceAsStream(path)) == null) return;
		dis = new DataInputStream(in);
		try {
			try {
				DataUtil.skipHeader(dis);
				readFrom(dis);
			} finally {
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(cached) {
			try {
				loadStore();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Searches only the root's direct children and marks the first match with a flag bit before
	 * returning it.
	 */
	public final SceneNode findSprite(String aName) {
		if(aName == null) return null;
		if(root == null) return null;

		Vector v = root.childNodes;
		if(v == null) return null;

		SceneNode sprite;
		for(int i = 0; i < v.size(); i++) {
			sprite = (SceneNode) v.elementAt(i);
			if(sprite != null && aName.equals(sprite.nodeName)) {
				sprite.flagBits |= 0x80000000000L;
				return sprite;
			}
		}

		return null;
	}

	public final void clearDirty() {
		// A disposed level has neither name nor root, and has nothing to clear.
		if(nodeName == null && (root == null || root.childNodes == null)) return;
		if(root == null) return;

		Vector v = root.childNodes;
		if(v == null) return;

		SceneNode sprite;
		// Only Walker children are hidden and have the two flag bits cleared; other nodes are left
		// as they are.
		for(int i = 0; i < v.size(); i++) {
			sprite = (SceneNode) v.elementAt(i);
			if(sprite != null) {
				if(sprite instanceof Walker) {
					Walker w = (Walker)sprite;
					w.visible = false;
					w.flagBits &= ~0x8000000000L;
					w.flagBits &= ~0x8000000000000L;
				}
			}
		}
	}

	/**
	 * Creates the store on first use and reopens it afterwards; callers pair this with closeStore.
	 */
	public final RecordCache openStore() {
		if(store == null) {
			store = new RecordCache(nodeName);
		} else {
			RecordCache.openStore(store);
		}
		return store;
	}
	
	public final void closeStore() {
		if(store != null) RecordCache.closeStore(store);
	}
	
	/**
	 * Runs only when a store named after the level exists and holds an entry of that name; the
	 * store is closed in the finally block either way. Indices here are absolute positions in
	 * tiles, with no offset applied.
	 */
	public final void loadStore() throws IOException {
		if(RecordCache.exists(nodeName)) {
			
			if(store == null) {
				store = new RecordCache(nodeName);
			} else {
				RecordCache.openStore(store);
			}

			try {
				if(store.contains(nodeName)) {
					RecordRef ref = store.getEntry(nodeName);
					RecordInputStream is = new RecordInputStream(ref);
					try {
						startTile = (TreeNode) tiles.elementAt(RecordInputStream.readShort());
						// Tile states are packed 32 per int, bit j for the j-th tile of a group:
						// 70 tiles read two full ints for tiles 0 to 63, then one more whose low 6
						// bits cover tiles 64 to 69.
						int prefetch = tiles.size() / 32;
						int ofc = 0;
						TreeNode n;
						int pre;
						for(int i = 0; i < prefetch; i++) {
							pre = RecordInputStream.readInt();
							for(int j = 0; j < 32; j++) {
								n = (TreeNode) tiles.elementAt(ofc++);
								// Each state becomes 0 or 1, overwriting the 1 that readFrom gave
								// the start tile.
								n.state = (byte) ((pre >> j) & 1);
							}
						}
						if((prefetch = tiles.size() % 32) > 0) {
							pre = RecordInputStream.readInt();
							for(int j = 0; j < prefetch; j++) {
								n = (TreeNode) tiles.elementAt(ofc++);
								n.state = (byte) ((pre >> j) & 1);
							}
						}
						// last selected path; -1 when there was none
						int sel = RecordInputStream.readInt();
						selectedTile = sel < 0 ? null : (TreeNode) tiles.elementAt(sel);
					} finally {
						is.close();
					}
				}
			} finally {
				RecordCache.closeStore(store);
			}
		}
	}
}
