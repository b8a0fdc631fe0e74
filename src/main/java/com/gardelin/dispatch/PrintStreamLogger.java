package com.gardelin.dispatch;

import b.a.a.a.g;

import java.io.PrintStream;

/*
 * PrintStreamLogger writes logging to a PrintStream.
 */
public final class PrintStreamLogger extends g {
    /*
     * Initializes the logger with an instance
     * of PrintStream like System.out
     */
    public PrintStreamLogger(final PrintStream stream) {
        // The stream is passed to g as given.
        super(stream);

    }
}
