/*
 * Robolectric tests of the editor's web image search run against PixabayStub, an HTTP server
 * started once for the class on a free loopback port, with its API address kept in the pixabay.api
 * system property. Each test opens the search dialog from a button, types words and fires the
 * keyboard's search action, then waits for the result grid or the no-result label. Picking a hit
 * places the picture as background or as a floating image. One test cuts the network and points
 * the property at another path, restoring it afterwards.
 */
package com.pelmelix.fotomontaje;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import pixabay.PixabayStub;

import static com.pelmelix.fotomontaje.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web image search, against the Pixabay stand-in of stubs/ on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest {

    private static HttpServer server;
    private static String api;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 takes a free port, and the relative folder resolves against the working
        // directory, so the tests must run from the project's root.
        server = PixabayStub.start(0, Paths.get("stubs", "pixabay"));
        api = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        System.setProperty("pixabay.api", api);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
        // Clearing it keeps the address from reaching other test classes run in the same JVM.
        System.clearProperty("pixabay.api");
    }

    /** Opens the search dialog with the button, types the words and presses the keyboard's search. */
    private static Dialog search(View button, String words) {
        button.performClick();
        Dialog modal = ShadowDialog.getLatestDialog();
        search(modal, words);
        return modal;
    }

    private static void search(Dialog modal, String words) {
        EditText text = modal.findViewById(R.id.txtImage);
        text.setText(words);
        // Fires the search action as the keyboard's search key would; one test reuses this on a
        // dialog already open to search again.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView grid(Dialog modal, int items) {
        RecyclerView grid = modal.findViewById(R.id.rvGelleryWeb);
        // Waits for the grid to hold exactly items children.
        until(() -> grid.getChildCount() == items);
        return grid;
    }

    private static TextView label(Dialog modal) {
        return modal.findViewById(R.id.labNoResult);
    }

    @Test
    public void searchShowsThumbnailsInTwoColumns() throws Exception {
        EditarImagen activity = launch().get();
        // Right after launch the latest dialog holds dialog_btnWeb, the button that opens the
        // search.
        Dialog modal = search(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnWeb), "animal");

        RecyclerView grid = grid(modal, 2);
        // Two hits in one row, the second to the right of the first, show the two-column layout.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        assertTrue(grid.getChildAt(1).getLeft() > grid.getChildAt(0).getLeft());
        // The first hit's thumbnail, with the sky of the stand-in's dog picture.
        until(() -> image((ImageView) grid.getChildAt(0)).getPixel(2, 2) == Color.rgb(135, 206, 235));
        assertEquals(View.GONE, label(modal).getVisibility());
    }

    @Test
    public void webResultBecomesTheBackground() throws Exception {
        EditarImagen activity = launch().get();
        Dialog load = ShadowDialog.getLatestDialog();
        Dialog modal = search(load.findViewById(R.id.dialog_btnWeb), "perro");
        grid(modal, 1).getChildAt(0).performClick();
        until(() -> image(activity.findViewById(R.id.imageMain)) != null);

        Bitmap background = image(activity.findViewById(R.id.imageMain));
        assertEquals(470, background.getWidth());
        assertEquals(320, background.getHeight());
        // The 470 by 320 background is the 320 by 470 screen turned, matching the landscape
        // orientation requested; both dialogs are closed after the pick.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(load.isShowing());
        assertFalse(modal.isShowing());
    }

    @Test
    public void webResultBecomesAFloatingImageInTheSmallVariant() throws Exception {
        EditarImagen activity = launch().get();
        background(activity, 320, 470, Color.WHITE);
        Dialog modal = search(activity.findViewById(R.id.btnAddImgWeb), "gato");
        grid(modal, 1).getChildAt(0).performClick();
        until(() -> activity.getString(R.string.recorte_img).equals(message()));
        // Declining the cut-out question places the picture straight onto canvasImage as a
        // floating image.
        answer(Dialog.BUTTON_NEGATIVE);

        ImageView floating = (ImageView) ((ViewGroup) activity.findViewById(R.id.canvasImage)).getChildAt(0);
        assertEquals(340, image(floating).getWidth());
        assertEquals(255, image(floating).getHeight());
    }

    @Test
    public void noResultTypeSwitchNoConnectionAndServerError() throws Exception {
        EditarImagen activity = launch().get();
        Dialog modal = search(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btnWeb), "flor");
        until(() -> label(modal).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.not_result), label(modal).getText().toString());

        // Switching to the cartoon type searches again and gives one hit, which hides the label.
        modal.findViewById(R.id.radCartoon).performClick();
        grid(modal, 1);
        assertEquals(View.GONE, label(modal).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the search stops before any request: no loading dialog shows and
        // the label reads not_connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search(modal, "naturaleza");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.not_connection), label(modal).getText().toString());
        assertEquals(View.VISIBLE, label(modal).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        System.setProperty("pixabay.api", api + "missing/");
        // The finally puts the address back even if an assertion fails, so later tests still reach
        // the server.
        try {
            search(modal, "naturaleza");
            // Unlike the no-network case a request is made, so a dialog shows until it fails, and
            // the label then reads not_connection.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            until(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("pixabay.api", api);
        }
        assertEquals(activity.getString(R.string.not_connection), label(modal).getText().toString());
    }
}
