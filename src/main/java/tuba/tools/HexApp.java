/*
 * Application subclass that starts crash reporting at launch and owns a single analytics tracker
 * shared by the send methods. onCreate creates the tracker eagerly, so sendEvent, sendScreen and
 * sendException, which read the static field directly, find it set once the application has
 * started.
 */
package tuba.tools;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import tuba.tools.hexfull.R;

public class HexApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Called only to create the tracker. The returned value is not used.
        getTracker();
    }

    public Tracker getTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return analyticsTracker;
    }

    /**
     * Static, so one tracker is kept per process rather than one per instance.
     */
    private static Tracker analyticsTracker;

    public void sendEvent(String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setValue(value).setAction(action);
        // The label is optional, while category, action and value are always set.
        if (label != null) {
            builder.setLabel(label);
        }
        analyticsTracker.send(builder.build());
    }

    public void sendScreen(String screen) {
        // The screen name stays on the tracker and also applies to later hits.
        analyticsTracker.setScreenName(screen);
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendException(Exception e){
        //  Create an exception parser for this application.
        StandardExceptionParser exceptionParser = new StandardExceptionParser(this, null);

        //  Create an exception description from the current thread's name and the exception.
        String description = exceptionParser.getDescription(Thread.currentThread().getName(), e);

        //  Send the exception information as a non-fatal hit.
        analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(false).build());
    }

}
