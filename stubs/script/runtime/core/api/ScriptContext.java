// Stand-in for the script VM's call context, passed to ScriptTask.queryState.
package script.runtime.core.api;

public interface ScriptContext {
}
