// Stand-in for the script VM's call frame, which holds a native call's positional arguments.
package script.vm.core.api;

public interface CallFrame {

    Object argument(int index);
}
