// Stand-in for the script VM's host interface that Widget implements; the VM fills its handler
// slots through setHandler/getHandler.
package script.runtime.core.api;

public interface ScriptHost {
}
