/*
 * Static helpers that build and show AlertDialogs: a plain message, two confirm dialogs that
 * report the user's choice through PostMessage, and an instructions dialog whose second button can
 * turn off the stored instructions flag.
 */
package com.pelmelix.fotomontaje.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.pelmelix.fotomontaje.R;

public class Alert {

    /**
     * ok() runs on the positive button and cancel() on the negative one; neither runs if the
     * dialog is closed any other way.
     */
    public interface PostMessage {
        void ok();
        void cancel();
    }

    public static void message(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setPositiveButton(R.string.aceptar, null);
        builder.show();
    }
    /**
     * This dialog stays cancelable, so back or a touch outside closes it without calling either
     * callback.
     */
    public static void messageEvent(Context context, String msg, final PostMessage event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        event.ok();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        event.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Unlike the String version, this one uses yes/no buttons and cannot be cancelled, so back and
     * outside touches do not close it and the user has to pick a button.
     */
    public static void messageEvent(Context context, int msg, final PostMessage event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        event.ok();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        event.cancel();
                    }
                })
                .setCancelable(false);
        builder.show();
    }


    public static void alerInstrucciones(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater =  (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_instrucciones, null, false);
        builder.setView(view);
        // The dialog is created before the listener so the click handler can refer to it and
        // dismiss it.
        final AlertDialog alertDialog = builder.create();

        View.OnClickListener btnInstrucciones = new  View.OnClickListener() {
            @Override
            public void onClick(View compionen) {
                // ins_btnNotIns stores false for the instructions flag before closing; any other
                // button, here ins_btnOk, only closes.
                if (compionen.getId() == R.id.ins_btnNotIns) {
                    AppConfig.setInstruccion(context, false);
                    alertDialog.dismiss();
                } else {
                    alertDialog.dismiss();
                }
            }
        };


        view.findViewById(R.id.ins_btnNotIns).setOnClickListener(btnInstrucciones);
        view.findViewById(R.id.ins_btnOk).setOnClickListener(btnInstrucciones);


        alertDialog.show();
    }
}
