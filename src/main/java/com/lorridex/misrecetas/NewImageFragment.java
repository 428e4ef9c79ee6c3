/*
 * Adds a new secondary photo to a recipe. After setup the gallery opens at once, and tapping the
 * cropper opens it again. A cancelled pick reports "exit". On OK the crop is saved as a JPEG named
 * by a 14-digit timestamp, and a new OtrasFotos row is added with that code after the recipe's
 * photos not marked deleted. The host then gets "update" with the code, followed by "exit". With
 * no image chosen only "exit" is sent.
 */
package com.lorridex.misrecetas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.cropper.CropImageView;
import com.lorridex.misrecetas.trial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import database.ActivityTask;
import database.DatabaseManager;

public class NewImageFragment extends Fragment
{
    //Interfaz
    interface NewCallback
    {
        /**
         * "update" carries the new photo code; "exit" always passes null.
         */
        void onNewResult(String action, @Nullable String photoCode);
    }

    private String recipeCode;
    /**
     * Set only when a pick returns RESULT_OK; rotating and saving need it.
     */
    private boolean hasImage;

    // No-op listener para evitar NPE si no hay actividad adjunta
    private static final NewCallback noopListener = (action, photoCode) -> {};
    /**
     * Replaced by the host in onCreate and restored in onDetach, so late results are dropped
     * instead of failing.
     */
    private NewCallback listener = noopListener;

    // Views
    private TextView titleView;
    private CropImageView cropView; // Cropper
    private FloatingActionButton okButton;

    // Launcher para el nuevo flujo de actividad (ActivityResult API)
    ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // A good pick replaces any image already in the cropper.
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Intent data = result.getData();
                        Uri selectedImage = data.getData();
                        cropView.setImageUriAsync(selectedImage);
                        cropView.setVisibility(View.VISIBLE);
                        hasImage = true;
                    }
                    else
                    {
                        // Any other result, including backing out of the first automatic pick,
                        // reports "exit" with no code.
                        listener.onNewResult("exit", null);
                    }
                }
            });

    /**
     * pickImage runs before the OK listener is bound; that is fine because the result arrives
     * asynchronously.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initDatabase();
        readArguments();
        bindViews();
        applyPreferences();
        bindImageClick();
        pickImage();
        bindOkClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_imagenes_nueva, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentActivity act = getActivity();
        // The host activity must implement NewCallback, or creation fails at once.
        if (!(act instanceof NewCallback))
        {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        listener = (NewCallback) act;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = noopListener; // evitar fugas/null
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_imagenes_nueva, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Rotation is the only handled item, and it is ignored until an image is chosen.
        if(itemId == R.id.Girar)
        {
            if(hasImage)
                rotateImage();
        }

        return super.onOptionsItemSelected(item);
    }

    private void readArguments()
    {
        Bundle args = getArguments();
        // Requires an arguments bundle; the code keys the new row and the position count.
        recipeCode = args.getString("COD");
    }

    private void bindViews()
    {
        titleView = getView().findViewById(R.id.TxtTitulo);
        cropView = getView().findViewById(R.id.ImgImagen);
        okButton = getView().findViewById(R.id.FabOk);
    }

    private void bindImageClick()
    {
        // Elegir imagen
        cropView.setOnClickListener(v -> pickImage());
    }

    private void bindOkClick()
    {
        // Guardar los cambios
        okButton.setOnClickListener(v -> saveNew());
    }

    private void applyPreferences()
    {
        // Tamaño del texto
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A non-numeric preference makes parseInt throw; the title uses one point more, so "16"
        // gives 17.
        int textSize = Integer.parseInt(sharedPreferences.getString("tamanoTexto", "16"));
        titleView.setTextSize(textSize + 1);

        // Color del botón
        int themeId = Integer.parseInt(sharedPreferences.getString("temaApp", "1"));
        RecipeUtils.setFabColor(getActivity(), themeId, okButton);

        // Enables the Girar item from menu_imagenes_nueva.
        setHasOptionsMenu(true);
    }

    private void rotateImage()
    {
        cropView.rotateImage(90);
    }

    private void saveNew()
    {
        Date date;
        DateFormat form;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(titleView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (hasImage)
        {
            // Fecha
            date = new Date();
            // The same timestamp is used for the file name, codfot and the row's timestamp column,
            // which ties the file to its row.
            form = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = form.format(date);

            // Guadar imagen cortada; if it cannot be written, no row is added and the screen
            // stays open.
            if (!saveCroppedImage(timeStamp))
                return;

            // Straight quotes become an acute accent so the title stays inside the quoted SQL
            // string literal.
            String newTitle = titleView.getText().toString().replace("'", "´");

            // Guardar la imagen en la BD
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Debo averiguar cuantas fotos hay para colocarla en la que corresponda
            Cursor cursor;
            // Only the row count is used: with 3 photos not marked deleted, positFot becomes 4,
            // placing the new one last.
            String consulta = "SELECT codfot FROM OtrasFotos WHERE codrec = '" + recipeCode + "' AND isDel = 'false'";
            cursor = db.rawQuery(consulta, null);

            int positFot = cursor.getCount() + 1;

            String consultaAdd = "INSERT INTO OtrasFotos (codrec, codfot, titulo, posicion, timestamp, isDel) VALUES " +
                    "('" + recipeCode + "', '" + timeStamp + "', '" + newTitle + "', '" + positFot + "', '" + timeStamp + "', 'false')";
            db.execSQL(consultaAdd);

            // Closed after the insert, because only its count was needed.
            cursor.close();

            RecipeUtils.setSincroFlag(getActivity());

            DatabaseManager.getInstance().closeDatabase();
            // On success "update" is sent first and "exit" follows, so the host receives both in
            // that order.
            listener.onNewResult("update", timeStamp);
        }

        // Also reached when no image was chosen, making "exit" the only result.
        listener.onNewResult("exit", null);
    }

    // Elegir imagen
    public void pickImage()
    {
        // Opens the gallery for images; the answer is handled by pickLauncher.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickLauncher.launch(intent);
    }

    private void initDatabase()
    {
        // Must run before the openDatabase call in saveNew.
        DatabaseManager.initializeInstance(new ActivityTask(getActivity()));
    }

    // Guardar la imagen
    private boolean saveCroppedImage(String imageCode)
    {
        // Scales the crop area to 500 px wide, keeping the ratio: an 800 x 600 crop gives
        // newHeight 600*500/800 = 375 and a scale of 0.625 on both axes.
        Bitmap bitmap = cropView.getCroppedImage();
        int croppedHeight = bitmap.getHeight();
        int croppedWidth = bitmap.getWidth();
        int newWidth = 500;
        int newHeight = (croppedHeight * 500) / croppedWidth;
        float scaleWidth = ((float) newWidth) / croppedWidth;
        float scaleHeight = ((float) newHeight) / croppedHeight;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();

        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0 , 0, croppedWidth, croppedHeight, matrix, true);

        // Guardar imagen
        // Errors are printed and returned as false; the stream is closed either way.
        File path = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageCode);
        try (OutputStream outputStream = new FileOutputStream(path))
        {
            // The file is written in the app's external Pictures directory under imageCode,
            // replacing any file with that name.
            boolean saved = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100 /*quality*/, outputStream);
            outputStream.flush();
            return saved;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
