/*
 * Fills the about layout, when the view is created, with the application's label and the
 * versionName of its installed package, both read through the PackageManager.
 */
package com.belnotix.ninja;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The "About" tab of Support: the app's name and version name.
 */
public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        PackageManager pm = getActivity().getPackageManager();
        ((TextView) rootView.findViewById(R.id.about_app_name)).setText(getActivity().getApplicationInfo().loadLabel(pm));
        // If the lookup throws NameNotFoundException, the version view keeps the text the layout
        // gives it.
        try {
            ((TextView) rootView.findViewById(R.id.about_version)).setText("Version " + pm.getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
