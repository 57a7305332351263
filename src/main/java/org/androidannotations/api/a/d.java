/*
 * Builder base that collects extras into one Intent tied to a context. Each setter returns the
 * subclass type, so calls can be chained.
 */
package org.androidannotations.api.a;

import android.content.Context;
import android.content.Intent;

public abstract class d<I extends d<I>> extends org.androidannotations.api.builder.Builder {

    protected final Context b;
    protected final Intent c;

    public d(Context context, Class<?> clazz) {
        // The intent targets the given component class explicitly.
        this(context, new Intent(context, clazz));
    }

    public d(Context context, Intent intent) {
        this.b = context;
        this.c = intent;
    }

    public I a(String name, boolean value) {
        c.putExtra(name, value);
        // The unchecked cast relies on each subclass declaring itself as I.
        return (I) this;
    }

    public I a(String name, int value) {
        c.putExtra(name, value);
        return (I) this;
    }

    public I a(String name, String value) {
        c.putExtra(name, value);
        return (I) this;
    }
}
