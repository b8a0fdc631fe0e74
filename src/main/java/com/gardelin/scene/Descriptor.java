/*
 * Plain public-field record of a resource's name, path, size and flags.
 */
package com.gardelin.scene;

public final class Descriptor {

	public String name;
	public String path;
	public boolean readOnly;
	public boolean compressed;
	public boolean cached;
	public int size;
}
