/*
 * Starts the launcher activity the way the start command does. It checks that the activity is
 * EditarImagen and that the load dialog shows its gallery, camera, web and cancel buttons. Cancel
 * in that dialog must finish the activity.
 */
package com.pelmelix.fotomontaje;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoadDialogAndCancelFinishes() throws Exception {
        Activity activity = StartApp.launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(activity instanceof EditarImagen);
        assertTrue(dialog.isShowing());
        for (int id : new int[]{R.id.dialog_btnGallery, R.id.dialog_btnPhoto, R.id.dialog_btnWeb, R.id.dialog_btnCancel}) {
            assertTrue(dialog.findViewById(id).isShown());
        }
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.dialog_btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
