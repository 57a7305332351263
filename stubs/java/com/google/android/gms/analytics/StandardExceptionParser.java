// Stand-in for the exception parser of Google Play services analytics (StandardExceptionParser); see
// GoogleAnalytics. It makes a short description from the exception and the thread name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /**
     * Neither argument changes the description in this stand-in.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /**
     * "Class (@where) {thread}", where is the first frame of the stack trace.
     */
    public String getDescription(String threadName, Throwable t) {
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
