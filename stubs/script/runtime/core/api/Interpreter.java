// Stand-in for the game's script VM (obfuscated b.a.a.a.g; the code also named it
// script.vm.core.api.Interpreter, ScriptEngine, ConsoleView, ScriptRunner, ScriptBinder and
// LogOutput). No script engine or script files ship: loading and binding run nothing, and since
// no script can make a ScriptFunction, calling one does nothing.
package script.runtime.core.api;

import java.io.PrintStream;

public class Interpreter {

    private static Interpreter logger;

    private final PrintStream out;

    public Interpreter(PrintStream out) {
        this.out = out;
    }

    /** Registers the VM globally. */
    public static void setLogger(Interpreter vm) {
        logger = vm;
    }

    /** Loads and runs a script by path; there is no script engine, so nothing runs. */
    public static void load(String path) {
    }

    /** Binds a named script to a host object; there is no script engine, so nothing is bound. */
    public static void bind(Object host, String name) {
    }

    /** Calls a script function with one argument; no script can make one, so nothing runs. */
    public void call(ScriptFunction fn, Object arg) {
    }
}
