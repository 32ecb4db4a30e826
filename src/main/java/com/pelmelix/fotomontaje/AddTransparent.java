/*
 * Loads the image whose file path the caller passes under IMG_PATH, scales it off the UI thread to
 * fit the screen less a padding, and shows it in a Lienzo view on a magenta background. Drawer
 * buttons change the brush size, undo, rotate, cancel or confirm. On confirm the view's bitmap
 * goes to a second background task that runs it through ToolsImage.optContentBitmap and saves it
 * as a temporary file. That file's path returns under BITMAP with RESULT_OK. Both tasks share one
 * progress dialog, and lienzo exists only once the load task has finished.
 */
package com.pelmelix.fotomontaje;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pelmelix.fotomontaje.util.Alert;
import com.pelmelix.fotomontaje.util.AppConfig;
import com.pelmelix.fotomontaje.util.ToolsImage;
import com.pelmelix.fotomontaje.view.Lienzo;

public class AddTransparent extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra key under which the caller passes the image file path; onCreate reads it and
     * hands it to the load task.
     */
    public static final String IMG_PATH = "imgPath";
    /**
     * Result extra key; its value is the path of the saved temporary file, not a Bitmap.
     */
    public static final String BITMAP = "bitmap";

    /**
     * Assigned only in loadImgOfBitmap, after the background load has delivered the scaled bitmap.
     */
    private Lienzo lienzo;

    private DrawerLayout drawerLayout;

    /**
     * One dialog shared by both tasks; each sets its own message in onPreExecute before showing
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private ThreadLoadImgScale threadLoadImgScale;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_add_transparent);

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnUndo).setOnClickListener(this);
        findViewById(R.id.btnPincel1).setOnClickListener(this);
        findViewById(R.id.btnPincel2).setOnClickListener(this);
        findViewById(R.id.btnPincel3).setOnClickListener(this);
        findViewById(R.id.btnRotateBackground).setOnClickListener(this);

        drawerLayout=findViewById(R.id.drawer_layout);
        // Opens with the tool drawer showing; onBackPressed reopens it the same way.
        drawerLayout.openDrawer(Gravity.START);

        //dialog
        progressDialog=new ProgressDialog(this);
        // Not cancellable by back or outside touch, so the user waits while a task runs.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        threadLoadImgScale=new ThreadLoadImgScale();
        threadLoadImgScale.execute(getIntent().getStringExtra(IMG_PATH));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnOk:
                // Only reading the bitmap happens on the UI thread; processing and saving run in
                // ThreadFinishTransparent.
                new ThreadFinishTransparent().execute(lienzo.getBitmap());
                break;
            case R.id.btnCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btnUndo:
                lienzo.undo();
                break;
            case R.id.btnRotateBackground:
                lienzo.rotate();
                break;
            case R.id.btnPincel1:
                // Brush buttons map to sizes 40, 20 and 10, so the first button gives the largest
                // value.
                lienzo.setNumPincel(40);
                break;
            case R.id.btnPincel2:
                lienzo.setNumPincel(20);
                break;
            case R.id.btnPincel3:
                lienzo.setNumPincel(10);
                break;
        }

        // Runs after every handled button, so the drawer closes and the canvas is visible again.
        drawerLayout.closeDrawer(Gravity.START);
    }

    private void loadImgOfBitmap(Bitmap bitmap){
        // Marks the bitmap as having an alpha channel so transparent pixels keep their alpha
        // rather than being treated as opaque.
        bitmap.setHasAlpha(true);
        lienzo=new Lienzo(this,bitmap);

        // The view is sized to the bitmap's pixel dimensions, so the image is shown one to one.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        lienzo.setLayoutParams(params);
        // This colour shows through wherever the image is transparent, making cleared areas easy
        // to see.
        lienzo.setBackgroundColor(Color.MAGENTA);

        ViewGroup contentLienzo=findViewById(R.id.contentLienzo);
        contentLienzo.addView(lienzo);
    }

    private class ThreadLoadImgScale extends AsyncTask<String,Void,Bitmap> {

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Cargando Imagen.");
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... parm) {
            //cambio de orientacion si es mejor verla en landscape
            if(ToolsImage.isLanscape(parm[0])){
                // Landscape is requested before the display size is read below. The screen turns
                // later and recreates this activity, which loads the image again at that size.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            //obtener el tamaño de la device para escalar la imagen
            Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Display size in pixels; it becomes the bounding box for scaling.
            Point screen=new Point();
            display.getSize(screen);

            //restar el valor del padding para que quepa en toda la pantalla
            screen.x=screen.x-getResources().getInteger(R.integer.padding_transparent);
            // The same padding comes off both axes: a 1080x1920 screen with a padding of 40 gives
            // a 1040x1880 box.
            screen.y=screen.y-getResources().getInteger(R.integer.padding_transparent);

            // Scales the file at the path to fit within the padded width and height.
            return ToolsImage.scaledImage(parm[0],screen.x,screen.y);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread, so creating and adding the view is allowed here.
            loadImgOfBitmap(bitmap);
            progressDialog.dismiss();

            // The instruction appears only while the stored flag is true.
            if(AppConfig.getInstruccion1(AddTransparent.this)){
                Alert.message(AddTransparent.this,getString(R.string.ins_3));
            }
            // Clearing the flag after every load means the instruction is shown at most once.
            AppConfig.setInstruccion1(AddTransparent.this,false);
        }
    }

    private class ThreadFinishTransparent extends AsyncTask<Bitmap,Void,String>{

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Por favor, espere.");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Bitmap... bitmap) {
            // Processes the bitmap with optContentBitmap and saves the result. It passes the
            // prefix "bitmapTransparent" and the current time in milliseconds as text, and returns
            // the file's path.
            return ToolsImage.saveBitmapTemp(AddTransparent.this,ToolsImage.optContentBitmap(bitmap[0],true),"bitmapTransparent", System.currentTimeMillis()+"");
        }

        @Override
        protected void onPostExecute(String path) {
            // The result carries only the path; the caller loads the image from it.
            Intent result=new Intent();
            result.putExtra(BITMAP,path);
            setResult(RESULT_OK,result);

            progressDialog.dismiss();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running for this instance no longer touches its views and dialog.
        threadLoadImgScale.cancel(false);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the activity; the user leaves through Cancel or OK in the drawer.
        drawerLayout.openDrawer(Gravity.START);
    }
}
