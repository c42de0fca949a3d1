package com.client.pedius.restyle;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.client.pedius.R;
import com.client.pedius.TelecomFieldSuperclass;

/**
 * The chosen contact (arguments "name", "number", optional "photo", and "spinner" when the number
 * was typed on the keypad) with a text call and a voice call button. Both start the call screen.
 * The voice call needs RECORD_AUDIO: it is asked for by the activity under request code 902, and
 * ChooseContactRestyle hands the grant back to the tab that opened this dialog, which calls
 * makeAudioCall().
 */
public class FragmentContactDetails extends DialogFragment implements View.OnClickListener {

    private static final int PERMISSION_AUDIO = 902;

    private String name = "", number = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_details, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        name = args.getString("name", "");
        number = args.getString("number", "");
        // A number typed on the keypad comes without the country code shown beside it.
        Fragment keypad = getFragmentManager() != null ? getFragmentManager().findFragmentByTag("txn_tag") : null;
        if (args.containsKey("spinner") && keypad instanceof ChooseContactRestyle.NumericKeypadFragment
                && ((ChooseContactRestyle.NumericKeypadFragment) keypad).prefix != null) {
            number = ((ChooseContactRestyle.NumericKeypadFragment) keypad).prefix.getText().toString() + number;
        }
        ((TextView) v.findViewById(R.id.details_name)).setText(name);
        ((TextView) v.findViewById(R.id.details_number)).setText(number);
        String photo = args.getString("photo");
        if (photo != null) {
            ((ImageView) v.findViewById(R.id.details_photo)).setImageURI(Uri.parse(photo));
        }
        v.findViewById(R.id.details_text_call).setOnClickListener(this);
        v.findViewById(R.id.details_voice_call).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.details_text_call) {
            startCall(false);
        } else if (v.getId() == R.id.details_voice_call) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                makeAudioCall();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
            }
        }
    }

    public void makeAudioCall() {
        startCall(true);
    }

    /**
     * The call screen with the extras of TelecomFieldSuperclass.callIntent, in the mode of the
     * button that was pressed.
     */
    private void startCall(boolean voice) {
        if (getActivity() == null) return;
        Log.d("FragmentContactDetails", "call " + number + (voice ? " voice" : " text"));
        startActivity(TelecomFieldSuperclass.callIntent(getActivity(), name, number, name, "").putExtra("VOICE", voice));
        dismissAllowingStateLoss();
    }
}
