// Stand-in for the script VM's host-object base class that Engine and ScreenPainter extend; the
// VM fills its task slots through setTask/getTask.
package script.vm.core.api;

public abstract class ScriptObject {
}
