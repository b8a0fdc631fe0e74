package com.gardelin.dispatch;

import script.runtime.core.api.Interpreter;

import java.io.PrintStream;

/*
 * PrintStreamLogger writes logging to a PrintStream.
 */
public final class PrintStreamLogger extends Interpreter {
    /*
     * Initializes the logger with an instance
     * of PrintStream like System.out
     */
    public PrintStreamLogger(final PrintStream stream) {
        // The stream is passed to Interpreter as given.
        super(stream);

    }
}
