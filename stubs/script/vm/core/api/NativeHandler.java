// Stand-in for the script VM's native call-out interface that ScreenPainter implements; the VM
// calls handle(CallFrame, int) on the object a host's getTask returns.
package script.vm.core.api;

public interface NativeHandler {
}
