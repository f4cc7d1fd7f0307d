/*
 * Dialog showing the package download queue, with one action button whose meaning follows the
 * manager's status: start a download, cancel a running one, or clear finished ones. While open it
 * is registered as a listener on the shared PackagesManager, so status, image and list changes
 * refresh the queue and relabel the button. The registration is removed on dismiss. The button's
 * default click handling is replaced once the dialog is shown, so pressing it does not close the
 * dialog.
 */
package com.tellario.moboff;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.tellario.moboff.adapters.DownloadAdapter;
import com.tellario.moboff.context.PackagesManager;

import java.util.List;

public class UpdateDialog extends DialogFragment implements PackagesManager.PackagesChangedListener {
    /**
     * Created on the first refresh and then refilled in place on later ones.
     */
    private DownloadAdapter downloadAdapter;
    private ListView listView;
    /**
     * Cached positive button, looked up on first use.
     */
    private Button buttonAction;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.download_status);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View main = inflater.inflate(R.layout.download_status, null);

        listView = (ListView) main.findViewById(R.id.download_queue);
        // The list view must be assigned first, because the first refresh sets the adapter on it.
        refreshPackagesData();
        builder.setView(main);

        int positiveButtonText = R.string.download;
        // STATUS_UPDATING labels the button cancel, STATUS_FINISHED labels it clear, and any other
        // value labels it download. onStatusChanged uses the same mapping, so keep the two in step.
        if (PackagesManager.instance().getStatus() == PackagesManager.STATUS_UPDATING) {
            positiveButtonText = R.string.cancel;
        } else if (PackagesManager.instance().getStatus() == PackagesManager.STATUS_FINISHED) {
            positiveButtonText = R.string.clear;
        }

        final DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The status is read again at click time rather than taken from when the dialog
                // opened, because downloads change it while the dialog is open.
                if (PackagesManager.instance().getStatus() == PackagesManager.STATUS_UPDATING) {
                    PackagesManager.instance().cancelDownload();
                    getPositiveButton().setText(getActivity().getResources().getString(R.string.download));
                } else if (PackagesManager.instance().getStatus() == PackagesManager.STATUS_FINISHED) {
                    PackagesManager.instance().clearDownloads();
                } else {
                    PackagesManager.instance().startDownload();
                    getPositiveButton().setText(getActivity().getResources().getString(R.string.cancel));
                }
            }
        };
        builder.setPositiveButton(positiveButtonText, positiveAction);

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getDialog().dismiss();
            }
        });

        // Registered under the class's simple name; onDismiss removes it using the same key.
        PackagesManager.instance().addPackagesChangedListener(getClass().getSimpleName(), this);

        // create and return dialog
        final AlertDialog dialog = builder.create();
        // The positive button's own listener would dismiss the dialog, so once shown it is
        // replaced by one that keeps the dialog open to show the relabelled button and the queue.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveAction.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return dialog;
    }

    protected Button getPositiveButton() {
        if (buttonAction == null) {
            // AlertDialog.getButton returns null until the dialog has been shown, so this must
            // only be called after that.
            buttonAction = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        }
        return buttonAction;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PackagesManager.instance().removePackagesChangedListener(getClass().getSimpleName());
    }

    @Override
    public void onStatusChanged() {
        // Callbacks can arrive before onCreateDialog has assigned the list view; until then they
        // are ignored.
        if (listView != null) {
            refreshPackagesData();

            int positiveButtonText = R.string.download;
            if (PackagesManager.instance().getStatus() == PackagesManager.STATUS_UPDATING) {
                positiveButtonText = R.string.cancel;
            } else if (PackagesManager.instance().getStatus() == PackagesManager.STATUS_FINISHED) {
                positiveButtonText = R.string.clear;
            }
            // Uses the same status-to-label mapping as onCreateDialog.
            getPositiveButton().setText(getResources().getString(positiveButtonText));
        }
    }

    @Override
    public void onImagesStatusChanged() {
        refreshPackagesData();
    }

    @Override
    public void onListChanged() {
        refreshPackagesData();
    }

    /**
     * Synchronized so that refreshes from manager callbacks and from dialog creation do not
     * interleave. The first call creates the adapter and attaches it to the list; later calls
     * clear it, refill it with the current statuses and notify the list.
     */
    protected synchronized void refreshPackagesData() {
        List<PackagesManager.PackageDownloadStatus> statuses = PackagesManager.instance().getDownloadStatus();
        if (downloadAdapter != null) {
            downloadAdapter.clear();
            for (PackagesManager.PackageDownloadStatus pkgStatus : statuses) {
                downloadAdapter.add(pkgStatus);
            }
            downloadAdapter.notifyDataSetChanged();
        } else {
            downloadAdapter = new DownloadAdapter(getActivity(), PackagesManager.instance().getDownloadStatus());
            listView.setAdapter(downloadAdapter);
        }
    }
}
