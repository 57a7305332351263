// Stand-in for a support-library fragment that shows framework preferences (obfuscated as
// android.support.v4.c.a_2), which no registry serves. It inflates the preferences from an xml
// resource into a PreferenceScreen and lists them in a ListView that the screen binds, so taps
// toggle and store them.
package android.support.v4.c;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class a_2 extends Fragment {
    /** First request code the preference manager hands to preferences that start activities. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        if (preferenceScreen != null) {
            preferenceScreen.bind(listView);
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    /**
     * Adds the preferences of an xml resource to the screen (and to the list, once it exists).
     */
    public void a(int preferencesResId) {
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        if (listView != null) {
            preferenceScreen.bind(listView);
        }
    }

    /** The screen holding the preferences added so far; null before the first a(int). */
    public PreferenceScreen a() {
        return preferenceScreen;
    }

    /** The manager whose shared preferences (the default ones) the preferences are stored in. */
    public PreferenceManager b() {
        return preferenceManager;
    }
}
