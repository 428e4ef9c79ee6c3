/*
 * Lets the user replace, crop, rotate, retitle or delete one recipe photo, kept as a file named by
 * its photo code in the app's external Pictures directory. onViewCreated sets up the database
 * manager, the arguments, the views and the preferences, then loads the image and binds the
 * buttons. When no file exists, a placeholder is shown and the gallery picker opens at once;
 * pickLauncher feeds the chosen image into the cropper. A photo other than the main one also has a
 * title and position in the OtrasFotos table, which saving and deleting update. Each outcome
 * reaches the host activity through EditCallback.
 */
package com.lorridex.misrecetas;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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

public class EditImageFragment extends Fragment
{
    //Interfaz
    interface EditCallback
    {
        /**
         * Receives "update" after OK and "eliminada" after a confirmed delete.
         */
        void onEditResult(String action);
    }

    /**
     * Read from argument "COD"; only used to select this recipe's other photos when they are
     * renumbered after a delete.
     */
    private String recipeCode;      // Código de la receta
    /**
     * Read from argument "FOT"; it is both the file name under the external Pictures directory and
     * the codfot key in OtrasFotos.
     */
    private String photoCode;       // Código de la imagen
    /**
     * Comes from argument "TIP". Only "principal" marks the main photo; any other value, or none,
     * a secondary one.
     */
    private String imageType;       // Indica si se trata de la imagen principal o de otras imágenes
    /**
     * Parsed from preference "temaApp" (default "1"); colors the buttons and picks the delete
     * dialog colors for values 1 to 6.
     */
    private int themeId;
    /**
     * Titles use one point more, so the default "16" gives 17.
     */
    private int textSize;           // Tamaño de texto elegido por el usuario
    /**
     * Stays false when "TIP" is absent; decides whether the title is hidden and whether OtrasFotos
     * is read or written.
     */
    private boolean isPrincipal;    // Indica si se trata de la imagen principal
    /**
     * Set when a stored file is loaded or a pick returns RESULT_OK; rotate, delete and saving the
     * crop only act while it is true.
     */
    private boolean hasImage;

    // No-op listener para evitar NPE si no hay actividad adjunta
    private static final EditCallback noopListener = action -> {};
    /**
     * Starts as the no-op listener, so results sent before attachment or after onDetach go nowhere
     * instead of failing.
     */
    private EditCallback listener = noopListener;

    // Views
    private TextView titleView;
    private CropImageView cropView; // Cropper
    private FloatingActionButton okButton;
    private FloatingActionButton imageButton;

    // Launcher para seleccionar imagen
    ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // A cancelled pick leaves the current image, or the placeholder, and hasImage
                    // as they were.
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Intent data = result.getData();
                        Uri selectedImage = data.getData();
                        cropView.setImageUriAsync(selectedImage);
                        cropView.setVisibility(View.VISIBLE);
                        hasImage = true;
                    }
                }
            });

    /**
     * The order matters: applyPreferences needs the bound views, and loadImage needs photoCode,
     * the views and the initialized DatabaseManager.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initDatabase();
        readArguments();
        bindViews();
        applyPreferences();
        loadImage();
        bindListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_imagenes_edita, container, false);
    }

    /**
     * The host activity must implement EditCallback; otherwise creation fails at once rather than
     * at the first result.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // usar la actividad adjunta directamente
        FragmentActivity act = getActivity();
        if (!(act instanceof EditCallback))
        {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        listener = (EditCallback) act;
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
        inflater.inflate(R.menu.menu_imagenes_edita, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both actions are ignored while no image is loaded; every item still goes to super, so the
     * returned value comes from the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if(itemId == R.id.Girar)
        {
            if(hasImage)
                rotateImage();
        }
        else if(itemId == R.id.Eliminar)
        {
            if(hasImage)
                showDeleteDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void readArguments()
    {
        // Requires an arguments bundle; a null "TIP" keeps isPrincipal false, so the photo is
        // treated as a secondary one.
        Bundle args = getArguments();
        recipeCode = args.getString("COD");
        photoCode = args.getString("FOT");
        imageType = args.getString("TIP");

        if (imageType != null)
            isPrincipal = imageType.equals("principal");
    }

    private void bindViews()
    {
        titleView = getView().findViewById(R.id.TxtTitulo);
        cropView = getView().findViewById(R.id.ImgImagen);
        okButton = getView().findViewById(R.id.FabOk);
        imageButton = getView().findViewById(R.id.FabImagen);
    }

    private void bindListeners()
    {
        okButton.setOnClickListener(v -> saveChanges());
        imageButton.setOnClickListener(v -> pickImage());
    }

    private void applyPreferences()
    {
        // Tema y tamaño del texto
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Preferences are stored as strings, so a value that is not a whole number makes parseInt
        // throw NumberFormatException.
        themeId = Integer.parseInt(sharedPreferences.getString("temaApp", "1"));

        textSize = Integer.parseInt(sharedPreferences.getString("tamanoTexto", "16"));
        titleView.setTextSize(textSize + 1);

        // Color de los botones
        RecipeUtils.setFabColor(getActivity(), themeId, okButton);
        RecipeUtils.setFabColor(getActivity(), themeId, imageButton);

        // Enables the Girar and Eliminar items inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    private void loadImage()
    {
        Cursor cursor;
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + photoCode);
        String imagePath;

        // An existing file is loaded asynchronously into the cropper. Otherwise the placeholder is
        // shown and the picker opens, so a photo without a file starts by choosing one.
        if (file.exists())
        {
            imagePath = file.toString();
            cropView.setImageUriAsync(Uri.fromFile(new File(imagePath)));
            hasImage = true;
        }
        else
        {
            hasImage = false;
            cropView.setImageResource(R.mipmap.img_no_foto);
            pickImage();
        }

        // The main photo has no title; INVISIBLE keeps its layout space.
        if (isPrincipal)
            titleView.setVisibility(View.INVISIBLE);
        else
        {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Expects a row for photoCode, because the first column of the first row is read
            // without checking moveToFirst.
            String consulta = "SELECT titulo FROM OtrasFotos WHERE codfot = '" + photoCode + "' ";
            cursor = db.rawQuery(consulta, null);
            cursor.moveToFirst();
            titleView.setText(cursor.getString(0));
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    // Guardar la imagen recortada
    private boolean saveCroppedImage(String imageCode)
    {
        // Scales the crop area to 500 px wide, keeping the aspect ratio. For example, a 1000 x 750
        // crop gives newHeight 750*500/1000 = 375 and a scale of 0.5 on both axes.
        Bitmap bitmap = cropView.getCroppedImage();
        int croppedHeight = bitmap.getHeight();
        int croppedWidth = bitmap.getWidth();
        int newWidth = 500;
        // Integer division truncates: a 999 x 700 crop gives 350000/999 = 350.
        int newHeight = (croppedHeight * 500) / croppedWidth;
        float scaleWidth = ((float) newWidth) / croppedWidth;
        float scaleHeight = ((float) newHeight) / croppedHeight;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();

        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, croppedWidth, croppedHeight, matrix, true);

        // Guardar imagen
        // Write errors are printed and returned as false; the stream is closed either way.
        File path = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageCode);
        try (OutputStream outputStream = new FileOutputStream(path))
        {
            // JPEG at quality 100. An existing file with the same code is replaced, so saving an
            // edit overwrites the stored photo.
            boolean saved = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            return saved;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // Borrar imagen
    private void showDeleteDialog()
    {
        // Both stay 0 for a theme outside 1 to 6, which the check below relies on.
        int iColor = 0, iColorBod = 0;

        // Alerta
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_eliminar, null);
        LinearLayout linearLayout = dialogLayout.findViewById(R.id.EliminarDialog);
        LinearLayout layoutCabecera = dialogLayout.findViewById(R.id.LayoutCabe);

        // Color del tema
        switch (themeId)
        {
            case 1:
                iColor = R.color.MaderBar;
                iColorBod = R.color.MaderBod;
                break;
            case 2:
                iColor = R.color.PapelBar;
                iColorBod = R.color.PapelBod;
                break;
            case 3:
                iColor = R.color.PergaBar;
                iColorBod = R.color.PergaBod;
                break;
            case 4:
                iColor = R.color.ViejoBar;
                iColorBod = R.color.ViejoBod;
                break;
            case 5:
                iColor = R.color.LibreBar;
                iColorBod = R.color.LibreBod;
                break;
            case 6:
                iColor = R.color.MarmoBar;
                iColorBod = R.color.MarmoBod;
                break;
        }

        // Con un tema desconocido se dejan los colores del layout
        if (iColor != 0)
        {
            layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), iColor));  // Color barra superior
            linearLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), iColorBod)); // Color de fondo
        }

        // Título del dialogo
        TextView textView = dialogLayout.findViewById(R.id.TitDialog);
        // The title and the message show the same string resource.
        textView.setText(R.string.btnEliImagen);
        textView.setTextSize(textSize + 1);

        // Mensaje
        textView = dialogLayout.findViewById(R.id.TxtMensaje);
        textView.setText(R.string.btnEliImagen);
        textView.setTextSize(textSize);

        // Botón OK
        FloatingActionButton okButton = dialogLayout.findViewById(R.id.FabOk);

        // The OK listener is attached after show(); that works because clicks are only handled
        // later.
        builder.setView(dialogLayout);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Pulsar botón Ok
        okButton.setOnClickListener(view -> {
            // The dialog is closed before any file or database work.
            alertDialog.cancel();

            // For the main photo only the file is removed; no table row is touched.
            if (isPrincipal)
            {
                File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + photoCode);
                if (file.exists())
                    file.delete();

                RecipeUtils.setSincroFlag(getActivity());

                listener.onEditResult("eliminada");
            }
            // For a secondary photo the file is removed, and the row is marked deleted (isDel
            // 'true', posicion 0) rather than dropped. The remaining rows are then renumbered.
            if (!isPrincipal)
            {
                File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + photoCode);
                if (file.exists())
                    file.delete();

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                // Marco la foto como borrada (ponemos isDel a true)
                Date date = new Date();
                // Fourteen digits at second resolution, with Locale.US so the digits do not depend
                // on the device language.
                DateFormat form = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String imageTimeStamp = form.format(date);

                String consultaUpd = "UPDATE OtrasFotos SET timeStamp='" + imageTimeStamp + "', isDel = 'true', posicion = '0' WHERE codfot='" + photoCode + "'";
                db.execSQL(consultaUpd);

                // Debo reordenar las otras fotos
                Cursor cursor;
                // Ordering by the current posicion keeps the relative order while closing the gap.
                // For example, live positions 1, 3 and 4 become 1, 2 and 3.
                String consulta = "SELECT codfot FROM OtrasFotos WHERE codrec ='" + recipeCode + "' AND isDel = 'false' ORDER BY posicion";
                cursor = db.rawQuery(consulta, null);

                // Numbering starts at 1 for the first live photo.
                int positFot = 1;

                if (cursor.moveToFirst())
                {
                    do
                    {
                        consultaUpd = "UPDATE OtrasFotos SET posicion='" + positFot + "', timeStamp='" + imageTimeStamp +
                                "' WHERE codfot='" + cursor.getString(0) + "'";
                        db.execSQL(consultaUpd);
                        positFot += 1;
                    } while (cursor.moveToNext());
                }
                cursor.close();

                RecipeUtils.setSincroFlag(getActivity());

                // Closed only after the cursor, because the cursor reads through this connection.
                DatabaseManager.getInstance().closeDatabase();

                // Ahora cierro la imagen y actualizo la lista
                listener.onEditResult("eliminada");
            }
        });
    }

    // Girar imagen
    private void rotateImage()
    {
        // Turns the cropper image 90 degrees on each tap; four taps bring it back to the start.
        cropView.rotateImage(90);
    }

    // Guardar cambios
    private void saveChanges()
    {
        Date date;
        DateFormat form;
        String consultaUpd;

        // The title may have been edited, so the keyboard is hidden before leaving.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(titleView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


        // Without an image nothing is written, yet "update" is still reported.
        if (hasImage)
        {
            // Guadar imagen cortada; if it cannot be written, the editor stays open and nothing
            // else is saved.
            if (!saveCroppedImage(photoCode))
                return;

            // Actualizar el título
            if (!isPrincipal)
            {
                // Straight quotes become an acute accent so the title cannot end the quoted SQL
                // string literal.
                String newTitle = titleView.getText().toString().replace("'", "´");

                date = new Date();
                form = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String timeStamp = form.format(date);

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // SQLite column names ignore case, so "timestamp" here and "timeStamp" elsewhere
                // name the same column.
                consultaUpd = "UPDATE OtrasFotos SET titulo = '" + newTitle + "', timestamp='" + timeStamp + "' WHERE codfot='" + photoCode + "'";
                db.execSQL(consultaUpd);

                RecipeUtils.setSincroFlag(getActivity());

                DatabaseManager.getInstance().closeDatabase();
            }
        }

        // Reached without an image, or after the crop was written and the title of a secondary
        // photo updated.
        listener.onEditResult("update");
    }

    // Elegir imagen
    public void pickImage()
    {
        // Opens the gallery for images; the chosen URI arrives in pickLauncher's callback.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickLauncher.launch(intent);
    }

    private void initDatabase()
    {
        // Runs on every view creation and must come before any openDatabase call in this fragment.
        DatabaseManager.initializeInstance(new ActivityTask(getActivity()));
    }
}
