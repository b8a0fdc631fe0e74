// Stand-in for the script VM's function value (obfuscated b.a.a.a.e; the code also named it
// script.vm.core.api.ScriptFunction and ScriptHandler). Scripts fill the game's slots with it.
package script.runtime.core.api;

public interface ScriptFunction {
}
