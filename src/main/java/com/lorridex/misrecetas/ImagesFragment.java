package com.lorridex.misrecetas;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import database.ActivityTask;
import database.DatabaseManager;

import java.io.File;
import java.util.ArrayList;

/*
Clase que muestra la imagen principal y las imagenes secundarias de cada receta.
Permite añadir y ordenar las fotografías secundarias
*/
public class ImagesFragment extends Fragment {

    //Variable que guardan información de los argumentos entregados desde la actividad al crear el fragment
    private String recipeCode;              // Código de la receta que estamos editando
    private Parcelable listState;           // Estado del listado. Se usa al reanudar el fragment y al mostrar una nueva actividad

    //Componentes visuales de la IU
    private TextView titleView;             // Título de la imagen principal
    private LinearLayout primaryImageLayout;       //Layout que agrupa al imageView y el textView
    private ImageView primaryImage;         // Imagen frontal de la receta
    private ListView listView;              // Listado de las demás fotografías de la receta
    private FloatingActionButton addButton; // Button para añadir nueva fotografía
    /**
     * Set by loadPhotos to the number of non-deleted photos. addPhoto allows a new photo only
     * while this is below 5.
     */
    private int photoCount;                     //el número total de fotos de la receta editada

    //Variables locales
    private int textSize;                //Tamaño de fuente de la app

    //Activity Callbacks
    private OnImageActionListener actionListener = defaultListener;

    /**************************************************************************
     * INTERFACE LISTENER METHODS (for send data to parent Activity)
     *************************************************************************/
    //Interface
    interface OnImageActionListener {
        /**
         * In this fragment imgAction is "selectOtr", "selectPri" or "nueva". imgCod is null except
         * with "selectOtr", where it carries the photo code.
         */
        void onImageAction(String imgCod, String imgAction, Parcelable listState);
    }

    // Create an anonymous implementation of OnImageActionListener
    private static final OnImageActionListener defaultListener = (imgCod, action, state) -> ignore(imgCod, action, state);

    /**************************************************************************
     * LISTVIEW LISTENER METHODS
     *************************************************************************/
    //Métodos para permitir seleccionar un item con un click corto del ListView
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        // getPhotoCode holds codfot, as loadPhotos fills it. The list state is saved before the call
        // so the position can be restored on return.
        PhotoItem dato = (PhotoItem) listView.getItemAtPosition(position);
        listState=listView.onSaveInstanceState();
        //Enviamos el codigo de la foto (key) y el alias pare qu se cargue la foto para ver/modificar pies de foto
        actionListener.onImageAction(dato.getPhotoCode(),"selectOtr", listState);
    }

    private final PositionListener dropListener =
            new PositionListener() {
                //Métodos que hacen posible el drag and drop de los regos del listview
                @Override
                public void onDrop(int from, int to) {
                    // The move applies only when the adapter is an ImageListAdapter.
                    // invalidateViews then redraws the rows in their new order.
                    ListAdapter adapter = listView.getAdapter();
                    if (adapter instanceof ImageListAdapter) {
                        ((ImageListAdapter) adapter).moveItem(from, to);
                        listView.invalidateViews();
                    }
                }
            };

    private final Marker removeListener =
            new Marker() {
            };

    private final ItemListener dragListener = new ItemListener() {
        @Override
        public void onDrag(int x, int y, ListView listView) {
        }

        @Override
        public void onStopDrag(View itemView) {
            // onStopDrag shows the row and its imgPuntero image with the normal background, and
            // onStartDrag hides them with the drag background. A row may lack imgPuntero, hence
            // the null checks.
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundResource(R.drawable.lst_fondo_item);
            ImageView imagePointer;
            imagePointer = itemView.findViewById(R.id.imgPuntero);
            if (imagePointer != null)
                imagePointer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            itemView.setBackgroundResource(R.drawable.lst_fondo_item_dragdrop);
            ImageView imagePointer;
            imagePointer = (ImageView) itemView.findViewById(R.id.imgPuntero);
            if (imagePointer != null)
                imagePointer.setVisibility(View.INVISIBLE);
        }
    };

    /**************************************************************************
     * SETUP METHODS (called from onViewCreated)
     *************************************************************************/
    //initDatabase
    private void initDatabase(){
        // Must run before setupList, whose loadPhotos reads through DatabaseManager.
        DatabaseManager.initializeInstance(new ActivityTask(getActivity()));
    }

    //Listener to mimic Activity events.
    private void setupPrimaryImageClick(){ primaryImageLayout.setOnClickListener(this::onPrimaryImageClick); }
    /**
     * The main image has no photo code, so it is sent as null with "selectPri".
     */
    private void onPrimaryImageClick(View view){    actionListener.onImageAction(null, "selectPri", listState); }

    //Listener to mimic Activity events.
    private void setupAddButton(){addButton.setOnClickListener(this::onAddClick);}
    private void onAddClick(View view){ addPhoto();}

    private void addPhoto(){
        //Para no permitir crear una nueva si ya hay 5 imágenes. Contamos el número de filas del cursor de imágenes
        if (photoCount < 5){
            //Obtenemos el estado del último item visible del listview para recuperarlo al volver de la otra actividad
            listState = listView.onSaveInstanceState();
            actionListener.onImageAction(null, "nueva", listState);
        }else
            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.titMaxFotos),Toast.LENGTH_SHORT).show();
    }

    private void setupList(){
        // Also sets photoCount, which addPhoto relies on.
        ArrayList<PhotoItem> listaDatos = loadPhotos();
        // The saved state is restored only after the adapter is set, so it applies to the loaded
        // rows.
        listView.setAdapter(new ImageListAdapter(getActivity(), listaDatos, recipeCode));

        //Recargamos la posició y visualización que tenia antes la lista al volver de la otra actividad
        if (listState != null)
            listView.onRestoreInstanceState(listState);

        //Código para que funcione el drag and drop con listviews personalizados
        if (listView instanceof ClsDragNDropListView) {
            //Establecemos los parámetros que hacen posible el drag anda drop
            ((ClsDragNDropListView) listView).setDropListener(dropListener);
            ((ClsDragNDropListView) listView).setRemoveListener(removeListener);
            ((ClsDragNDropListView) listView).setDragListener(dragListener);
        }
        //Código para abrir al hacer click corto sobre un item que muestra su información
        listView.setOnItemClickListener(this::onItemClick);
    }

    private void setupPrimaryImage(){
        //Cargamos el directorio donde están almacenadas las imágenes
        File archivo_imagen= new File (getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+recipeCode);
        // The main photo file is named by the recipe code itself. It is decoded at full size,
        // unlike the list thumbnails.
        if(archivo_imagen.exists()){
            Bitmap image;
            image=BitmapFactory.decodeFile(archivo_imagen.toString());
            primaryImage.setImageBitmap(image);
        }else{
            primaryImage.setImageBitmap(null);
            primaryImage.setBackgroundResource(R.mipmap.img_no_foto);
        }

        // This is one above the app text size: 17 with the default 16.
        titleView.setTextSize(textSize + 1);
        titleView.setText(getString(R.string.titImgPrincipal));

        //Ajustamos el tamaño de las imagenes para cada orientación del móvil
        int Cuota=150;
        int imageHeight;
        // Same sizing as the category list, but with a cap of 150. A 1080-pixel side gives 203,
        // capped to 150; Descuento 37 then leaves 113 high by 150 wide. A 720-pixel side gives
        // 135, then 33, so 102 by 135.
        boolean OrientacionLand= getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        //Según orientación global (la del móvil) y parámetros
        if(!OrientacionLand)
            imageHeight=(Math.round(getResources().getDisplayMetrics().widthPixels*Cuota/800.0F));
        else
            imageHeight=(Math.round(getResources().getDisplayMetrics().heightPixels*Cuota/800.0F));

        //Establecemos los límites máximos
        if (imageHeight>Cuota)
            imageHeight=Cuota;

        //restamos un 25%
        int Descuento;
        Descuento=imageHeight*25/100;
        imageHeight=imageHeight-Descuento;
        //El ancho es el tamaño sin el descuento
        int imageWidth=imageHeight+Descuento;


        ViewGroup.LayoutParams params = primaryImage.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
        primaryImage.setLayoutParams(params);
    }

    /**
     * Must run before applyTheme, which colours addButton, and before every setup step that uses
     * these views.
     */
    private void bindViews(){
        //Buscamos los componentes visuales de la IU que necesitamos conocer [conexión con código]
        listView=(ListView) getView().findViewById(R.id.LstImagenes);
        primaryImageLayout=(LinearLayout) getView().findViewById(R.id.LayoutImgPri);
        titleView=(TextView) getView().findViewById(R.id.TxtTitulo);
        primaryImage=(ImageView) getView().findViewById(R.id.ImgImagen);
        addButton=(FloatingActionButton) getView().findViewById(R.id.FabAdd);
    }

    //Cogemos de las preferencias los parámetros de usuario
    private void applyTheme(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both preferences must be integer strings; "temaApp" defaults to "1". This must run
        // before setupPrimaryImage, which uses textSize.
        textSize =Integer.parseInt(pref.getString("tamanoTexto", "16"));
        RecipeUtils.setFabColor(getActivity(),
                Integer.parseInt(pref.getString("temaApp","1")),
                addButton);
    }

    /**
     * "STS" may be absent, leaving listState null so no position is restored. "COD" names the
     * recipe and its main photo file.
     */
    private void readArguments(){
        //Get mandatory argument.
        listState=getArguments().getParcelable("STS");
        recipeCode=getArguments().getString("COD");
    }

    /**************************************************************************
     * OVERRIDE METHODS
     *************************************************************************/
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_imagenes, container, false);
    }

    //Método interno del ciclo de vida del fragment
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        //Se ejecuta pasado el onCreateView. Aquí el fragment ya está cargado y podemos modificar sus objetos de interfaz
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the database and arguments come before any query, the views before
        // theming, and textSize before the primary image title.
        initDatabase();
        readArguments();
        bindViews();
        applyTheme();
        setupPrimaryImage();
        setupList();
        setupPrimaryImageClick();
        setupAddButton();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        //Creamos la comunicación entre el fragment y su activity contenedora.
        super.onCreate(savedInstanceState);
        // The activity must implement OnImageActionListener; otherwise this throws and the
        // fragment has no way to report actions.
        FragmentActivity activity = getActivity();
        if (activity instanceof OnImageActionListener) {
            actionListener = (OnImageActionListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onDetach () {
        //Borramos la comunicación entre el fragment y su activity contenedora.
        super.onDetach();
        // Falls back to the no-op listener so later clicks never reach a stale activity or a null.
        actionListener = defaultListener;
    }

    /**************************************************************************
     * PRIVATE METHODS
     *************************************************************************/
    //Método para cargar las fotos que tiene asociadas una receta. Solo cargamos su información identificativa(CodFot, titulo)
    private ArrayList<PhotoItem> loadPhotos(){
        ArrayList<PhotoItem> listaDatos = new ArrayList<>();
        PhotoItem datos = new PhotoItem();
        Cursor c;
        // isDel is compared as the text 'false', and rows come back in posicion order.
        String query = "SELECT codfot, titulo FROM OtrasFotos WHERE codrec = ? AND isDel = 'false' ORDER BY posicion";
        c=DatabaseManager.getInstance().openDatabase().rawQuery(query, new String[]{String.valueOf(recipeCode)});

        //Número total de filas del cursor
        photoCount = c.getCount();

        // photoCount counts every matching row before the loop, so it equals the size of the
        // returned list.
        if (c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                // A fresh pair is created per row; reusing one object would make every entry point
                // to the last row.
                datos = new PhotoItem();
                datos.setPhotoCode(c.getString(0));
                // Any ´ in the stored title is shown as an apostrophe.
                String titulo = c.getString(1).replace("´","'");
                datos.setTitle(titulo);
                listaDatos.add(datos);
            } while(c.moveToNext());
        }
        // The cursor is closed before the database is released. Both happen on every call,
        // including when there are no rows.
        c.close(); // Cerramos el cursor
        DatabaseManager.getInstance().closeDatabase();      // Cerramos la base de datos

        return listaDatos;
    }

    /**************************************************************************
     * STATIC METHODS
     *************************************************************************/
    //Static helper method to implement an empty response for every action inside de listener interface.
    //Interface ignore all parent requests only if not defined a listener
    private static void ignore(String imgCod, String imgAction, Parcelable listState) {
        // So we don't have to send a null object
    }
}
