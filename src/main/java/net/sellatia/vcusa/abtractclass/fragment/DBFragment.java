/*
 * Gives subclasses a fixed order of creation hooks, plus a reused, non-cancelable progress dialog
 * and a short toast helper.
 */
package net.sellatia.vcusa.abtractclass.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Base fragment. onCreateView reads the arguments, builds the view with createView, keeps it in
 * rootView and then lets initViews look up and bind its children.
 */
public abstract class DBFragment extends Fragment {

    protected View rootView;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first, so createView can already use whatever readArguments stored.
        readArguments();
        rootView = createView(inflater, container, savedInstanceState);
        // Runs after rootView is set, so initViews can look up children on it.
        initViews();
        return rootView;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void readArguments() {
    }

    public void initViews() {
    }

    public void showProgress() {
        // The dialog is created once and reused by every later showProgress call.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            // Back and outside taps do not dismiss it; only hideProgress closes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showMessage(int messageId) {
        // Both getActivity and getString need the fragment to be attached to its activity.
        Toast.makeText(getActivity(), getString(messageId), Toast.LENGTH_SHORT).show();
    }
}
