/*
 * Shows a dialog where the user types a search term and picks photo or illustration, then fetches
 * matching images from the Pixabay API and lists their previews in a two-column grid. A search
 * starts from the keyboard's search action or from any change of the radio selection. Both paths
 * go through requestServerImages, which checks connectivity, shows a blocking progress dialog and
 * hands the JSON reply to parseJsonPixabay. Tapping a preview closes the dialog and passes the
 * chosen ImageWeb to the listener given to show(OnGridViewWeb), so that listener must be set
 * through show before any item can be tapped.
 */
package com.pelmelix.fotomontaje.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelmelix.fotomontaje.R;
import com.pelmelix.fotomontaje.adapter.AdapImageWeb;
import com.pelmelix.fotomontaje.model.ImageWeb;
import com.pelmelix.fotomontaje.util.RequestServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPixabayModal extends AlertDialog implements RadioGroup.OnCheckedChangeListener {

    private EditText txtImage;
    private RadioGroup radTypeImage;

    private AdapImageWeb adapImageWeb;
    private TextView labNotResult;
    private ProgressDialog progressDialog;
    /**
     * Set only by show(OnGridViewWeb); the grid click handler calls it after dismissing the
     * dialog.
     */
    private OnGridViewWeb onGridViewWeb;

    public WebPixabayModal(@NonNull final Context context) {
        super(context, R.style.AlertDialogCustom);

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_search_image_web, null, false);
        txtImage = view.findViewById(R.id.txtImage);
        txtImage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard search action starts a request; returning false for other
                // actions leaves them to the default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {

                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        // Hides the keyboard first so the grid of results is not covered.
                        inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }

                    String keySearch = textView.getText().toString();

                    requestServerImages(keySearch);

                    return true;
                } else {
                    return false;
                }
            }
        });
        radTypeImage = view.findViewById(R.id.radTypeImage);
        // Switching between photo and illustration reruns the search with the current text, even
        // if the field is empty.
        radTypeImage.setOnCheckedChangeListener(this);

        labNotResult = view.findViewById(R.id.labNoResult);
        // One progress dialog is reused for every request; it cannot be cancelled while shown and
        // is dismissed on both success and failure.
        progressDialog = new ProgressDialog(context);

        RecyclerView rvGelleryWeb = view.findViewById(R.id.rvGelleryWeb);
        rvGelleryWeb.setLayoutManager(new GridLayoutManager(context, 2));
        adapImageWeb = new AdapImageWeb(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The clicked view's tag is cast to ImageWeb, so each item view the adapter
                // creates must carry one.
                onGridViewWeb.itemselected((ImageWeb) v.getTag());
            }
        });
        rvGelleryWeb.setAdapter(adapImageWeb);

        setView(view);


    }


    public void show(OnGridViewWeb onGridViewWeb) {
        this.onGridViewWeb = onGridViewWeb;
        // The window size below is applied after the dialog is shown.
        super.show();
        if (getWindow() == null)
            return;

        final WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        // Copies the current attributes so that only width and height change.
        attrs.copyFrom(getWindow().getAttributes());
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        attrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Height is 90% of the screen height, truncated; on a 1920-pixel-high screen that gives
        // 1728 pixels.
        attrs.height = (int)(displayMetrics.heightPixels * 0.9);
        getWindow().setAttributes(attrs);

    }

    private void requestServerImages(String keySearch) {
        // Hides any earlier message, so it reappears only if this search also finds nothing or
        // fails.
        labNotResult.setVisibility(View.GONE);
        if (RequestServer.isConexion(getContext())) {
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getContext().getString(R.string.search_image));
            progressDialog.show();

            // Any checked id other than radCartoon, including no selection, searches photos.
            String imageType = radTypeImage.getCheckedRadioButtonId() == R.id.radCartoon ? "illustration" : "photo";

            RequestServer.urlsImage(getContext(), keySearch, imageType, new RequestServer.PostTask() {
                @Override
                public void succes(JSONObject jsonObject) {
                    List<ImageWeb> images = parseJsonPixabay(jsonObject);
                    adapImageWeb.update(images);
                    // A null list means either no hits or an unreadable reply; both show the same
                    // no-result message.
                    if (images == null) {
                        labNotResult.setText(getContext().getString(R.string.not_result));
                        labNotResult.setVisibility(View.VISIBLE);
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void fail() {
                    progressDialog.dismiss();
                    labNotResult.setText(getContext().getString(R.string.not_connection));
                    labNotResult.setVisibility(View.VISIBLE);
                }
            });
        } else {
            labNotResult.setText(getContext().getString(R.string.not_connection));
            labNotResult.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        requestServerImages(txtImage.getText().toString());
    }


    /**
     * Builds one ImageWeb per hit from its previewURL, used as the grid thumbnail, and its
     * webformatURL. Returns null when totalHits is 0 or when any field is missing or malformed,
     * since every exception is caught. If totalHits is positive but the hits array is empty, the
     * result is an empty list rather than null.
     */
    private List<ImageWeb> parseJsonPixabay(JSONObject jsonObject) {
        try {
            int totalHits = jsonObject.getInt("totalHits");
            if (totalHits > 0) {
                List<ImageWeb> images = new ArrayList<>();
                JSONArray hits = jsonObject.getJSONArray("hits");
                for (int i = 0; i < hits.length(); i++) {
                    images.add(new ImageWeb(hits.getJSONObject(i).getString("previewURL"),
                            hits.getJSONObject(i).getString("webformatURL")));
                }

                return images;
            } else
                return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receives the image the user picked; it is called after the dialog has been dismissed.
     */
    public interface OnGridViewWeb {

        void itemselected(ImageWeb imageWeb);
    }
}
