package com.ralretec.app.android.activity.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralretec.app.android.R;

/**
 * Shows the mounting guide image over the screen. Close hides it; visible() shows the same
 * instance again, since a FragmentManager refuses to add it twice.
 */
public class SetupGuideFragment extends Fragment {

    public static SetupGuideFragment newInstance() {
        return new SetupGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_guide, container, false);
        view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().setVisibility(View.GONE);
            }
        });
        return view;
    }

    public void visible() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }
}
