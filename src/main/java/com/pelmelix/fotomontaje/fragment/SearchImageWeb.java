/*
 * Lets the user search for web images from a dialog. A query runs when the keyboard's search
 * action is pressed or the photo/illustration choice changes, and RequestServer.urlsImage returns
 * JSON. That JSON is parsed into ImageWeb pairs of preview and webformat URLs and shown in a
 * two-column grid. Tapping an item dismisses the dialog and passes the ImageWeb to the host
 * activity, which must implement OnGridViewWeb. show() also sets the window height to 70% of the
 * screen.
 */
package com.pelmelix.fotomontaje.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SearchImageWeb extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * The host activity, set in onAttach.
     */
    private OnGridViewWeb onGridViewWeb;

    private EditText txtImage;
    private RadioGroup radTypeImage;
    private RecyclerView gridWeb;
    private AdapImageWeb adapImageWeb;
    private TextView labNotResult;

    private ProgressDialog progressDialog;

    /**
     * Implemented by the host activity to receive the tapped image.
     */
    public interface OnGridViewWeb {
        void itemselected(ImageWeb imgWeb);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any failure of the cast is rethrown as a ClassCastException naming the required
            // interface.
            onGridViewWeb = (OnGridViewWeb) context;
        } catch (Exception e) {

            throw new ClassCastException("Implementar Interface OnGridViewWeb");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        //obtengo la interfaz de la imagen web que debe tener un grid view y la opcion
        //de seleccionar el tipo de busqueda
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.fragment_search_image_web, null, false);

        //control de la solicitud
        txtImage=view.findViewById(R.id.txtImage);
        txtImage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action runs a query; returning false for other actions leaves
                // them to default handling.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    //ocultar teclado
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    requestServerImages(v.getText().toString());
                    return true;
                }

                return false;
            }
        });
        radTypeImage=view.findViewById(R.id.radTypeImage);
        radTypeImage.setOnCheckedChangeListener(this);

        labNotResult=view.findViewById(R.id.labNoResult);

        //dialog
        progressDialog=new ProgressDialog(getActivity());

        //manejo de grid
        gridWeb=view.findViewById(R.id.rvGelleryWeb);
        // Two columns of thumbnails.
        gridWeb.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        adapImageWeb=new AdapImageWeb(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the host receives the selection.
                dismiss();
                // The adapter set this tag to the item's ImageWeb during bind.
                onGridViewWeb.itemselected((ImageWeb) v.getTag());
            }
        });

        gridWeb.setAdapter(adapImageWeb);

        return new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom)
                .setView(view).create();
    }

    private void requestServerImages(String img){
        // Hides any earlier message before each new attempt.
        labNotResult.setVisibility(View.GONE);
        // With no connection no request is sent; only the no-connection message is shown.
        if(RequestServer.isConexion(getActivity())){
            //añado el dialog para manejar la carga de imagenes
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.search_image));
            progressDialog.show();

            //detectar el tipo de busqueda segun el tipo de imagen
            String type;
            // Only radCartoon maps to "illustration"; any other checked id, including none (-1),
            // searches "photo".
            if(radTypeImage.getCheckedRadioButtonId()==R.id.radCartoon){
                type="illustration";
            } else{
                type="photo";
            }

            //obtener del servidor las imagenes segun la solicitud
            RequestServer.urlsImage(getActivity(), img, type, new RequestServer.PostTask() {
                @Override
                public void succes(JSONObject jsonObject) {
                    List<ImageWeb> urls=parseJsonPixabay(jsonObject);
                    // A null list clears the grid through getItemCount returning 0.
                    adapImageWeb.update(urls);

                    // Null means zero hits or an unreadable response. A response with hits yields
                    // a list, so the label stays hidden.
                    if(urls==null) {
                        labNotResult.setText(getString(R.string.not_result));
                        labNotResult.setVisibility(View.VISIBLE);
                    }

                    progressDialog.dismiss();
                }

                @Override
                public void fail() {
                    progressDialog.dismiss();
                    labNotResult.setText(getString(R.string.not_connection));
                    labNotResult.setVisibility(View.VISIBLE);
                }
            });
        } else{
            labNotResult.setText(getString(R.string.not_connection));
            labNotResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
        // The show is committed asynchronously; running it now creates the dialog to resize.
        fragmentManager.executePendingTransactions();
        Log.d("traza","abrir dialog");

        // Without a created dialog and window there is nothing to resize.
        if(getDialog()==null || getDialog().getWindow()==null){
            Log.d("traza", "no mod dialog");
            return;
        }

        //obtener dimension de la ventana para cambiar el width y height
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        DisplayMetrics displayMetrics=getResources().getDisplayMetrics();
        layoutParams.width= ViewGroup.LayoutParams.WRAP_CONTENT;
        // For example, a screen 2000 pixels tall gives a dialog height of 1400; the width follows
        // the content.
        layoutParams.height=(int) (displayMetrics.heightPixels*0.7);

        Log.d("traza","w:"+layoutParams.width+" h"+layoutParams.height);

        //aplicar cambios
        getDialog().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changing the type repeats the search with the current text, even when it is empty.
        requestServerImages(txtImage.getText().toString());
    }

    private List<ImageWeb> parseJsonPixabay(JSONObject jsonObject){
        Log.d("traza",jsonObject.toString());
        try{
            // Only a positive totalHits builds a list. If hits is empty despite that, an empty
            // list is returned, not null.
            if(jsonObject.getInt("totalHits")>0){
                List<ImageWeb> images=new ArrayList<>();

                JSONArray hits=jsonObject.getJSONArray("hits");
                for (int j = 0; j < hits.length(); j++) {
                    // Passes each hit's previewURL and webformatURL, in that order, to the
                    // ImageWeb constructor.
                    images.add(new ImageWeb(hits.getJSONObject(j).getString("previewURL"),
                            hits.getJSONObject(j).getString("webformatURL")));
                }

                return images;
            }
        } catch (Exception e){
            // malformed response: treated as no results
        }

        // Reached when totalHits is zero or less, or when any exception was thrown while parsing.
        return null;
    }
}
