/*
 * Gives each screen one reusable wait dialog that cannot be cancelled; it is created on the first
 * show and kept for later calls.
 */
package com.ixrirel;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that can show a modal "please wait" while a request runs.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
        }
        // The isShowing check keeps repeated calls from showing the dialog twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
