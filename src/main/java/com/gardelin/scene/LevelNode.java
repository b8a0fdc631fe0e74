/*
 * Empty SceneNode subclass that adds no fields or methods of its own.
 */
package com.gardelin.scene;

import com.gardelin.engine.SceneNode;

public class LevelNode extends SceneNode {
}
