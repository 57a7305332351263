package tuba.tools.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Base of every screen: holds the toolbar that the generated subclasses bind.
 */
public class BaseActivity extends AppCompatActivity {
    public Toolbar toolbar;

    /**
     * The plain form that HasViews declares; Activity's own findViewById is generic.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }
}
