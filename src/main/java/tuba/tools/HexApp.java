package tuba.tools;

import a.a.a.a.c;

import android.app.Application;
import android.content.Context;

import com.a.a.f;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;

import tuba.tools.hexfull.R;

public class HexApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this, new f());
        // Built here so that the send methods, which read the static field directly, find it set.
        getTracker();
    }

    public g getTracker() {
        // Built once per process and shared through the static field.
        if (analyticsTracker == null) {
            analyticsTracker = com.google.android.gms.analytics.c.a((Context) this).a(R.xml.global_tracker);
        }
        return analyticsTracker;
    }

    private static g analyticsTracker;

    public void sendEvent(String category, String action, String label, long value) {
        d.d_2 builder = new d.d_2().b(category).a(value).a(action);
        // The label is optional; null leaves it unset on the hit.
        if (label != null) {
            builder.c(label);
        }
        analyticsTracker.a(builder.a());
    }

    public void sendScreen(String screen) {
        // The screen string is given to the tracker before the hit is sent.
        analyticsTracker.a(screen);
        analyticsTracker.a(new d.a_2().a());
    }

    public void sendException(Exception e){
        //  Create an exception parser for this application.
        com.google.android.gms.analytics.f exceptionParser = new com.google.android.gms.analytics.f(this, null);

        //  Create an exception description from the current thread's name and the exception.
        String description = exceptionParser.a(Thread.currentThread().getName(), e);

        //  Send the exception information as a non-fatal hit.
        analyticsTracker.a(new d.b().a(description).a(false).a());
    }

}
