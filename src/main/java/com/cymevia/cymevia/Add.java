package com.cymevia.cymevia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The ADD tab: one button that opens the add-device screen NewGGG.
 */
public class Add extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add, container, false);
        rootView.findViewById(R.id.buttonAddDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NewGGG.class));
            }
        });
        return rootView;
    }

    /**
     * Stops what the tab started; this tab starts nothing.
     */
    public void closeAll() {
    }
}
