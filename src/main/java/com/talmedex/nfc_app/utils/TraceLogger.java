/*
 * Writes Android log lines at verbose, debug, info, error or warning level, each prefixed with the
 * calling code's source file, method and line. Each method creates a throwaway Exception only to
 * read the current stack. logNoop takes the same arguments and does nothing, so changing a call to
 * it silences that call.
 */
package com.talmedex.nfc_app.utils;

import android.util.Log;

public final class TraceLogger {
    public static void logVerbose(String tag, String msg) {
        // The Exception is never thrown. Creating it fills in the stack trace at this point.
        Exception exception = new Exception();
        StackTraceElement[] stackElements = exception.getStackTrace();
        // Index 0 is this logging method and index 1 is whoever called it. Calling through another
        // wrapper would report the wrapper instead.
        StackTraceElement caller = stackElements[1];
        // The file name can be null and the line number negative when the class has no debug
        // information, and they print as such.
        String classInfo = caller.getFileName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        // This produces lines such as "[Foo.java run 42] :msg" under the given tag.
        Log.v(tag, "[" + classInfo + " " + methodName + " " + lineNumber + "] :" + msg);
    }

    public static void logDebug(String tag, String msg) {
        Exception exception = new Exception();
        StackTraceElement[] stackElements = exception.getStackTrace();
        StackTraceElement caller = stackElements[1];
        String classInfo = caller.getFileName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        Log.d(tag, "[" + classInfo + " " + methodName + " " + lineNumber + "] :" + msg);
    }

    public static void logInfo(String tag, String msg) {
        Exception exception = new Exception();
        StackTraceElement[] stackElements = exception.getStackTrace();
        StackTraceElement caller = stackElements[1];
        String classInfo = caller.getFileName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        Log.i(tag, "[" + classInfo + " " + methodName + " " + lineNumber + "] :" + msg);
    }

    public static void logError(String tag, String msg) {
        Exception exception = new Exception();
        StackTraceElement[] stackElements = exception.getStackTrace();
        StackTraceElement caller = stackElements[1];
        String classInfo = caller.getFileName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        Log.e(tag, "[" + classInfo + " " + methodName + " " + lineNumber + "] :" + msg);
    }

    public static void logWarning(String tag, String msg) {
        Exception exception = new Exception();
        StackTraceElement[] stackElements = exception.getStackTrace();
        StackTraceElement caller = stackElements[1];
        String classInfo = caller.getFileName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        Log.w(tag, "[" + classInfo + " " + methodName + " " + lineNumber + "] :" + msg);
    }

    /**
     * Has the same signature as the other methods, so switching a call to it drops the message
     * without other changes.
     */
    public static void logNoop(String tag, String msg) {
    }
}
