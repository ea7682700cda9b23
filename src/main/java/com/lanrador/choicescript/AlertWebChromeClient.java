/*
 * Replaces the WebView's own alert() with an AlertDialog that carries the activity's title; the
 * page's script waits until the dialog closes.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's alert() as a dialog, and answers the page when the dialog closes
 */
public class AlertWebChromeClient extends WebChromeClient {
    private final Context context;
    private final Activity activity;

    public AlertWebChromeClient(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(context)
                .setTitle(activity.getTitle())
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Confirming on dismiss rather than in the OK handler also releases the
                        // script when the dialog is closed with back or by touching outside it;
                        // the null OK handler still dismisses the dialog.
                        result.confirm();
                    }
                })
                .show();
        // Returning true tells the WebView the alert is handled here, so it shows no dialog of its
        // own and waits for result.
        return true;
    }
}
