package com.lorridex.misrecetas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorridex.misrecetas.trial.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import database.DatabaseManager;

/**
 * List adapter for a recipe's secondary photos. List order is display order, and moveItem keeps
 * the posicion values in OtrasFotos in step with it.
 */
class ImageListAdapter extends BaseAdapter
{
    // Atributos
    private final ArrayList<PhotoItem> photos; // Array de cadenas con nombre de fotografía y código, en el orden que se muestran
    private final Context context;
    private final LayoutInflater inflater;
    private static class ViewHolder
    {
        TextView title;
        ImageView image;
    }
    /**
     * Limits every position update to this recipe's photos.
     */
    private final String recipeCode;

    // Contructor
    ImageListAdapter(Context context, ArrayList<PhotoItem> photos, String recipeCode)
    {
        // Almacenar los datos de las recetas en atributos de este objeto
        this.photos = photos;
        this.recipeCode=recipeCode;

        // Referencia al contexto de la aplicación (para acceder a recursos y temas)
        this.context = context;

        // Conseguir una referencia al servicio de LayoutInflater en el contexto se pasó
        inflater = (LayoutInflater.from(context));
    }

    // Método para reordenar la lista
    void moveItem(int positOld, int positNew)
    {
        // The in-memory list moves first. positOld and positNew are 0-based list indexes, while
        // stored positions are 1-based, hence the +1 below.
        PhotoItem movedPhoto = photos.get(positOld);
        photos.remove(positOld);
        photos.add(positNew, movedPhoto);

        // Date
        Date date = new Date();
        DateFormat form = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = form.format(date);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String consultaTmp;
        positOld += 1;
        positNew += 1;
        // Read after the list move, so the count is the same as before it.
        int numPhotos = this.getCount();

        // Utilizo una posición temporal para mover los elementos
        consultaTmp = "UPDATE OtrasFotos SET posicion = '999999', timeStamp = '" + timeStamp + "' WHERE posicion='" + positOld + "' AND codrec ='" + recipeCode + "'";
        // Position 999999 parks the moved row so the shifts below never touch it. This assumes no
        // recipe reaches that many photos.
        db.execSQL(consultaTmp);

        // Las posiciones posteriores a la antigua se mueven un lugar hacia atras
        for (int i=positOld+1;i<=numPhotos;i++)
        {
            // Closes the gap left by the moved row. Rows after the old slot drop one place,
            // working upward, so each target slot is already free.
            consultaTmp = "UPDATE OtrasFotos SET posicion = '" + (i-1) + "', timeStamp = '" + timeStamp +
                    "' WHERE posicion='" + i + "' AND codrec ='" + recipeCode + "'";
            db.execSQL(consultaTmp);
        }

        // Las posiciones desde la nueva se mueven un lugar hacia adelante
        for (int i=numPhotos-1;i>=positNew;i--)
        {
            // Opens the new slot, working downward so no row lands on one not yet moved. Example
            // with 5 photos, moving 2 to 4: 2 is parked, 3..5 become 2..4, 4 becomes 5, and the
            // parked row takes 4.
            consultaTmp = "UPDATE OtrasFotos SET posicion = '" + (i+1) + "', timeStamp = '" + timeStamp +
                    "' WHERE posicion='" + i + "' AND codrec ='" + recipeCode + "'";
            db.execSQL(consultaTmp);
        }

        // Ahora recupero la posición que saqué y la pongo en la nueva
        consultaTmp = "UPDATE OtrasFotos SET posicion = '" + positNew + "', timeStamp = '" + timeStamp +
                "' WHERE posicion='999999' AND codrec ='" + recipeCode + "'";
        // All rows touched by one move share a single timestamp.
        db.execSQL(consultaTmp);

        DatabaseManager.getInstance().closeDatabase();

        RecipeUtils.setSincroFlag(context);
    }

    // El sistema llamará a este método para obtener los datos que debería mostrar en la fila-ésima numFila
    // de la lista, la View que devolverá tendrá establecidos los datos correctos
    public View getView(int numFila, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        int iTextSize;

        // Comunicar al sistema cual es la vista a donde tiene que importar el XML inflado
        // desde layout, en este caso la View en la celda-ésima de la ListView, definida por convertView
        if (convertView == null)
        {
            // No existe View previo, tenemos que inflar layout, debe ser el contenido de las celdas-ésimas
            // de la ListView.
            // Como se está en un método usaremos el parent para llamar a inflate, con lo que tendremos los parámetros
            // para interpretar el contenido del layout XML en layout_width y layout_height
            convertView = inflater.inflate(R.layout.listview_imagenes, parent, false);
            holder = new ViewHolder();

            holder.title = convertView.findViewById(R.id.TxtTitulo);
            holder.image = convertView.findViewById(R.id.ImgImagen);

            // Guardar referencia a la View para poder acceder más eficiente
            convertView.setTag(holder);
        }
        else
        {
            // Ya existe la vista, nos la pasan en convertView
            holder = (ViewHolder) convertView.getTag();
        }

        // Preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read for every row, so a changed text size shows without rebuilding the adapter.
        iTextSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Title
        holder.title.setText(photos.get(numFila).getTitle());
        holder.title.setTextSize(iTextSize+1);

        String imageName = photos.get(numFila).getPhotoCode();

        if(new File(this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageName).exists())
        {
            // Decodificar la imagen reducida a un cuarto
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, which is a sixteenth of the pixels.
            options.inSampleSize = 4;

            Bitmap bitmap = BitmapFactory.decodeFile(this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                    "/" + imageName , options);
            holder.image.setImageBitmap(bitmap);
        }
        else
        {
            // Poner imagen genérica
            holder.image.setImageBitmap(null);
            // The bitmap is cleared first because a reused row may still hold another photo.
            holder.image.setBackgroundResource(R.mipmap.img_no_foto);
        }

        int iWidthPixel;
        int iWidthGridImage;

        // Si es horizontal, esta en landscape y tendremos que usar el alto de la pantalla, ya que será menor
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            iWidthPixel = context.getResources().getDisplayMetrics().heightPixels;
        else    // Sino, usaremos el ancho de la pantalla 
            iWidthPixel = context.getResources().getDisplayMetrics().widthPixels;

        // 150 px per 800 px of the width in portrait, or the height in landscape. For example, 720
        // gives 135; anything above 150 is capped below.
        iWidthGridImage = Math.round(iWidthPixel * 150 / 800f);

        // Si la imagen queda mayor de 150 poner 150
        if (iWidthGridImage>150)
            iWidthGridImage = 150;

        // The height is three quarters of the width using integer maths: 135 gives 135 - 33 = 102.
        int iHeightGridImage = iWidthGridImage - (iWidthGridImage * 25 /100);

        // Aplicar el tamaño calculado a la imagen
        ViewGroup.LayoutParams params;
        params = holder.image.getLayoutParams();
        params.width = iWidthGridImage;
        params.height = iHeightGridImage;
        holder.image.setLayoutParams(params);

        return convertView;
    }

    public int getCount()
    {
        return photos.size();
    }

    public Object getItem(int posicion)
    {
        return photos.get(posicion);
    }

    public long getItemId(int posicion)
    {
        // The row id is the position, so ids change when items move.
        return posicion;
    }
}
