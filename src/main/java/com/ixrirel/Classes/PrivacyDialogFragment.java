/*
 * Full-screen dialog showing the privacy layout. Its accept button stores the acceptance flag in
 * shared preferences, calls the optional listener and then closes the dialog. A caller that needs
 * to react to acceptance must register the listener with setOnDismissListener before the user taps
 * accept.
 */
package com.ixrirel.Classes;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixrirel.R;
import com.ixrirel.subscription.SharedPrefs;

public class PrivacyDialogFragment extends DialogFragment {
    OnDismissListener dismissListener;
    TextView acceptButton;

    public static PrivacyDialogFragment newInstance() {

        return new PrivacyDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.privacy_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // make the dialog fill the screen
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog window exists by then. getDialog is null when the
            // fragment is shown as an embedded view, hence the check.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        acceptButton = view.findViewById(R.id.txt_privacy_accept_and_close);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves the flag as true under this key. The code here only writes it.
                SharedPrefs.putBoolean(getActivity(), "is_accept_terms_and_privacy_dialog", true);
                if (dismissListener != null) {
                    // The listener is called only from this button, before dismiss() runs.
                    dismissListener.onDismiss();
                }
                // Runs after the listener, so the listener still sees the fragment attached.
                dismiss();

            }
        });
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public interface OnDismissListener {
        public void onDismiss();
    }
}
