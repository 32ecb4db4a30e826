/*
 * An Android activity for building a photo montage. A background picture fills imageMain, and more
 * pictures from the gallery, the camera or the WebPixabayModal picker float above it inside
 * canvasImage. Floating pictures can be dragged, zoomed, rotated, mirrored or deleted, and then
 * saved with the background as one image. Each floating ImageView carries an ImageFloat tag
 * holding its original bitmap, scale and angle, and the shown bitmap is always rebuilt from that
 * tag. Request codes decide a picture's role: IMAGE_GALLERY and CAMERA_PHOTO set the background,
 * the ADD_ codes add a floating picture, and TRANSPARENT brings back a cut-out from
 * AddTransparent. Across recreation, bitmaps are written to temp files and only their paths go
 * into the Bundle.
 */
package com.pelmelix.fotomontaje;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.pelmelix.fotomontaje.modal.WebPixabayModal;
import com.pelmelix.fotomontaje.model.ImageFloat;
import com.pelmelix.fotomontaje.model.ImageFloatTemp;
import com.pelmelix.fotomontaje.model.ImageWeb;
import com.pelmelix.fotomontaje.util.Alert;
import com.pelmelix.fotomontaje.util.AppConfig;
import com.pelmelix.fotomontaje.util.ToolsImage;
import com.pelmelix.fotomontaje.util.VolleySingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is its own click, drag, long-click and web-pick listener. One onClick switch
 * therefore routes every button by view id, and any id it does not list is treated as a floating
 * picture.
 */
public class EditarImagen extends AppCompatActivity implements View.OnClickListener, View.OnDragListener, View.OnLongClickListener, WebPixabayModal.OnGridViewWeb {

    /**
     * Each code is used both with startActivityForResult and with requestPermissions. This lets a
     * permission grant resume exactly the action that asked for it.
     */
    private static final int IMAGE_GALLERY = 1;
    private static final int CAMERA_PHOTO = 2;
    private static final int ADD_IMAGE_GALLERY = 4;
    private static final int ADD_CAMERA_PHOTO = 5;
    private static final int TRANSPARENT = 6;

    /**
     * Panel holding the zoom, rotate, mirror and delete buttons. It is visible only while a
     * floating picture is selected, and those buttons always act on imgFloat.
     */
    private ViewGroup controlImageFloat;
    private ViewGroup canvasImage;
    private ImageView imageMain;
    /**
     * The floating picture that is selected or being dragged. It stays null until the first click
     * or long click on a floating picture, and the delete and zoom buttons and onDrag all work on
     * it.
     */
    private ImageView imgFloat;
    /**
     * Last drag position in canvasImage coordinates. It is read only when the drag ends.
     */
    private float xDrag = 0;
    private float yDrag = 0;
    private DrawerLayout drawerLayout;
    /**
     * Whether this dialog is showing tells apart choosing a background from adding a floating
     * picture, both in itemselected and in onSaveInstanceState.
     */
    private AlertDialog modalLoadImg;
    private ProgressDialog progressDialog;
    /**
     * File path of the picture being loaded. takePhoto sets it before the camera runs, and a
     * gallery result sets it afterwards. ThreadLoadImgScale, ThreadAddImage and the AddTransparent
     * intent read it, so it is also kept across recreation.
     */
    private String pathImg;
    private WebPixabayModal webPixabayModal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launcher starts the activity again while a task already exists, this copy
        // finishes instead of stacking a second editor on top.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.d("traza", "Main Activity is not the root. Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        //poner full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_editar_imagen);

        initComponets();
        // onSaveInstanceState stores "recreate" only when no background was loaded and none is
        // loading. In that case the load dialog is shown again after recreation, just as on a
        // first start.
        if(savedInstanceState==null || savedInstanceState.getBoolean("recreate", false)) {
            Log.d("traza", "savedInstance->null " + getString(R.string.device));
            dialogLoadImage();
        }
    }

    /**
     * Looks up the views and sends every button's click to onClick. The progress dialog cannot be
     * cancelled, so the user cannot act on the screen while a picture is still loading.
     */
    private void initComponets() {
        controlImageFloat = findViewById(R.id.control_image_float);

        canvasImage = findViewById(R.id.canvasImage);
        canvasImage.setOnDragListener(this);
        canvasImage.setOnClickListener(this);

        imageMain = findViewById(R.id.imageMain);

        drawerLayout = findViewById(R.id.drawer_layout);

        findViewById(R.id.btnMenu).setOnClickListener(this);
        findViewById(R.id.btnAddImgGallery).setOnClickListener(this);
        findViewById(R.id.btnAddPhoto).setOnClickListener(this);
        findViewById(R.id.btnAddImgWeb).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnExit).setOnClickListener(this);
        findViewById(R.id.btnRotateBackground).setOnClickListener(this);
        findViewById(R.id.btnZoomMasImageFloat).setOnClickListener(this);
        findViewById(R.id.btnZoomMenosImageFloat).setOnClickListener(this);
        findViewById(R.id.btnRotateMas).setOnClickListener(this);
        findViewById(R.id.btnDeleteImageFloat).setOnClickListener(this);
        findViewById(R.id.btnMirror).setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.load_image));

        webPixabayModal = new WebPixabayModal(this);

        Log.d("traza", ""+getApplicationContext().getResources().getDisplayMetrics().density);

    }

    /**
     * Each call builds a new non-cancellable dialog and replaces modalLoadImg. Its buttons share
     * onClick cases with the drawer buttons, and those cases use the clicked id to pick between
     * the background and floating request codes.
     */
    private void dialogLoadImage() {
        ViewGroup viewGroup = (ViewGroup) ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_load_image, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewGroup)
                .setCancelable(false);

        modalLoadImg = builder.create();

        viewGroup.findViewById(R.id.dialog_btnGallery).setOnClickListener(this);
        viewGroup.findViewById(R.id.dialog_btnPhoto).setOnClickListener(this);
        viewGroup.findViewById(R.id.dialog_btnWeb).setOnClickListener(this);
        viewGroup.findViewById(R.id.dialog_btnCancel).setOnClickListener(this);

        modalLoadImg.show();

    }

    /**
     * The new view is added last, so it is drawn above every earlier picture. It starts centered,
     * using integer division: on a canvas 1080 wide, a bitmap 400 wide gets x = 540 - 200 = 340.
     * The canvas must already be laid out, or its width is 0 and the picture starts off to the
     * upper left.
     */
    private void createImageViewFloat(Bitmap bitmap) {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);

        imageView.setX(canvasImage.getWidth() / 2 - bitmap.getWidth() / 2);
        imageView.setY(canvasImage.getHeight() / 2 - bitmap.getHeight() / 2);

        imageView.setOnLongClickListener(this);
        imageView.setOnClickListener(this);

        // The padding leaves room for the border drawable that shows selection.
        imageView.setPadding(2, 2, 2, 2);

        // The tag is the only place this picture's state is kept. changeScale, changeRotate,
        // changeMirror and onSaveInstanceState all cast it back to ImageFloat.
        imageView.setTag(new ImageFloat(bitmap));

        canvasImage.addView(imageView);

        if (AppConfig.getInstruccion(this)) {
            Alert.alerInstrucciones(this);
        }

    }

    /**
     * The ImageFloat tag is read from the argument, but the result is shown on imgFloat. Every
     * caller passes imgFloat, so both are the same view. The bitmap is always derived again from
     * the original, so repeated zooms do not compound resampling loss, and is shown turned by the
     * stored angle.
     */
    private void changeScale(ImageView imageView, float factor) {
        ImageFloat imageFloat = (ImageFloat) imageView.getTag();
        imageFloat.addScale(factor);

        imageFloat.setImgTarget(ToolsImage.scaledImage(imageFloat.getImgOriginal(), imageFloat.getScale()));
        imgFloat.setImageBitmap(ToolsImage.rotateImage(imageFloat.getImgTarget(), imageFloat.getAngle()));
    }

    /**
     * The angle adds up in ImageFloat. The already scaled target is rotated, so the scale is not
     * applied again and the original stays untouched.
     */
    private void changeRotate(ImageView imageView, float angulo) {
        ImageFloat imageFloat = (ImageFloat) imageView.getTag();
        imageFloat.addAngle(angulo);

        imgFloat.setImageBitmap(ToolsImage.rotateImage(imageFloat.getImgTarget(), imageFloat.getAngle()));
    }

    /**
     * The original is replaced by its mirror image. changeScale is then called with a factor of 0
     * so that the scaled, rotated bitmap is rebuilt from the new original.
     */
    private void changeMirror(ImageView imageView) {
        ImageFloat imageFloat = (ImageFloat) imgFloat.getTag();
        imageFloat.setImgOriginal(ToolsImage.imgMirror(imageFloat.getImgOriginal()));

        changeScale(imageView, 0);
    }

    /**
     * The size of the display, taken as landscape once landscape is requested, because the screen
     * turns only later.
     */
    private Point displaySize() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // For example, a phone held upright reports 1080x1920. Once landscape has been requested,
        // this returns 1920x1080, so the background is scaled for the orientation still to come.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && point.x < point.y)
            point.set(point.y, point.x);
        return point;
    }

    /**
     * Removes the selection border and hides the control panel. imgFloat still points at the last
     * selected view afterwards.
     */
    private void losesFocusImageFloat() {
        if (imgFloat != null)
            imgFloat.setBackgroundResource(R.drawable.default_);

        controlImageFloat.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.dialog_btnGallery:
            case R.id.btnAddImgGallery: {
                // The clicked id picks the request code: the drawer button means a floating
                // picture, the dialog button means the background. The same code is used for the
                // permission request, so the gallery opens in the same role after a grant.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    int request;

                    if (v.getId() == R.id.btnAddImgGallery) request = ADD_IMAGE_GALLERY;
                    else request = IMAGE_GALLERY;

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
                } else {
                    if (v.getId() == R.id.btnAddImgGallery) openGallery(ADD_IMAGE_GALLERY);
                    else openGallery(IMAGE_GALLERY);
                }
                break;
            }
            // Whether the picked web picture becomes the background is decided later, in
            // itemselected, by whether the load dialog is showing.
            case R.id.dialog_btnWeb:
            case R.id.btnAddImgWeb:
                webPixabayModal.show(this);
                break;
            case R.id.dialog_btnPhoto:
            case R.id.btnAddPhoto: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    int request;

                    if (v.getId() == R.id.btnAddPhoto) request = ADD_CAMERA_PHOTO;
                    else request = CAMERA_PHOTO;

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
                } else {
                    if (v.getId() == R.id.btnAddPhoto) takePhoto(ADD_CAMERA_PHOTO);
                    else takePhoto(CAMERA_PHOTO);
                }
                break;
            }
            // A tap on empty canvas deselects the current floating picture.
            case R.id.canvasImage:
                losesFocusImageFloat();
                break;
            // Leaving the load dialog without a choice ends the activity, because there is nothing
            // to edit without a background.
            case R.id.dialog_btnCancel:
                finish();

                break;
            // The code 104 is matched again in onRequestPermissionsResult so that saving goes on
            // after the grant.
            case R.id.btnSave: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            104);
                } else {
                    save();
                }
                break;
            }
            // After confirmation the editor resets: back to portrait, background cleared, every
            // floating picture removed, and the load dialog opened again.
            case R.id.btnCancel:
                drawerLayout.closeDrawer(GravityCompat.START);
                Alert.messageEvent(this, getString(R.string.cancel_edicion), new Alert.PostMessage() {
                    @Override
                    public void ok() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        controlImageFloat.setVisibility(View.GONE);
                        imageMain.setImageBitmap(null);
                        canvasImage.removeAllViews();
                        dialogLoadImage();
                    }
                    @Override
                    public void cancel() {}
                });
                break;
            case R.id.btnExit:
                Alert.messageEvent(this, getString(R.string.exit_edicion), new Alert.PostMessage() {
                    @Override
                    public void ok() {
                        finish();
                    }

                    @Override
                    public void cancel() {}
                });
                break;
            case R.id.btnMenu: {
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
                break;
            }
            case R.id.btnZoomMasImageFloat: {
                changeScale(imgFloat, ToolsImage.INCREMENT_SCALE);
                break;
            }
            case R.id.btnZoomMenosImageFloat: {
                changeScale(imgFloat, ToolsImage.DECREMENT_SCALE);
                break;
            }
            // The panel is hidden before the view is removed, so no button can act on a picture
            // that is no longer on the canvas.
            case R.id.btnDeleteImageFloat:
                controlImageFloat.setVisibility(View.GONE);
                canvasImage.removeView(imgFloat);
                break;
            case R.id.btnRotateMas:
                changeRotate(imgFloat, ToolsImage.INCREMENT_ANGLE);
                break;
            case R.id.btnMirror:
                changeMirror(imgFloat);
                break;
            // Turns the background half a turn. The bitmap is read back from the drawable that
            // setImageBitmap created.
            case R.id.btnRotateBackground: {
                Bitmap bitmap = ((BitmapDrawable) imageMain.getDrawable()).getBitmap();
                imageMain.setImageBitmap(ToolsImage.rotateImage(bitmap, 180f));
                break;
            }
            // Only floating pictures reach this case. The previous border is cleared first, then
            // this view becomes imgFloat and gets the border and the control panel.
            default: {
                losesFocusImageFloat();

                imgFloat = (ImageView) v;
                controlImageFloat.setVisibility(View.VISIBLE);
                imgFloat.setBackgroundResource(R.drawable.borde_image_float);

                break;
            }
        }
    }

    /**
     * Back asks the same exit question as btnExit instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        Alert.messageEvent(this, getString(R.string.exit_edicion), new Alert.PostMessage() {
            @Override
            public void ok() {
                finish();
            }

            @Override
            public void cancel() {}
        });
    }

    /**
     * Tries ACTION_PICK on MediaStore images first. If nothing handles it, it falls back to
     * ACTION_GET_CONTENT through a chooser, and if that also finds nothing it only shows a toast.
     * The request code passes through unchanged so onActivityResult knows the picture's role.
     */
    private void openGallery(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(Intent.createChooser(intent, ""), requestCode);
            else
                Toast.makeText(this, R.string.error_galeria, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The photo file is named by the current milliseconds inside the public Pictures folder.
     * pathImg is set before the camera starts because onActivityResult reads the photo from that
     * path and not from the result intent.
     */
    private void takePhoto(int requestCode) {

        String nombre = Calendar.getInstance().getTimeInMillis() + ".jpg";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), nombre);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        pathImg = file.getPath();

        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.pelmelix.fotomontaje.fileprovider", file);
        // Write and read access to the URI is granted to every camera app that can handle the
        // intent, since any of them may be the one the user picks.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent, requestCode);

    }

    /**
     * Floating pictures are collected in child order, which is drawing order, so the last added or
     * last dragged picture lands on top. saveCanvas returns null when saving fails.
     */
    private void save(){
        List<ImageView> list = new ArrayList<>();
        for (int i = 0; i < canvasImage.getChildCount(); i++) {
            if (canvasImage.getChildAt(i) instanceof ImageView) {
                list.add((ImageView) canvasImage.getChildAt(i));
            }
        }

        String uri = ToolsImage.saveCanvas(this, imageMain, list, getString(R.string.device));
        if (uri != null)
            Alert.message(this, getString(R.string.save_image_ok));
        else
            Alert.message(this, getString(R.string.save_image_fail));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request asks for one permission, so only the first result is checked. A refusal
        // shows the same toast whatever the action was.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                // onClick passes these constants as the permission request codes, so the action
                // resumes on the matching screen after the grant.
                case IMAGE_GALLERY:
                case ADD_IMAGE_GALLERY: {
                    openGallery(requestCode);
                    break;
                }
                case CAMERA_PHOTO:
                case ADD_CAMERA_PHOTO: {
                    takePhoto(requestCode);
                    break;
                }
                case 104: {
                    save();
                    break;
                }
            }
        } else {
            Toast.makeText(this, R.string.permiso_requerido, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the canvas gets this listener, so the coordinates are relative to canvasImage. Enter,
     * location and exit all record the position, and the end of the drag uses the last one
     * recorded. For example, a last position of (500, 300) with a 200x100 view gives x = 400, y =
     * 250, centering the view on the finger. Returning true keeps the canvas receiving the drag's
     * events.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                xDrag = event.getX();
                yDrag = event.getY();
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                xDrag = event.getX();
                yDrag = event.getY();
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                xDrag = event.getX();
                yDrag = event.getY();
                break;
            case DragEvent.ACTION_DRAG_ENDED: {
                imgFloat.setX(xDrag - imgFloat.getWidth() / 2);
                imgFloat.setY(yDrag - imgFloat.getHeight() / 2);

                imgFloat.setVisibility(View.VISIBLE);

            }
            break;

            default:
                break;
        }

        return true;
    }

    /**
     * Removing and adding the view again moves it to the top of the stacking order. The view is
     * hidden while its drag shadow moves, and onDrag shows it again when the drag ends. imgFloat
     * is set so that onDrag moves this view.
     */
    @Override
    public boolean onLongClick(View v) {
        losesFocusImageFloat();

        canvasImage.removeView(v);
        canvasImage.addView(v);

        v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), v, 0);
        v.setVisibility(View.INVISIBLE);

        imgFloat = (ImageView) v;

        return true;
    }

    /**
     * With the load dialog showing, the web picture becomes the background; otherwise it becomes a
     * floating picture. The error listener is shared by both requests and always dismisses the
     * progress dialog.
     */
    @Override
    public void itemselected(ImageWeb imageWeb) {
        Response.Listener<Bitmap> response;
        Response.Listener<Bitmap> responseImgFloat;
        Response.ErrorListener responseErr = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Alert.message(EditarImagen.this, getString(R.string.error_load_img));
            }
        };

        if (modalLoadImg != null && modalLoadImg.isShowing()) {
            progressDialog.show();

            response = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    // A picture wider than tall turns the screen to landscape before the display
                    // size is read. displaySize then returns the swapped size, so the background
                    // fits the coming orientation.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    Point point = displaySize();

                    bitmap = ToolsImage.scaledImage(bitmap, point.x, point.y);

                    modalLoadImg.dismiss();
                    progressDialog.dismiss();
                    imageMain.setImageBitmap(bitmap);
                }
            };

            // In Volley's ImageRequest, a maximum width and height of 0 means the picture is
            // decoded at full size.
            ImageRequest imageRequest = new ImageRequest(imageWeb.getUrlWeb(), response, 0, 0,
                    null, null, responseErr);
            VolleySingleton.getInstance(this).add(imageRequest);
        } else {
            progressDialog.show();

            // On screens denser than 1 the URL keeps its "_640" part; at density 1 or below,
            // "_640" becomes "_340", requesting a smaller picture. For example, density 2.0 keeps
            // "_640" and density 1.0 gets "_340".
            String width;
            if(getApplicationContext().getResources().getDisplayMetrics().density>1)
                width="_640";
            else
                width="_340";

            String url = imageWeb.getUrlWeb().replace("_640", width);

            responseImgFloat = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap bitmap) {
                    Log.d("traza bitmap1", bitmap.getWidth()+" "+bitmap.getHeight());
                    drawerLayout.closeDrawer(GravityCompat.START);
                    progressDialog.dismiss();

                    // Before the picture is added, the user chooses to cut it out in
                    // AddTransparent or to use it as it is after optContentBitmap.
                    Alert.messageEvent(EditarImagen.this, R.string.recorte_img, new Alert.PostMessage() {
                        @Override
                        public void ok() {
                            Intent intent = new Intent(EditarImagen.this, AddTransparent.class);
                            // The bitmap goes to AddTransparent through a temp file in the
                            // "bitmapTransparent" group, named by time. The TRANSPARENT result
                            // deletes that group.
                            String path = ToolsImage.saveBitmapTemp(EditarImagen.this, bitmap, "bitmapTransparent", ""+System.currentTimeMillis());
                            intent.putExtra(AddTransparent.IMG_PATH, path);
                            startActivityForResult(intent, TRANSPARENT);
                        }

                        @Override
                        public void cancel() {
                            createImageViewFloat(ToolsImage.optContentBitmap(bitmap,false));
                        }
                    });
                }
            };

            ImageRequest imageRequest = new ImageRequest(url, responseImgFloat, 0, 0, null, null, responseErr);
            VolleySingleton.getInstance(this).add(imageRequest);
        }
    }

    /**
     * Only RESULT_OK is handled. A cancelled pick or photo does nothing, so the load dialog stays
     * open when a background was being chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("traza","ActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Gallery background: the path comes from the returned intent, and the picture is
                // scaled off the main thread.
                case IMAGE_GALLERY: {
                    pathImg = ToolsImage.getPathOfIntent(this, data);
                    modalLoadImg.dismiss();
                    new ThreadLoadImgScale().execute();
                    break;
                }
                // Camera background: the photo is already at the pathImg that takePhoto set.
                case CAMERA_PHOTO: {
                    modalLoadImg.dismiss();
                    new ThreadLoadImgScale().execute();
                    break;
                }
                // Gallery picture to add: the user chooses between a cut-out in AddTransparent and
                // adding the picture directly through ThreadAddImage, which both read pathImg.
                case ADD_IMAGE_GALLERY: {
                    pathImg = ToolsImage.getPathOfIntent(this, data);
                    drawerLayout.closeDrawer(GravityCompat.START);
                    Alert.messageEvent(this, R.string.recorte_img, new Alert.PostMessage() {
                        @Override
                        public void ok() {
                            Intent intent = new Intent(EditarImagen.this, AddTransparent.class);
                            intent.putExtra(AddTransparent.IMG_PATH, pathImg);
                            startActivityForResult(intent, TRANSPARENT);
                        }

                        @Override
                        public void cancel() {
                            new ThreadAddImage().execute();
                        }
                    });
                    break;
                }

                // Camera picture to add: it works like the gallery case, except pathImg was set by
                // takePhoto.
                case ADD_CAMERA_PHOTO: {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    Alert.messageEvent(this, R.string.recorte_img, new Alert.PostMessage() {
                        @Override
                        public void ok() {
                            Intent intent = new Intent(EditarImagen.this, AddTransparent.class);
                            intent.putExtra(AddTransparent.IMG_PATH, pathImg);
                            startActivityForResult(intent, TRANSPARENT);
                        }

                        @Override
                        public void cancel() {
                            new ThreadAddImage().execute();
                        }
                    });
                    break;
                }
                case TRANSPARENT: {
                    // AddTransparent returns its result as a temp file path under its BITMAP key.
                    String imgPath = data.getStringExtra(AddTransparent.BITMAP);
                    Bitmap bitmap = ToolsImage.loadBitmapTemp(imgPath);
                    createImageViewFloat(bitmap);
                    // The temp file that itemselected wrote for the cut-out is deleted once the
                    // result has been read.
                    ToolsImage.deleteBitmatTemp(this, "bitmapTransparent");
                    break;
                }
            }
        }
    }

    /**
     * Bitmaps cannot go into the Bundle, so they are written as temp files and only their paths
     * are stored. Earlier "bitmapFloat" files are deleted first so repeated saves do not pile up.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ToolsImage.deleteBitmatTemp(this,"bitmapFloat");

        Bitmap bitmap = null;
        if (imageMain.getDrawable() != null)
            bitmap = ((BitmapDrawable) imageMain.getDrawable()).getBitmap();
        // A camera photo or background still on its way is read from pathImg after recreation.
        outState.putString("pathImg", pathImg);
        // With no background there are no floating images worth keeping, so only a flag is stored:
        // "recreate" while the load dialog is open, "loading" while a background loads.
        if (bitmap != null) {
            // The background always uses the fixed name "imgMain", so each save overwrites the
            // last one.
            outState.putString("pathImgMain",
                    ToolsImage.saveBitmapTemp(this, bitmap, "imgMain", "imgMain"));


            // Each floating picture saves its original bitmap, named by milliseconds and child
            // index so names stay unique within one save. Position, scale and angle are stored
            // beside it, and the shown bitmap is rebuilt from them on restore.
            ArrayList<ImageFloatTemp> lisImgFloat = new ArrayList<>();
            for (int i = 0; i < canvasImage.getChildCount(); i++) {
                ImageView imageView = ((canvasImage.getChildAt(i) instanceof ImageView)
                        ? (ImageView) canvasImage.getChildAt(i) : null);
                if (imageView != null) {
                    ImageFloat imageFloat = (ImageFloat) imageView.getTag();
                    lisImgFloat.add(new ImageFloatTemp(
                            ToolsImage.saveBitmapTemp(this, imageFloat.getImgOriginal(),
                                    "bitmapFloat", System.currentTimeMillis() + "_" + i),
                            imageView.getX(), imageView.getY(), imageFloat.getScale(),
                            imageFloat.getAngle()));
                }
            }
            outState.putParcelableArrayList("listImgFloat", lisImgFloat);
        }
        else
            outState.putBoolean(modalLoadImg != null && !modalLoadImg.isShowing() ? "loading" : "recreate", true);

        Log.d("traza", "saveInstance");

        super.onSaveInstanceState(outState);
    }

    /**
     * pathImg is restored first because a pending camera result and ThreadLoadImgScale both read
     * it. The local pathImg holds the saved background file, not the field.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.pathImg = savedInstanceState.getString("pathImg");

        String pathImg = savedInstanceState.getString("pathImgMain", null);
        if(pathImg!=null) {
            imageMain.setImageBitmap(ToolsImage.loadBitmapTemp(pathImg));

            ArrayList<ImageFloatTemp> lisImgFloat = savedInstanceState.getParcelableArrayList("listImgFloat");
            if (lisImgFloat != null) {
                // Pictures are added back in saved order, which keeps their stacking order.
                for (int i = 0; i < lisImgFloat.size(); i++) {
                    ImageFloatTemp imageFloatTemp = lisImgFloat.get(i);
                    ImageView imageView = new ImageView(this);

                    Bitmap bitmap = ToolsImage.loadBitmapTemp(imageFloatTemp.getPath());
                    ImageFloat imageFloat = new ImageFloat(bitmap, imageFloatTemp.getScale(), imageFloatTemp.getAngle());
                    // The displayed bitmap is rebuilt from the original and the stored scale and
                    // angle, the same way changeScale derives it.
                    imageFloat.setImgTarget(ToolsImage.scaledImage(imageFloat.getImgOriginal(), imageFloat.getScale()));
                    imageView.setImageBitmap(ToolsImage.rotateImage(imageFloat.getImgTarget(), imageFloat.getAngle()));

                    imageView.setX(imageFloatTemp.getX());
                    imageView.setY(imageFloatTemp.getY());

                    imageView.setOnLongClickListener(this);
                    imageView.setOnClickListener(this);

                    imageView.setPadding(2, 2, 2, 2);

                    imageView.setTag(imageFloat);

                    canvasImage.addView(imageView);

                }
            }
            // The floating temp files are deleted once every bitmap has been decoded from them.
            ToolsImage.deleteBitmatTemp(this, "bitmapFloat");
        } else if (savedInstanceState.getBoolean("loading")) {
            new ThreadLoadImgScale().execute();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("traza","destroy");
    }


    /**
     * Loads the picture at pathImg as a floating picture. The progress dialog is shown before the
     * work starts and dismissed after the view is added on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThreadAddImage extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The integer resource scale_init is multiplied by screen density and cut to an int,
            // which gives the size the picture is scaled to.
            Bitmap bitmapScale = ToolsImage.scaledImage(pathImg,
                    (int) (getResources().getInteger(R.integer.scale_init) * getApplicationContext().getResources().getDisplayMetrics().density));
            return ToolsImage.optContentBitmap(bitmapScale, false);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            createImageViewFloat(bitmap);
            progressDialog.dismiss();
        }
    }

    /**
     * Loads the picture at pathImg as the background. If the picture is landscape, landscape is
     * requested before displaySize is read, so the swapped size is used. No progress dialog is
     * shown for this load.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThreadLoadImgScale extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... voids) {
            if (ToolsImage.isLanscape(pathImg)) {  //Horizontal
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            Point point = displaySize();

            return ToolsImage.scaledImage(pathImg, point.x, point.y);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageMain.setImageBitmap(bitmap);
        }
    }

}
