package com.client.pedius.restyle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.client.pedius.R;

/**
 * Shown instead of the contact details on the first call: explains how a call works, then opens
 * FragmentContactDetails with the same arguments.
 */
public class FragmentTutorial extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutotial1, container, false);
        v.findViewById(R.id.tutorial_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentContactDetails details = new FragmentContactDetails();
                details.setArguments(getArguments());
                details.show(getFragmentManager(), "dialog");
                dismiss();
            }
        });
        return v;
    }
}
