// Stand-in for the exception parser of Google Play services analytics
// (com.google.android.gms.analytics, obfuscated as f), which cannot be had. It makes a short
// description from the exception and the thread name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class f {

    /**
     * Neither argument changes the description in this stand-in.
     */
    public f(Context context, Collection<String> additionalPackages) {
    }

    /**
     * "Class (@where) {thread}", where is the first frame of the stack trace.
     */
    public String a(String threadName, Throwable t) {
        StringBuilder description = new StringBuilder(t.getClass().getSimpleName());
        StackTraceElement[] trace = t.getStackTrace();
        if (trace.length > 0) {
            StackTraceElement top = trace[0];
            description.append(" (@").append(top.getClassName()).append(':').append(top.getMethodName())
                    .append(':').append(top.getLineNumber()).append(')');
        }
        description.append(" {").append(threadName).append('}');
        return description.toString();
    }
}
