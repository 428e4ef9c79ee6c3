package com.lorridex.misrecetas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import java.util.ArrayList;

//Adaptador para realizar un ListView personalizado
class CategoryListAdapter2 extends BaseAdapter {
    private final Context context;
    private final ArrayList<CategoryItem> items;
    private final LayoutInflater inflater;

    /**
     * Keeps a reference to the caller's list rather than a copy, so the adapter always reads the
     * current contents.
     */
    CategoryListAdapter2(Context contexto, ArrayList<CategoryItem> itemsDatos){
        items = itemsDatos;
        context = contexto;
        inflater = LayoutInflater.from(contexto);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow an item if the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;

        // A row is inflated only when no recycled view is offered. The holder stored as the tag
        // spares the findViewById calls on every later bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_categorias_ver, parent, false);

            holder = new CategoryViewHolder();
            holder.title =(TextView)convertView.findViewById(R.id.LblTitulo);
            holder.subtitle =(TextView)convertView.findViewById(R.id.LblSubTitulo);
            holder.photo =(ImageView)convertView.findViewById(R.id.ImgImagen);
            holder.stars =(ImageView)convertView.findViewById(R.id.ImgEst);
            holder.difficulty =(ImageView)convertView.findViewById(R.id.ImgDif);

            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (CategoryViewHolder) convertView.getTag();
        }

        //Cogemos el texto introducido por el usuario para aplicarlo al texto (tamaño)
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as text and must hold an integer. "16" is used only when the
        // key is absent.
        int tamanoTexto=Integer.parseInt(pref.getString("tamanoTexto", "16"));

        holder.title.setText(items.get(position).getLabel());
        // With the default 16, the title is 18 sp and the subtitle 14 sp.
        holder.title.setTextSize(tamanoTexto + 2);

        holder.subtitle.setText(items.get(position).getCategoria());
        holder.subtitle.setTextSize(tamanoTexto - 2);

        //Ajustamos el tamaño de las imagenes para cada orientación del móvil
        int Cuota=250;
        int CosteY;
        boolean OrientacionLand;
        //Según orientación global (la del móvil) y parámetros
        OrientacionLand= context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Portrait scales from the width and landscape from the height, each by Cuota/800.
        // Example: a 1080-pixel side gives round(337.5) = 338, which the cap brings down to 250.
        if(!OrientacionLand)
            CosteY=(Math.round(context.getResources().getDisplayMetrics().widthPixels*Cuota/800.0F));
        else
            CosteY=(Math.round(context.getResources().getDisplayMetrics().heightPixels*Cuota/800.0F));

        //Establecemos los límites máximos
        if (CosteY>Cuota)
            CosteY=Cuota;

        //restamos un 25%
        int Descuento;
        // This is integer division. From 250, Descuento is 62, leaving a height of 188 and a width
        // of 250. A 480-pixel side gives 150, then 37, so 113 high by 150 wide. The width always
        // equals the size before the discount.
        Descuento=CosteY*25/100;
        CosteY=CosteY-Descuento;
        //El ancho es el tamaño sin el descuento
        int CosteX=CosteY+Descuento;

        //Primero para la primera imagen
        File archivo_imagen= new File (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+items.get(position).getCodrec());
        // Both branches set the bitmap, the background and the size, because a recycled row still
        // carries the previous item's image.
        if(archivo_imagen.exists()){
            //El parámetro inSampleSize define el tamaño de la imagen que se mostrará (0,1,2 mayor tamaño y 4,8,16 menor tamaño)
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            // 4 decodes at a quarter of each side: for example, 4000x3000 becomes 1000x750, a
            // sixteenth of the pixels.
            bfoOptions.inSampleSize = 4;
            Bitmap image = BitmapFactory.decodeFile(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"+items.get(position).getCodrec(), bfoOptions);
            holder.photo.setImageBitmap(image);
            holder.photo.setBackgroundResource(R.drawable.fondo_foto_listado);

            //establezco tamaño mediante parámetros para no deformar la imagen
            ViewGroup.LayoutParams params = holder.photo.getLayoutParams();
            params.width = CosteX;
            params.height = CosteY;
            holder.photo.setLayoutParams(params);
        }else{
            holder.photo.setImageBitmap(null);
            holder.photo.setBackgroundResource(R.mipmap.img_no_foto);
            //establezco tamaño mediante parámetros para no deformar la imagen
            ViewGroup.LayoutParams params = holder.photo.getLayoutParams();
            params.width = CosteX;
            params.height = CosteY;
            holder.photo.setLayoutParams(params);
        }

        showStars(holder.stars, items.get(position).getEstrellas());
        showDifficulty(holder.difficulty, items.get(position).getDificultad());

        return convertView;
    }

    /** The stars image of a recipe's estrellas, here and in RecipeFragment1. */
    static void showStars(ImageView view, String estrellas) {
        // estrellas must parse as an integer. Only 1 to 3 set an image; any other value leaves the
        // one already on the view.
        switch (Integer.parseInt(estrellas)){
            case 1:
                view.setImageResource(R.mipmap.img_estrella_list_1);
                break;
            case 2:
                view.setImageResource(R.mipmap.img_estrella_list_2);
                break;
            case 3:
                view.setImageResource(R.mipmap.img_estrella_list_3);
                break;
            default:
                break;
        }
    }

    /** The difficulty image of a recipe's dificultad, here and in RecipeFragment1. */
    static void showDifficulty(ImageView view, String dificultad) {
        // dificultad must parse as an integer. Only 1 to 4 choose a difficulty image; other values
        // leave the current one.
        switch (Integer.parseInt(dificultad)){
            case 1:
                view.setImageResource(R.mipmap.img_dificultad_verde);
                break;
            case 2:
                view.setImageResource(R.mipmap.img_dificultad_azul);
                break;
            case 3:
                view.setImageResource(R.mipmap.img_dificultad_rojo);
                break;
            case 4:
                view.setImageResource(R.mipmap.img_dificultad_negro);
                break;
            default:
                break;
        }
    }

    //Clase estática para añadir los componentes de la vista del ListView
    private static class CategoryViewHolder {
        TextView title;
        TextView subtitle;
        ImageView photo;
        ImageView stars;
        ImageView difficulty;
    }
}
