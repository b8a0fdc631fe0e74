// Stand-in for the script VM's host-object interface that SceneNode implements; the VM fills
// its listener slots through setListener/getListener.
package script.runtime.core.api;

public interface ScriptObject {
}
