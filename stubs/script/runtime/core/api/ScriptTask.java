// Stand-in for the script VM's task interface that SceneNode implements; the VM asks it
// queryState(ScriptContext, int).
package script.runtime.core.api;

public interface ScriptTask {
}
