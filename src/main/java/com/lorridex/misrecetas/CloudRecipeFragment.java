/*
 * Shows one recipe fetched from a remote server and lets the user export it to PDF, email its
 * author, report it, delete it on the server, or import it into the local SQLite recipe tables.
 * onViewCreated runs a fixed chain: it opens database access, reads the recipe code, author code
 * and title from the arguments, finds the views, loads preferences and styles the text, and that
 * last step starts LoadRecipeTask. The task fills the many string fields ending in R on a
 * background thread and downloads each named image into the external cache directory. ponerInfo
 * then shows the data and refreshes the menu. Every later action reads those same fields and
 * cached files, so each one assumes the load succeeded. The hosting activity must implement
 * RecipeLoadListener, which is told when the load fails.
 */
package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import database.ActivityTask;
import database.DatabaseManager;
import pdf.PdfDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are filled in two stages: the arguments set the code, author and title, and the
 * server reply sets the rest. The menu, PDF, import and report code all read the fields directly
 * rather than taking them as parameters.
 */
public class CloudRecipeFragment extends Fragment {

   /**
    * Read from the "temaApp" preference. Only the values 1 to 6 match a case in the dialog colour
    * switches; any other value leaves the colours from the layout.
    */
   private int   temaIndex;        // Indice de colores
   /**
    * Base size from the "tamanoTexto" preference, 16 when the key is absent. Every size in
    * estiloTexto and in the dialogs is derived from it, so changing it scales the whole screen.
    */
   private int   tamanoTexto;      // Tamaño de los objetos

   /**
    * Compared with idusuarioR in onPrepareOptionsMenu to decide whether the delete option stays
    * visible. It is "0" when no user code is stored.
    */
   private String idusuario;       // ID de usuario de esta aplicación
   /**
    * Prefilled into the report dialog and overwritten by whatever the user types there, so the
    * report task sends the edited value.
    */
   private String emailusuario;    // Email del usuario de la aplicación
   /**
    * Sent to the server as the recipe code when loading, reporting and deleting. It is also reused
    * as the local recipe code on import, which is how a second import of the same recipe updates
    * the existing row instead of adding a duplicate.
    */
   private String idRecetaR;       // Identificador de la receta
   /**
    * Besides identifying the author, it prefixes every remote image name, for example "57_" + name
    * + ".jpg".
    */
   private String idusuarioR;      // Identificador del autor que la subió
   private String usuarioR;        // Nombre de usuario del autor que la subió
   /**
    * Stays null until the server answers. onPrepareOptionsMenu uses that null to skip both checks,
    * so before the load every menu item stays visible.
    */
   private String emailR;          // Email del autor de la receta
   private String tituloR;         // Título de la receta
   private String ingredientesR;   // Ingredientes de la receta
   private String elaboracionR;    // Elaboración de la receta
   private String variacionesR;    // Variaciones de la receta
   private String comentariosR;    // Comentario de la receta
   private String fechaR;          // Fecha en que el autor la subió
   /**
    * The six image fields hold bare file names inside the cache directory, or an empty string when
    * there is no image. They must pass esNombreFichero before any path is built from them.
    */
   private String imagen0R;         // Imagen 0 de la receta
   private String titulo1R;        // Titulo 1 de la receta
   private String imagen1R;         // Imagen 1 de la receta
   private String titulo2R;        // Titulo 2 de la receta
   private String imagen2R;         // Imagen 2 de la receta
   private String titulo3R;        // Titulo 3 de la receta
   private String imagen3R;         // Imagen 3 de la receta
   private String titulo4R;        // Titulo 4 de la receta
   private String imagen4R;         // Imagen 4 de la receta
   private String titulo5R;        // Titulo 5 de la receta
   private String imagen5R;         // Imagen 5 de la receta
   /**
    * Written by the report dialog on the UI thread and read by ReportRecipeTask on its background
    * thread. The task is started only after the write.
    */
   private String comentario;      // Comentario de la receta para reportar
   /**
    * Starts as the no-op listener so nothing breaks before onCreate. onCreate replaces it with the
    * activity, and onDetach restores the no-op so a late load failure never reaches an activity
    * that is gone.
    */
   private RecipeLoadListener mCallback = NOOP_CALLBACK;

   /**
    * All view fields are null until iniciarViews runs inside onViewCreated, and estiloTexto and
    * ponerInfo assume they have been found.
    */
   private ImageView    imagenR;           // Imagen de la receta
   private ImageView    imagenF1;          // Imagen 1 de la receta
   private ImageView    imagenF2;          // Imagen 2 de la receta
   private ImageView    imagenF3;          // Imagen 3 de la receta
   private ImageView    imagenF4;          // Imagen 4 de la receta
   private ImageView    imagenF5;          // Imagen 5 de la receta
   private TextView     tvTitulo;
   private TextView     tituloI;
   private TextView     tvIngredientes;
   private TextView     tituloE;
   private TextView     tvElaboracion;
   private TextView     tituloV;
   private TextView     tvVariaciones;
   private TextView     tituloC;
   private TextView     tvComentarios;
   private TextView     tvfecha;
   private TextView     tvautor;
   private TextView     tituloF1;
   private TextView     tituloF2;
   private TextView     tituloF3;
   private TextView     tituloF4;
   private TextView     tituloF5;
   /**
    * The layout fields are the blocks that estiloTexto hides and ponerInfo shows again when their
    * content is not empty.
    */
   private LinearLayout capaIngr;
   private LinearLayout capaElab;
   private LinearLayout capaVari;
   private LinearLayout capaCome;
   private LinearLayout capaFot1;
   private LinearLayout capaFot2;
   private LinearLayout capaFot3;
   private LinearLayout capaFot4;
   private LinearLayout capaFot5;

   /**
    * Its only action is opening the category dialog for importing. Its colour follows temaIndex
    * through RecipeUtils.setFabColor.
    */
   private FloatingActionButton fabImporta;

   /**
    * A listener that does nothing, used both before attachment and after detachment, so the load
    * task can always call mCallback without a null check.
    */
   private static final RecipeLoadListener NOOP_CALLBACK = () -> {noOp();};

   /**
    * The host activity implements this. onLoadFailed is called once, on the UI thread, when the
    * recipe cannot be fetched or its image names fail validation.
    */
   interface RecipeLoadListener {
      void onLoadFailed();
   }

   /**
    * Empty body for NOOP_CALLBACK.
    */
   private static void noOp() { }

   // ===============================================================
   //                MENU OPCIONES DE ESTA VENTANA
   // ===============================================================
   @Override
   public boolean onOptionsItemSelected( MenuItem opcionMenu ) {

      // Dispatches on the item id. Ids not listed here fall through with no action.
      int itemId = opcionMenu.getItemId();
      if ( itemId == R.id.ExportaPdf ) {
         exportarPdf();
      } else if ( itemId == R.id.EnviaEml ) {
         enviarEmail();
      } else if ( itemId == R.id.Inadecuado ) {
         reportar();
      } else if ( itemId == R.id.Eliminar ) {
         eliminar();
      }

      // The super result is returned whether or not the item was handled here.
      return super.onOptionsItemSelected( opcionMenu );
   }

   // ===============================================================
   //                PREPARAR MENU POR PANTALLA
   // ===============================================================
   @Override
   public void onPrepareOptionsMenu( Menu menu ) {

      // This runs again after ponerInfo calls invalidateOptionsMenu, which is when the server data
      // is available to decide what to hide.
      super.onPrepareOptionsMenu( menu );

      // An author without an email address has nothing to send to, so the send option is hidden.
      // While emailR is still null the check is skipped.
      if( emailR != null && emailR.length() == 0 ){
         MenuItem itm = menu.findItem( R.id.EnviaEml );
         if( itm != null ) itm.setVisible( false );
      }

      // The delete option stays only when the author code matches this user's code. For example, a
      // local code "0" and an author code "57" hide it. The emailR null test makes this wait for
      // the loaded data.
      if( emailR != null && !idusuarioR.equals( idusuario ) ){
         MenuItem itm = menu.findItem( R.id.Eliminar );
         if( itm != null ) itm.setVisible( false );
      }

   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      // The layout is inflated with attachToRoot false because the fragment manager adds the
      // returned view to the container itself.
      return inflater.inflate( R.layout.fragment_receta_nube, container, false );
   }

   // ---------------------------------------------------------------
   //                      MENU OPTIONS
   // ---------------------------------------------------------------
   @Override
   public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
      // Called only because cargarPreferencias calls setHasOptionsMenu(true).
      inflater.inflate( R.menu.menu_recetas_nube, menu );

      super.onCreateOptionsMenu( menu, inflater );
   }

   // ---------------------------------------------------------------
   //            COMPROBAR EL CALLBACK DE LA ACTIVIDAD
   // ---------------------------------------------------------------
   @Override
   public void onCreate( Bundle savedInstanceState ) {

      // The activity check runs in onCreate so a wrong host fails at once instead of when a load
      // fails later.
      super.onCreate( savedInstanceState );

      // The host must implement RecipeLoadListener; otherwise the fragment throws and is never
      // shown.
      if ( !( getActivity() instanceof RecipeLoadListener ) )
         throw new IllegalStateException( "Error: La actividad debe implementar el callback del fragmento" );

      // The cast is guaranteed to work by the check above.
      mCallback = (RecipeLoadListener) getActivity();
   }

   // ---------------------------------------------------------------
   //                  ON VIEW CREATED FRAGMENT
   // ---------------------------------------------------------------
   @Override
   public void onViewCreated( View vista, Bundle savedInstanceState ) {

      // The steps below depend on their order. Database access is initialised first for the later
      // import, and the arguments are read before the load uses them. Views are found before
      // preferences are loaded because setFabColor needs fabImporta. Preferences are loaded before
      // the styling because estiloTexto needs tamanoTexto and ends by starting the load, whose
      // dialog uses temaIndex.
      super.onViewCreated( vista, savedInstanceState );

      // --------- Inicializa el acceso a la base de datos -----------
      initBaseDatos();

      // ------------------ Item seleccionado ------------------------
      leerArgumentos();

      // ------------------------ Views ------------------------------
      iniciarViews();

      // ------------------- Preferencias ----------------------------
      cargarPreferencias();

      // --------------------- Estilos -------------------------------
      estiloTexto();

      // ---------------- Listeners de botones -----------------------
      iniciarOnClick();

   }

   @Override
   public void onDetach() {
      // Runs before the activity reference is released.
      super.onDetach();
      // A LoadRecipeTask that finishes after this point finds isAdded false and returns early.
      // Resetting the callback as well keeps any other late caller away from the old activity.
      mCallback = NOOP_CALLBACK;
   }

   // ============================================================================
   //                               INIT VIEWS
   // ============================================================================
   private void iniciarViews() {

      // getView() is non-null only after onCreateView has returned, so this must run from
      // onViewCreated or later.
      this.tvTitulo        = getView().findViewById( R.id.TitReceta       );
      this.imagenR         = getView().findViewById( R.id.ImgReceta       );
      this.tituloI         = getView().findViewById( R.id.TitIngredientes  );
      this.tvIngredientes  = getView().findViewById( R.id.TxtIngredientes );
      this.tituloE         = getView().findViewById( R.id.TitElaboracion  );
      this.tvElaboracion   = getView().findViewById( R.id.TxtElaboracion  );
      this.tituloV         = getView().findViewById( R.id.TitVariaciones  );
      this.tvVariaciones   = getView().findViewById( R.id.TxtVariaciones  );
      this.tituloC         = getView().findViewById( R.id.TitComentarios  );
      this.tvComentarios   = getView().findViewById( R.id.TxtComentarios  );
      this.tvfecha         = getView().findViewById( R.id.TxtFecha        );
      this.tvautor         = getView().findViewById( R.id.TxtAutor        );
      this.tituloF1           = getView().findViewById( R.id.TitFoto1        );
      this.tituloF2           = getView().findViewById( R.id.TitFoto2        );
      this.tituloF3           = getView().findViewById( R.id.TitFoto3        );
      this.tituloF4           = getView().findViewById( R.id.TitFoto4        );
      this.tituloF5           = getView().findViewById( R.id.TitFoto5        );
      this.capaIngr        = getView().findViewById( R.id.LayoutIngredientes );
      this.capaElab        = getView().findViewById( R.id.LayoutElaboracion  );
      this.capaVari        = getView().findViewById( R.id.LayoutVariaciones  );
      this.capaCome        = getView().findViewById( R.id.LayoutComentarios  );
      this.capaFot1        = getView().findViewById( R.id.LayoutFoto1        );
      this.imagenF1        = getView().findViewById( R.id.ImgFoto1           );
      this.capaFot2        = getView().findViewById( R.id.LayoutFoto2        );
      this.imagenF2        = getView().findViewById( R.id.ImgFoto2           );
      this.capaFot3        = getView().findViewById( R.id.LayoutFoto3        );
      this.imagenF3        = getView().findViewById( R.id.ImgFoto3           );
      this.capaFot4        = getView().findViewById( R.id.LayoutFoto4        );
      this.imagenF4        = getView().findViewById( R.id.ImgFoto4           );
      this.capaFot5        = getView().findViewById( R.id.LayoutFoto5        );
      this.imagenF5        = getView().findViewById( R.id.ImgFoto5           );
      // After this every field used by estiloTexto and ponerInfo is set.
      this.fabImporta      = getView().findViewById( R.id.FabImportar    );

   }

   // ============================================================================
   //                               Styles
   // ============================================================================
   private void estiloTexto() {

      // Both typefaces come from the app's assets on every call. A missing asset file makes
      // createFromAsset fail at this point.
      final Typeface tfArcena = Typeface.createFromAsset( getActivity().getAssets(), "Arcena.ttf"   );
      final Typeface tfVerdan = Typeface.createFromAsset( getActivity().getAssets(), "Verdana.ttf"  );

      tvTitulo.setTypeface( tfArcena );
      // With the default size 16 this gives 27.2. The section titles below use 1.6 (25.6), the
      // bodies 17, the date 12, the author 14 and the photo captions 16.
      tvTitulo.setTextSize( (float) ( tamanoTexto * 1.7 ) );
      tituloI.setTypeface( tfArcena );
      tituloI.setTextSize( (float) ( tamanoTexto * 1.6 ) );
      tvIngredientes.setTypeface( tfVerdan );
      // The integer sum is widened to float; a base of 16 gives 17.
      tvIngredientes.setTextSize( tamanoTexto + 1);
      tituloE.setTypeface( tfArcena );
      tituloE.setTextSize( (float) ( tamanoTexto * 1.6 ) );
      tvElaboracion.setTypeface( tfVerdan );
      tvElaboracion.setTextSize( tamanoTexto + 1);
      tituloV.setTypeface( tfArcena );
      tituloV.setTextSize( (float) ( tamanoTexto * 1.6 ) );
      tvVariaciones.setTypeface( tfVerdan );
      tvVariaciones.setTextSize( tamanoTexto + 1);
      tituloC.setTypeface( tfArcena );
      tituloC.setTextSize( (float) ( tamanoTexto * 1.6 ) );
      tvComentarios.setTypeface( tfVerdan );
      tvComentarios.setTextSize( tamanoTexto + 1);
      // The date is the smallest text on the screen; a base of 16 gives 12.
      tvfecha.setTextSize(tamanoTexto - 4);
      tvautor.setTextSize(tamanoTexto - 2);

      // Photo captions use the base size unchanged.
      tituloF1.setTextSize( tamanoTexto );
      tituloF2.setTextSize( tamanoTexto );
      tituloF3.setTextSize( tamanoTexto );
      tituloF4.setTextSize( tamanoTexto );
      tituloF5.setTextSize( tamanoTexto );

      // ----------- Capas -------------
      capaIngr.setVisibility( View.GONE );
      // Every content block, including the ingredients block set just above, starts hidden.
      // ponerInfo shows only the ones with content, so a failed load leaves an empty screen apart
      // from the title.
      capaElab.setVisibility( View.GONE );
      capaVari.setVisibility( View.GONE );
      capaCome.setVisibility( View.GONE );
      imagenR.setVisibility( View.GONE );
      capaFot1.setVisibility( View.GONE );
      capaFot2.setVisibility( View.GONE );
      capaFot3.setVisibility( View.GONE );
      capaFot4.setVisibility( View.GONE );
      // The load starts only after every block has been hidden, so ponerInfo always works from a
      // known starting state.
      capaFot5.setVisibility( View.GONE );

      // ---------- Cargar receta -----------
      cargarReceta();
   }

   // ============================================================================
   //                      LEER PREFERENCIAS
   // ============================================================================
   private void cargarPreferencias() {
      // Uses the app-wide default preferences file.
      final SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences( getActivity() );
      // Both numbers are stored as strings in the preferences, hence the parse. The defaults 1 and
      // 16 apply only when the key is missing.
      this.temaIndex       = Integer.parseInt( prefe.getString( "temaApp",       "1" ));
      this.tamanoTexto     = Integer.parseInt( prefe.getString( "tamanoTexto",   "16" ));
      // This user code is the value compared with idusuarioR for the delete option.
      this.idusuario       = prefe.getString( "usuarioCod", "0" );
      this.emailusuario    = prefe.getString( "usuarioEml", "" );

      // Color a los botones flotantes
      RecipeUtils.setFabColor(getActivity(), temaIndex, fabImporta);

      // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would never run for this
      // fragment.
      setHasOptionsMenu( true );
   }

   // ===============================================================
   //                EXPORTAR PDF de la receta
   // ===============================================================
   private void exportarPdf() {

      // Variables para cada campo del pdf
      String sTit = tituloR;            // Título de la receta
      // exportarPdf lays out a single 595 by 842 point document, the A4 size at 72 points per
      // inch. y falls as the layout moves down the page: 735 is the top of the content area and 45
      // is the bottom margin that forces a new page.
      String sIng = ingredientesR;      // Ingredientes de la receta
      String sEla = elaboracionR;       // Elaboración de la receta
      String sCom = comentariosR;       // Comentario de la receta
      String sVar = variacionesR;       // Variaciones de la receta

      // The subtitle adds the author's name in brackets and is repeated on every page header.
      String subT = getString( R.string.titDrawer2 ) + " ( " + usuarioR + " )";
      // This line is the footer text. It is also passed to every page break so continuation pages
      // get the same footer.
      String versA = getString( R.string.app_name ) + ": v.172-FREE 10/2022 By Example Dev";
      // The recipe title, passed through sanitizeFileName, becomes the file name, so two recipes
      // with the same title share one cache file.
      String nombre = RecipeUtils.sanitizeFileName( tituloR );
      nombre += ".pdf";

      // ---------------------------------------------------------------
      AssetManager assetManager = getActivity().getAssets();
      // Opens the logo from the assets. If opening fails, bApp stays null and is passed on as null
      // to every header and page-break call.
      InputStream in = null;
      Bitmap bApp = null;
      try { in = assetManager.open("imgpdf_app.jpg");
            bApp = BitmapFactory.decodeStream( in );
            in.close();
      } catch ( IOException e ) { e.printStackTrace(); }

      // ***************************************************************
      //                       CREA EL PDF DINAMICO
      // ***************************************************************

      PdfDocument documento = new PdfDocument(595, 842);

      // The logo, title and subtitle drawn here are the same four values given to each
      // drawPageBreak, which keeps the pages alike.
      RecipeUtils.drawHeader( documento, bApp, sTit, subT );

      // The right column holds the main image. yActual tracks how far down that column reaches, so
      // the elaboration section can start below whichever column is longer.
      int yActual;        // Posición Y bajo la imagen principal
      Bitmap imgor;       // Imagen de la caché; si falta o no se lee, se trata como si no hubiera

      // -------------------- IMAGEN PRINCIPAL -------------------------
      if( imagen0R.length() != 0 &&
          ( imgor = BitmapFactory.decodeFile( getActivity().getExternalCacheDir() + "/" + imagen0R ) ) != null ){

         // --------------------- Dimensiones imagen ------------------------
         int dAlt = imgor.getHeight();
         // A bitmap returned by decodeFile has positive dimensions, so the division below cannot
         // be by zero.
         int dAnc = imgor.getWidth();
         int nAnc = 250;                    // Nuevo ancho
         // The height keeps the aspect ratio with integer division. A 1000 by 800 photo gives 800
         // × 250 / 1000 = 200.
         int nAlt = ( dAlt * nAnc ) / dAnc; // Alto proporcional

         // For that photo both factors are 0.25. Computing the height factor from the truncated
         // nAlt keeps the scaled bitmap at exactly nAnc by nAlt.
         float fAnc = (float) nAnc / dAnc;  // Calcula el factor de ampliación ancho
         float fAlt = (float) nAlt / dAlt;  // Calcula el factor de ampliación alto
         Matrix mParams = new Matrix(); // Crea la matriz para el escalado
         mParams.postScale( fAnc, fAlt );     // Escala las X y las Y

         // ------------------------- Crear el nuevo bitmap -------------------
         Bitmap nBitm = Bitmap.createBitmap( imgor, 0, 0, dAnc, dAlt, mParams, true );

         // ----------------------- Incorporar el bitmap al PDF ---------------
         int xx = 300;                 // Coordenada x de inicio de la imagen
         // The image hangs from the top line in the right column at x 300. With nAlt 200 its
         // bottom edge is at 535 and its top at 735, beside the ingredients text at x 50.
         int yy = 735 - nAlt;          // Coordenada y de inicio de la imagen
         // The scaled copy is drawn, not the original, so a large photo takes only 250 points of
         // width.
         documento.drawImage( xx, yy, nBitm );
         // Both bitmaps are recycled straight after drawImage, so drawImage has to be done with
         // the pixels before it returns.
         imgor.recycle();
         nBitm.recycle();

         // The right column ends 10 points below the image: 525 for a 200-point image.
         yActual = 725 - nAlt;

      }else{
         // Without a readable main image the right column is empty, and its end is the top line
         // itself.
         yActual = 735;
      }

      // ----------------------- titulo de ingredientes ------------------
      documento.drawText( 50, 735, 12, getString( R.string.ingredientesReceta ));

      // ---------------- texto ingredientes ------------------------------
      int yIng = RecipeUtils.drawWrappedText( documento, sIng, 715,
                                              bApp, sTit, subT, versA, 45 ) - 20;
      // The ingredients text starts 20 points under its heading at 715, and another 20 are taken
      // off to leave a gap after it. If that lands at or under the 45 margin, the next heading
      // goes on a fresh page.
      if( yIng <= 45 ){
         // --------------------- pagina nueva ------------------------------
         RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
         // A fresh page starts its content at 735, the same top line as the first page.
         yIng = 735;
      }
      // El texto de elaboración empieza bajo lo que quede más abajo
      if( yIng <= yActual ){
         // The lower of the two columns wins. With the image ending at 525, ingredients ending at
         // 600 give 525 and ingredients ending at 400 give 400. A page break above sets yIng to
         // 735, which never wins over the image column.
         yActual = yIng;
      }

      // --------------- titulo elaboracion --------------------------------
      documento.drawText( 50, yActual, 12, getString( R.string.elaboracionReceta ));

      // -------------------- saltar linea --------------------------------
      yActual -= 20;
      // The heading takes 20 points. If the text would then start at or under the margin, the text
      // moves to a new page while the heading stays on the old one.
      if( yActual <= 45 ){
         // --------------------- pagina nueva ------------------------------
         RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
         // The elaboration text then starts at the top of the new page.
         yActual = 735;
      }

      // ---------------- texto de elaboracion -----------------------------
      int yFin = RecipeUtils.drawWrappedText( documento, sEla, yActual,
                                              bApp, sTit, subT, versA, 100 );

      // ---------------- variaciones --------------------------------------
      if( sVar.length() != 0 ){
         // The variations section is drawn only when its text is non-empty. Both its heading and
         // its text get the same 20-point steps and 45-point margin checks as the elaboration
         // section.
         int yVar = yFin - 20;
         if( yVar <= 45 ){
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yVar = 735;
         }

         // Each heading is drawn at x 50 in size 12, like the other section headings.
         documento.drawText( 50, yVar, 12, getString( R.string.variacionReceta ));

         // This is the step from the heading down to the text start.
         yVar -= 20;
         if( yVar <= 45 ){
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yVar = 735;
         }

         // yFin now marks the end of the variations text, so the comment section follows it.
         yFin = RecipeUtils.drawWrappedText( documento, sVar, yVar,
                                             bApp, sTit, subT, versA, 100 );
      }

      // ----------------- comentario --------------------------------------
      if( sCom.length() != 0 ){
         // The comment section repeats the variations layout and is also skipped when its text is
         // empty.
         int yCom = yFin - 20;
         if( yCom <= 45 ){
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yCom = 735;
         }

         // The heading uses the same left margin as every text section.
         documento.drawText( 50, yCom, 12, getString( R.string.comentarioReceta ));

         // A text start at or under 45 would leave no room on the page.
         yCom -= 20;
         if( yCom <= 45 ){
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yCom = 735;
         }

         // yFin is the lowest text line and the starting point for the photo rows.
         yFin = RecipeUtils.drawWrappedText( documento, sCom, yCom,
                                             bApp, sTit, subT, versA, 100 );
      }

      // ===================================================================
      //                          IMÁGENES
      // ===================================================================
      int yCol;   // Final de la imagen impar de la fila; 0 si no la hay

      // Photos go two per row: odd-numbered photos (1, 3, 5) in the left column at x 50 and
      // even-numbered ones at x 300. A photo whose name is empty or whose cached file cannot be
      // decoded is skipped completely.
      if( imagen1R.length() != 0 &&
          ( imgor = BitmapFactory.decodeFile( getActivity().getExternalCacheDir() + "/" + imagen1R ) ) != null ){

         int dAlt = imgor.getHeight();
         int dAnc = imgor.getWidth();
         int nAnc = 230;                    // Nuevo ancho
         // Photos are 230 points wide so two fit side by side between x 50 and x 530.
         int nAlt = ( dAlt * nAnc ) / dAnc; // Alto proporcional

         float fAnc = (float) nAnc / dAnc;
         float fAlt = (float) nAlt / dAlt;
         Matrix mParams = new Matrix();
         mParams.postScale( fAnc, fAlt );

         Bitmap nBitm = Bitmap.createBitmap( imgor, 0, 0, dAnc, dAlt, mParams, true );

         // A row needs at least 210 points. With yFin at 200, the page is broken and the row
         // starts at 735.
         if( yFin < 210 ){
            //------------------------- Nueva página -------------------------
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yFin = 735;
         }

         // The caption sits 20 points under yFin and the image top 30 points under it, so the
         // image spans from yFin - 30 - nAlt up to yFin - 30.
         documento.drawText( 50, yFin - 20, 12, titulo1R );
         documento.drawImage( 50, yFin - 30 - nAlt, nBitm );
         imgor.recycle();
         nBitm.recycle();

         // yFin itself is left unchanged so the even photo of the same row starts at the same
         // height. yCol remembers this column's end, 30 points above the image's bottom edge.
         yCol = yFin - nAlt;

      }else{
         // A value of 0 means this row has no left photo.
         yCol = 0;
      }

      // The second photo of the first row uses the same yFin as the first, which puts it on the
      // same line.
      if( imagen2R.length() != 0 &&
          ( imgor = BitmapFactory.decodeFile( getActivity().getExternalCacheDir() + "/" + imagen2R ) ) != null ){

         int dAlt = imgor.getHeight();
         int dAnc = imgor.getWidth();
         int nAnc = 230;                    // Nuevo ancho
         int nAlt = ( dAlt * nAnc ) / dAnc; // Alto proporcional

         float fAnc = (float) nAnc / dAnc;
         float fAlt = (float) nAlt / dAlt;
         Matrix mParams = new Matrix();
         mParams.postScale( fAnc, fAlt );

         Bitmap nBitm = Bitmap.createBitmap( imgor, 0, 0, dAnc, dAlt, mParams, true );

         if( yFin < 210 ){
            //------------------------- Nueva página -------------------------
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yFin = 735;
         }

         // Las fotos pares van en la segunda columna, junto a la impar anterior
         documento.drawText( 300, yFin - 20, 12, titulo2R );
         documento.drawImage( 300, yFin - 30 - nAlt, nBitm );
         imgor.recycle();
         nBitm.recycle();

         // The next row starts 40 below the lower of the two columns. For example, with yFin 600,
         // a left image 184 high and a right one 150 high, the columns end at 416 and 450, so yFin
         // becomes 376.
         yFin = Math.min( yCol, yFin - nAlt ) - 40;
      }else if( yCol != 0 ){
         // Sin foto par, lo siguiente va bajo la impar
         yFin = yCol - 40;
      }

      // The third photo opens the second row in the left column, using the same steps as the
      // first.
      if( imagen3R.length() != 0 &&
          ( imgor = BitmapFactory.decodeFile( getActivity().getExternalCacheDir() + "/" + imagen3R ) ) != null ){

         int dAlt = imgor.getHeight();
         int dAnc = imgor.getWidth();
         int nAnc = 230;                    // Nuevo ancho
         int nAlt = ( dAlt * nAnc ) / dAnc; // Alto proporcional

         float fAnc = (float) nAnc / dAnc;
         float fAlt = (float) nAlt / dAlt;
         Matrix mParams = new Matrix();
         mParams.postScale( fAnc, fAlt );

         Bitmap nBitm = Bitmap.createBitmap( imgor, 0, 0, dAnc, dAlt, mParams, true );

         if( yFin < 210 ){
            //------------------------- Nueva página -------------------------
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yFin = 735;
         }

         documento.drawText( 50, yFin - 20, 12, titulo3R );
         documento.drawImage( 50, yFin - 30 - nAlt, nBitm );
         imgor.recycle();
         nBitm.recycle();

         // As in the first row, yFin stays put and the pairing photo aligns with this one.
         yCol = yFin - nAlt;
      }else{
         // Clearing yCol stops the fourth photo from using the end of the first row's left column.
         yCol = 0;
      }

      // The fourth photo pairs with the third in the right column.
      if( imagen4R.length() != 0 &&
          ( imgor = BitmapFactory.decodeFile( getActivity().getExternalCacheDir() + "/" + imagen4R ) ) != null ){

         int dAlt = imgor.getHeight();
         int dAnc = imgor.getWidth();
         int nAnc = 230;                    // Nuevo ancho
         int nAlt = ( dAlt * nAnc ) / dAnc; // Alto proporcional

         float fAnc = (float) nAnc / dAnc;
         float fAlt = (float) nAlt / dAlt;
         Matrix mParams = new Matrix();
         mParams.postScale( fAnc, fAlt );

         Bitmap nBitm = Bitmap.createBitmap( imgor, 0, 0, dAnc, dAlt, mParams, true );

         if( yFin < 210 ){
            //------------------------- Nueva página -------------------------
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yFin = 735;
         }

         // Las fotos pares van en la segunda columna, junto a la impar anterior
         documento.drawText( 300, yFin - 20, 12, titulo4R );
         documento.drawImage( 300, yFin - 30 - nAlt, nBitm );
         imgor.recycle();
         nBitm.recycle();

         // This is the same rule as for the first row: take the lower column and leave a 40-point
         // gap.
         yFin = Math.min( yCol, yFin - nAlt ) - 40;
      }else if( yCol != 0 ){
         // Sin foto par, lo siguiente va bajo la impar
         yFin = yCol - 40;
      }

      // The fifth photo has no partner, so it takes the left column alone.
      if( imagen5R.length() != 0 &&
          ( imgor = BitmapFactory.decodeFile( getActivity().getExternalCacheDir() + "/" + imagen5R ) ) != null ){

         int dAlt = imgor.getHeight();
         int dAnc = imgor.getWidth();
         int nAnc = 230;                    // Nuevo ancho
         int nAlt = ( dAlt * nAnc ) / dAnc; // Alto proporcional

         float fAnc = (float) nAnc / dAnc;
         float fAlt = (float) nAlt / dAlt;
         Matrix mParams = new Matrix();
         mParams.postScale( fAnc, fAlt );

         Bitmap nBitm = Bitmap.createBitmap( imgor, 0, 0, dAnc, dAlt, mParams, true );

         // ------------------------- Si hay poco espacio nueva página --------
         if( yFin < 210 ){
            // The same 210-point room rule as for the other photos applies here.
            RecipeUtils.drawPageBreak( documento, bApp, sTit, subT, versA );
            yFin = 735;
         }

         // The caption goes 20 below the row top.
         documento.drawText( 50, yFin - 20, 12, titulo5R );
         // Moving yFin first gives the same placement as the other photos: the top is 30 under the
         // row start.
         yFin -= 30;
         documento.drawImage( 50, yFin - nAlt, nBitm );
         imgor.recycle();
         nBitm.recycle();
      }

      // ---------------------------------------------------------------------------
      //                     P I É   D E   P Á G I N A
      // ---------------------------------------------------------------------------

      RecipeUtils.drawFooter( documento, versA );

      // ----------------------------------------------------------
      //                      Salvar el nuevo PDF
      // ----------------------------------------------------------

      // Genera el contenido que irá en el PDF
      String contenidoPdf = documento.build();

      // build returns the whole document as a string. It is written with ISO-8859-1 so each char
      // from 0 to 255 becomes exactly one byte; getBytes turns any other char into '?'.
      File cacheDir = getActivity().getCacheDir();
      // The file goes to the app's private cache under the sanitized title, so exporting again
      // replaces the previous file with the same name.
      File cacheFile = new File(cacheDir, nombre);
      try {
         // createNewFile returns false when the file already exists. That result is not checked,
         // and the FileOutputStream below truncates the file either way.
         cacheFile.createNewFile();
         // Método para generar el fichero PDF
         try {
            // The finally block closes the stream even when write throws.
            FileOutputStream pdfOut = new FileOutputStream(cacheFile);
            // The document is written fully and closed before the viewer intent is built, so the
            // viewer never reads a partial file.
            try { pdfOut.write(contenidoPdf.getBytes(StandardCharsets.ISO_8859_1)); }
            finally { pdfOut.close(); }

            // Abre el PDF con una aplicación externa
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);

            // FileProvider turns the private cache path into a content URI that another app can
            // open. The authority string must match the provider declared for the app, and the
            // cache directory must be one of its configured paths.
            Uri fileUri = FileProvider.getUriForFile(getActivity(),
                                              "com.lorridex.misrecetas.trial.provider",
                                              cacheFile);
            // Without the read grant the viewer could not open the content URI. NO_HISTORY keeps
            // the viewer out of the back stack once the user leaves it.
            viewIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
                                 Intent.FLAG_GRANT_READ_URI_PERMISSION );

            // The MIME type limits the match to apps that declare they can view PDFs.
            viewIntent.setDataAndType(fileUri, "application/pdf");

            try {
               // When no app handles PDFs, startActivity throws ActivityNotFoundException and a
               // short message is shown instead.
               startActivity(viewIntent);
            } catch (ActivityNotFoundException ex) {
               // The application context is used for the toast.
               Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noPdf), Toast.LENGTH_SHORT).show();
            }

         } catch (FileNotFoundException ex){

         }
      } catch (IOException ex){

      }

   }
   // ********************** PDF *****************************

   // ===============================================================
   //                 ENVIO DE LA RECETA POR EMAIL
   // ===============================================================
   private void enviarEmail( ) {

      // The author's address is the only recipient. This option is hidden when that address is
      // empty.
      String[] recipients = {emailR};
      Intent emailIntent = new Intent();
      // ACTION_SEND, with the message/rfc822 type set a few lines below, makes
      // queryIntentActivities return only the apps that accept an email message.
      emailIntent.setAction( Intent.ACTION_SEND  );
      emailIntent.putExtra( Intent.EXTRA_EMAIL,   recipients );
      // The subject is the recipe title; no body is attached.
      emailIntent.putExtra( Intent.EXTRA_SUBJECT, tituloR );
      // ---------- solo clientes de correo --------
      emailIntent.setType("message/rfc822");

      // Dialogo para selección del cliente de correo
      AlertDialog.Builder mBuilder = new AlertDialog.Builder( getActivity() );
      // The dialog lists the matching apps itself instead of using the system chooser, so it can
      // follow the app's theme colours.
      View mView = getActivity().getLayoutInflater().inflate( R.layout.dialog_email, null );

      LinearLayout capdia = mView.findViewById( R.id.EmailDialog );
      LinearLayout capcab = mView.findViewById( R.id.LayoutCabe );
      // Cambia los colores según el tema del sistema
      switch (this.temaIndex) {
         // Each theme index picks a colour for the header and one for the dialog body; the same
         // six cases recur in every dialog of this class.
         case 1:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBod ));
            break;
         case 2:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBod ));
            break;
         case 3:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBod ));
            break;
         case 4:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBod ));
            break;
         case 5:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBod ));
            break;
         case 6:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBod ));
            break;
      }

      TextView titulo = mView.findViewById( R.id.TitDialog );
      // The dialog title comes from a string resource; its size is one above the base size.
      titulo.setText( R.string.btnEnviaEmail );
      titulo.setTextSize( tamanoTexto + 1 );

      ListView lista = mView.findViewById( R.id.LstDialog );

      PackageManager packageManager = getActivity().getPackageManager();
      // Passing 0 as flags returns all matching activities. With no email app installed, the list
      // is empty and the dialog opens with no entries.
      List<ResolveInfo> list = packageManager.queryIntentActivities( emailIntent, 0 );
      // The list is sorted in place by label so the apps appear alphabetically.
      Collections.sort( list, new ResolveInfo.DisplayNameComparator( packageManager ) );

      ArrayList<DrawerItem> clientesCorreo = new ArrayList<DrawerItem>();

      for( ResolveInfo resolve : list ){

         DrawerItem clienteCorreo = new DrawerItem();
         // The label is the visible name in the list.
         clienteCorreo.setTitle( (String) resolve.activityInfo.loadLabel( packageManager ) );
         // The package name is kept in the subtitle because the click handler uses it to target
         // the intent.
         clienteCorreo.setSubtitle( resolve.activityInfo.packageName );
         clienteCorreo.setIcon( resolve.activityInfo.loadIcon( packageManager ) );
         clientesCorreo.add( clienteCorreo );
      }

      // EmailDialogAdapter renders the title, subtitle and icon of each DrawerItem.
      lista.setAdapter( new EmailDialogAdapter( getActivity(), clientesCorreo ));
      mBuilder.setView( mView );
      // The dialog is created after setView so it contains the custom layout.
      final AlertDialog dialog = mBuilder.create();

      // The click listener is set after show; a tap cannot happen before this line finishes on the
      // UI thread, so nothing is lost.
      dialog.show();

      // Cancelling first closes the list before the email app comes to the front.
      lista.setOnItemClickListener( (adapter, view, posicion, l) -> {
         // Obtener el item sobre el que se ha pulsado
         dialog.cancel();
         // getItemAtPosition returns the DrawerItem that the adapter holds at the tapped row.
         DrawerItem itemSeleccionado = (DrawerItem) lista.getItemAtPosition( posicion );
         // Buscar la aplicación cliente de correo
         emailIntent.setPackage( itemSeleccionado.getSubtitle() );
         // Ejecutar aplicación
         startActivity( emailIntent );

      });

   }

   // ===============================================================
   //                        REPORTAR LA RECETA
   // ===============================================================
   private void reportar() {

      // Dialogo para reportar la receta
      AlertDialog.Builder mBuilder = new AlertDialog.Builder( getActivity() );
      // The report dialog has a required comment and an email field prefilled with the user's
      // stored address.
      View mView = getActivity().getLayoutInflater().inflate( R.layout.dialog_reportar, null );

      LinearLayout capdia = mView.findViewById( R.id.ReportarDialog );
      LinearLayout capcab = mView.findViewById( R.id.LayoutCabe );
      // Cambia los colores según el tema del sistema
      switch (this.temaIndex) {
         // The same theme-to-colour mapping as in the email dialog.
         case 1:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBod ));
            break;
         case 2:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBod ));
            break;
         case 3:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBod ));
            break;
         case 4:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBod ));
            break;
         case 5:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBod ));
            break;
         case 6:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBod ));
            break;
      }

      TextView tit = mView.findViewById( R.id.TitDialog );
      // The dialog title keeps the text from the layout and only takes the size.
      tit.setTextSize( tamanoTexto + 1);
      TextView titComentario = mView.findViewById( R.id.TitComentario );
      titComentario.setTextSize( tamanoTexto );
      // The asterisk is appended to the label from the layout to mark the comment as required.
      titComentario.setText( titComentario.getText() + " *" );

      TextView titEmail = mView.findViewById( R.id.TitEmail );
      // The field labels use the base size, one step under the title.
      titEmail.setTextSize( tamanoTexto );

      final EditText   txtComentario = mView.findViewById( R.id.TxtComentario );
      txtComentario.setTextSize( tamanoTexto );
      final EditText   txtEmail = mView.findViewById( R.id.TxtEmail );
      txtEmail.setTextSize( tamanoTexto );
      // The stored address is a default; the user may replace or clear it before sending.
      txtEmail.setText( emailusuario );

      // Only this button sends; closing the dialog any other way sends nothing.
      ImageButton btnOk = mView.findViewById( R.id.FabOk );
      mBuilder.setView( mView );
      // The dialog reference is final so the click lambda can cancel it.
      final AlertDialog dialog = mBuilder.create();

      dialog.show();

      // Both texts are copied into fields before the task starts, because ReportRecipeTask reads
      // comentario and emailusuario rather than parameters.
      btnOk.setOnClickListener( (view) -> {

         // Datos de la caja de TEXTO
         comentario = txtComentario.getText().toString();
         // The edited address replaces emailusuario for the rest of this fragment's life, though
         // the stored preference is not changed.
         emailusuario = txtEmail.getText().toString();

         // El comentario es obligatorio
         if( comentario.length() != 0 ){
            // Cerrar la caja de diálogo
            dialog.cancel();
            // ---------------- Envía los datos por internet --------------
            ( new ReportRecipeTask() ).execute();
         }

      });

   }

   // ===============================================================
   //                        ELIMINAR LA RECETA
   // ===============================================================
   private void eliminar() {

      // Dialogo para confirmar la eliminación de la receta
      AlertDialog.Builder mBuilder = new AlertDialog.Builder( getActivity() );
      // The confirmation dialog shows the recipe title, and its button starts the removal on the
      // server.
      View mView = getActivity().getLayoutInflater().inflate( R.layout.dialog_eliminar, null );

      LinearLayout capdia = mView.findViewById( R.id.EliminarDialog );
      LinearLayout capcab = mView.findViewById( R.id.LayoutCabe );
      // Cambia los colores según el tema del sistema
      switch (this.temaIndex) {
         // Theme colours are chosen the same way as in the other dialogs.
         case 1:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBod ));
            break;
         case 2:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBod ));
            break;
         case 3:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBod ));
            break;
         case 4:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBod ));
            break;
         case 5:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBod ));
            break;
         case 6:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBod ));
            break;
      }

      TextView tit = mView.findViewById( R.id.TitDialog );
      // The title text is the same resource that DeleteRecipeTask shows in its progress dialog.
      tit.setText( R.string.btnEliRec );
      tit.setTextSize( tamanoTexto + 1 );
      TextView txtMensaje  = mView.findViewById( R.id.TxtMensaje );
      // Showing the recipe title tells the user exactly which recipe will be removed.
      txtMensaje.setText( tituloR );
      txtMensaje.setTextSize( tamanoTexto );

      // Pressing this button is the only confirmation; closing the dialog any other way cancels
      // the deletion.
      ImageButton btnOk = mView.findViewById( R.id.FabOk );

      // The layout is set before create so the dialog contains it.
      mBuilder.setView( mView );
      final AlertDialog dialog = mBuilder.create();

      dialog.show();

      // Only the server copy is targeted; no local table is touched here, and on success the
      // screen keeps showing the recipe.
      btnOk.setOnClickListener( (view) -> {

         // Cerrar la caja de diálogo
         dialog.cancel();
         // ---------------- Envía los datos por internet --------------
         ( new DeleteRecipeTask()).execute();

      });

   }

   // ===============================================================
   //     NOMBRE DE IMAGEN: un único componente dentro de la carpeta
   // ===============================================================
   private static boolean esNombreFichero( String nombre ) {
      // An empty name is accepted because empty means "no image" and every caller checks the
      // length before building a path.
      if( nombre.length() == 0 ) return true;
      // "." and ".." are rejected because they name a directory, not a file inside the cache
      // folder.
      if( nombre.equals( "." ) || nombre.equals( ".." ) ) return false;
      // getName returns the last path component, which equals the input only when there is no
      // separator. "a1b2" passes, while "fotos/a1b2" gives "a1b2" and fails.
      return new File( nombre ).getName().equals( nombre );
   }

   // ===============================================================
   //              DESCARGAR UNA IMAGEN DE INTERNET
   // ===============================================================
   private void descargarImagen( String idImagen, String ruta ){

      // ruta begins with "/" so it joins onto the cache directory path. The check on the next line
      // makes an existing file act as a cache hit, so each image is downloaded once.
      File fichero = new File( getActivity().getExternalCacheDir() + ruta );
      if( !fichero.exists() ){

         // Dirección de la imagen en el servidor
         String urlpath = "http://recipes.example/android/misrecetas/imagenes/" + idImagen;

         // try-with-resources closes the network stream whether the copy finishes or throws.
         try ( InputStream in = new URL( urlpath ).openStream() ) {

            // Fichero local donde se guarda la descarga
            String name = getActivity().getExternalCacheDir() + ruta;
            // FileOutputStream creates or truncates the local file before any byte arrives.
            FileOutputStream fout = new FileOutputStream( name );

            // The inner finally closes the file even when a read fails partway.
            try {

               // A 1 MiB buffer means most images are written in a few chunks.
               byte buffer[] = new byte[ 1024 * 1024 ];

               int numberReadBytes = 0;

               // read returns -1 at the end of the stream, which ends the loop. Each chunk is
               // written with its exact length, so a short read leaves no stale buffer bytes in
               // the file.
               while( ( numberReadBytes = in.read( buffer, 0, 1024 * 1024 ) ) >= 0) {
                  // Only the bytes actually read are written.
                  fout.write( buffer, 0, numberReadBytes );
               }

            } finally {
               // The file is closed before the catch below deletes it, so the delete can succeed.
               fout.close();
            }

         } catch (Exception e) {
            // Any failure, from the URL, the network or the file, is logged, and the possibly
            // partial file is removed. The load result still counts as success, and ponerInfo
            // later finds no file to decode.
            e.printStackTrace();
            // Una descarga a medias no se guarda: así se vuelve a pedir la próxima vez
            fichero.delete();
         }

      }

   }

   /**
    * Runs the whole fetch. onPreExecute shows a non-cancelable dialog, doInBackground fetches the
    * JSON and downloads the images, and onPostExecute either shows the data or reports the
    * failure. The inner class holds the fragment, which is why the lint warning is suppressed.
    */
   @SuppressLint("StaticFieldLeak")
   private class LoadRecipeTask extends AsyncTask<Void, String, Integer>{

      /**
       * Set in onPreExecute and updated through onProgressUpdate with the status text.
       */
      private TextView    mensaTv;
      /**
       * Created in onPreExecute and dismissed only in onPostExecute, since the user cannot cancel
       * it.
       */
      private AlertDialog dProgres;

      // ---------------- Post-Ejecución ------------------------
      @Override
      protected void onPostExecute( Integer result ) {

         // Sin fragmento (pantalla girada o abandonada) su actividad y el diálogo ya no están
         if( !isAdded() ) return;
         // The dialog is dismissed before either branch runs, so it never stays up after the task
         // ends.
         dProgres.dismiss();

         // 0 is the only success code; callServer returns 1 for every kind of failure.
         if( result == 0 ){
            // ponerInfo runs here on the UI thread, after all image downloads have finished.
            ponerInfo();
         }else{
            // A short failure message is shown before the host is told.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.enviandoError), Toast.LENGTH_SHORT).show();
            // The host activity decides what happens after a failed load; this fragment does
            // nothing more itself.
            mCallback.onLoadFailed();
         }
      }

      // ---------------- Pre-Ejecución -------------------------
      @Override
      protected void onPreExecute() {
         // Lanzador del cuadro de diálogo
         final AlertDialog.Builder mBuilder = new AlertDialog.Builder( getActivity() );

         // Obtiene el layout del cuadro de diálogo
         View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_nobar, null);

         // The progress dialog follows the same theme colours as the other dialogs.
         LinearLayout capdia = mView.findViewById( R.id.ProgresNobarDialog );
         LinearLayout capcab = mView.findViewById( R.id.LayoutCabe );
         // Cambia los colores según el tema del sistema
         switch (temaIndex) {
            // Case 1 is also the default theme index when no preference is stored.
            case 1:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBod ));
               break;
            case 2:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBod ));
               break;
            case 3:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBod ));
               break;
            case 4:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBod ));
               break;
            case 5:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBod ));
               break;
            case 6:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBod ));
               break;
         }

         // This title field is in the shared progress layout used by all three tasks.
         TextView titu = mView.findViewById( R.id.TitDialog );
         titu.setTextSize( tamanoTexto + 1);
         // The title shown here comes from the arguments, because the server has not answered yet.
         titu.setText( tituloR );

         // Varibles que se cargarán por referencia al layout
         mensaTv = mView.findViewById( R.id.Mensaje );
         // The status message uses the base size, one below the title.
         mensaTv.setTextSize(tamanoTexto);

         // Asigna a mBulder el Layout
         mBuilder.setView( mView );
         // The dialog is created in onPreExecute, on the UI thread, before doInBackground starts.
         dProgres = mBuilder.create();
         // Back presses and outside taps cannot close it, so the screen waits for the task.
         dProgres.setCancelable(false);
         dProgres.show();

      }

      @Override
      protected void onProgressUpdate(String... values) {
         // Only one string is ever published, so values[0] is always present.
         mensaTv.setText( values[ 0 ] );
      }

      /**
       * Returns 0 when every field and image name has been read and checked, and 1 otherwise.
       */
      private int callServer() {

         // The request helper is created per call; it keeps no state across tasks.
         HttpJsonClient httpsend = new HttpJsonClient();
         // paso los parámetros al PhP para que me transfomen lo datos ...
         // Almaceno los datos a enviar en una list
         List<NameValuePair> params = new ArrayList<NameValuePair>();
         // The recipe code and author code sent here came from the fragment arguments.
         params.add(new BasicNameValuePair( "tCodRec", idRecetaR ));
         // The author code is sent together with the recipe code, as the delete and report calls
         // also do.
         params.add(new BasicNameValuePair( "tCodUsr", idusuarioR ));

         // the php url where we want to send this to
         String page = "http://www.recipes.example/android/misrecetas/envia_receta_600.php";

         // Envía los datos por el método GET
         String  method = "GET";
         // The parameters go as a GET query. A null reply is treated as failure without further
         // detail.
         JSONObject jsonobj = httpsend.sendRequest( page, method, params );

         if( jsonobj == null ){

            return 1;

         }else{

            try {
               // Only the first element of "products" is used. A missing key, a value of the wrong
               // type or an empty array all throw JSONException and end in code 1.
               JSONArray products = jsonobj.getJSONArray("products"); // JSON Array
               // get first product object from JSON Array
               JSONObject product = products.getJSONObject( 0 );

               // get recipe detail
               usuarioR     = product.getString( "usuario"     ).replace( "´", "'" );
               // These assignments run on the background thread. AsyncTask makes them visible to
               // onPostExecute, which is the first UI-thread code that reads them.
               emailR       = product.getString( "email"       );
               fechaR       = product.getString( "fecha"       );
               // The server title replaces the one from the arguments, so the PDF, the email
               // subject and the import use the server version.
               tituloR      = product.getString( "titulo"      ).replace( "´", "'" );
               // Text fields have each "´" turned back into an apostrophe. The import reverses
               // this before writing to SQLite. The email, date and image names are kept exactly
               // as received.
               ingredientesR= product.getString( "ingredientes").replace( "´", "'" );
               elaboracionR = product.getString( "elaboracion" ).replace( "´", "'" );
               variacionesR = product.getString( "variaciones" ).replace( "´", "'" );
               comentariosR = product.getString( "comentarios" ).replace( "´", "'" );
               // Image names are stored as received; an empty string means that slot has no image.
               imagen0R      = product.getString( "imagen_0"    ) ;
               titulo1R     = product.getString( "titulo_1"    ).replace( "´", "'" );
               imagen1R      = product.getString( "imagen_1"    );
               titulo2R     = product.getString( "titulo_2"    ).replace( "´", "'" );
               imagen2R      = product.getString( "imagen_2"    );
               titulo3R     = product.getString( "titulo_3"    ).replace( "´", "'" );
               imagen3R      = product.getString( "imagen_3"    );
               titulo4R     = product.getString( "titulo_4"    ).replace( "´", "'" );
               imagen4R      = product.getString( "imagen_4"    );
               titulo5R     = product.getString( "titulo_5"    ).replace( "´", "'" );
               imagen5R      = product.getString( "imagen_5"    );

               // All six names are checked before any path is built from them. A single bad name
               // fails the whole load, and no image is downloaded.
               if( !esNombreFichero( imagen0R ) || !esNombreFichero( imagen1R ) ||
                   !esNombreFichero( imagen2R ) || !esNombreFichero( imagen3R ) ||
                   !esNombreFichero( imagen4R ) || !esNombreFichero( imagen5R ) ){
                  // In that case the fields already hold the server's text, but ponerInfo never
                  // runs.
                  return 1;
               }

            } catch (JSONException e) {
               e.printStackTrace();
               return 1;
            }

         }
         // 0 is reached only when the JSON parsed and all six names passed.
         return 0;

      }

      @Override
      protected Integer doInBackground( Void... params ) {

         // Published from the background thread and shown by onProgressUpdate on the UI thread.
         publishProgress( getString( R.string.conectando ));

         // Pide los datos al servidor
         int i = callServer();

         // Images are fetched only after a successful parse, because only then are the names known
         // to be plain file names.
         if( i == 0 ){
            // --------- Descargar las imágenes -----------
            if( imagen0R.length() != 0 ){
               // Fotografía del título ----------------------
               String idf = idusuarioR + "_" + imagen0R + ".jpg";
               // The remote name is "<author>_<name>.jpg" while the local file is only "<name>".
               // For example, author "57" and image "a1b2" download "57_a1b2.jpg" into the cache
               // file "a1b2".
               String rut = "/" + imagen0R;
               descargarImagen( idf, rut );
            }
            // Photos 1 to 5 use the same naming rule as the main image.
            if( imagen1R.length() != 0 ){
               // Fotografía 1 -------------------------------
               String idf = idusuarioR + "_" + imagen1R + ".jpg";
               String rut = "/" + imagen1R;
               descargarImagen( idf, rut );
            }
            if( imagen2R.length() != 0 ){
               // Fotografía 2 -------------------------------
               String idf = idusuarioR + "_" + imagen2R + ".jpg";
               String rut = "/" + imagen2R;
               descargarImagen( idf, rut );
            }
            if( imagen3R.length() != 0 ){
               // Fotografía 3 -------------------------------
               String idf = idusuarioR + "_" + imagen3R + ".jpg";
               String rut = "/" + imagen3R;
               descargarImagen( idf, rut );
            }
            if( imagen4R.length() != 0 ){
               // Fotografía 4 -------------------------------
               String idf = idusuarioR + "_" + imagen4R + ".jpg";
               String rut = "/" + imagen4R;
               descargarImagen( idf, rut );
            }
            if( imagen5R.length() != 0 ){
               // Fotografía 5 -------------------------------
               String idf = idusuarioR + "_" + imagen5R + ".jpg";
               String rut = "/" + imagen5R;
               descargarImagen( idf, rut );
            }
         }

         // A failed download leaves i unchanged, so the images are best effort and only callServer
         // decides the result.
         return i;
      }

   }

   /**
    * Sends the user's report for this recipe and shows a message only when sending fails.
    */
   @SuppressLint("StaticFieldLeak")
   private class ReportRecipeTask extends AsyncTask<Void, String, Integer>{

      /**
       * Used for the progress message only.
       */
      private TextView mensaTv;
      /**
       * Non-cancelable while the report is being sent.
       */
      private AlertDialog dProgres;

      // ---------------- Post-Ejecución ------------------------
      @Override
      protected void onPostExecute( Integer result ) {

         // Sin fragmento (pantalla girada o abandonada) su actividad y el diálogo ya no están
         if( !isAdded() ) return;
         // The dialog always closes, whatever the result.
         dProgres.dismiss();

         // Success gives no message; only code 1 shows the error.
         if( result == 1 ){
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.enviandoError), Toast.LENGTH_SHORT).show();
         }
      }

      // ---------------- Pre-Ejecución -------------------------
      @Override
      protected void onPreExecute() {

         // Lanzador del cuadro de diálogo
         AlertDialog.Builder mBuilder = new AlertDialog.Builder( getActivity() );

         // Obtiene el layout del cuadro de diálogo
         View mView = getActivity().getLayoutInflater().inflate( R.layout.dialog_progress_nobar, null );

         LinearLayout capdia = mView.findViewById( R.id.ProgresNobarDialog );
         LinearLayout capcab = mView.findViewById( R.id.LayoutCabe );
         // Cambia los colores según el tema del sistema
         switch (temaIndex) {
            // The progress dialog colours follow the theme, as in LoadRecipeTask.
            case 1:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBod ));
               break;
            case 2:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBod ));
               break;
            case 3:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBod ));
               break;
            case 4:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBod ));
               break;
            case 5:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBod ));
               break;
            case 6:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBod ));
               break;
         }

         TextView titu = mView.findViewById( R.id.TitDialog );
         titu.setTextSize( tamanoTexto + 1 );
         // The title names the action instead of the recipe.
         titu.setText( getString( R.string.btnReportar ));
         mensaTv = mView.findViewById( R.id.Mensaje );

         // The message text uses the base size.
         mensaTv.setTextSize(tamanoTexto);

         // Asigna a mBulder el Layout
         mBuilder.setView( mView );
         // Created on the UI thread in onPreExecute.
         dProgres = mBuilder.create();

         // The dialog cannot be dismissed by the user; onPostExecute closes it.
         dProgres.setCancelable(false);
         dProgres.show();

      }

      @Override
      protected void onProgressUpdate(String... values) {
         // Only the connecting message is published.
         mensaTv.setText( values[ 0 ] );
      }

      /**
       * Returns 0 only when the reply carries "success" equal to 1.
       */
      private int callServer() {

         // A fresh helper for each request.
         HttpJsonClient httpsend = new HttpJsonClient();
         // paso los parámetros al PhP para que me transfomen lo datos ...
         // Almaceno los datos a enviar en una list
         List<NameValuePair> params = new ArrayList<NameValuePair>();
         // The recipe code is sent under "tCodigo" here, not "tCodRec" as in the load request.
         params.add( new BasicNameValuePair( "tCodigo",  idRecetaR ));
         params.add( new BasicNameValuePair( "tCodUsr",  idusuarioR ));
         params.add( new BasicNameValuePair( "tComent",  comentario ));
         // This is the address from the dialog, possibly edited, and it may be empty.
         params.add( new BasicNameValuePair( "tEmaill",  emailusuario ));

         // the php url where we want to send this to
         String page = "http://www.recipes.example/android/misrecetas/envia_reporta_600.php";

         // Envía los datos por el método GET
         String method = "GET";
         // A null reply counts as failure.
         JSONObject jsonobj = httpsend.sendRequest( page, method, params );

         if( jsonobj == null ){
            return 1;
         }else {

            try {
               // Checking for success tag
               int success = jsonobj.getInt("success");

               // check for success tag
               if( success == 1 ){
                  // Any other number, or a missing "success" key, gives 1.
                  return 0;    // Envío del comentario satisfactorio
               } else {
                  // Code 1 makes onPostExecute show the error message.
                  return 1;
               }

            } catch (JSONException e) {
               e.printStackTrace();
               // A malformed reply is logged and treated as a failure.
               return 1;
            }

         }

      }

      @Override
      protected Integer doInBackground( Void... params ) {

         // This is the only progress message the task publishes.
         publishProgress( getString( R.string.conectando ));

         // Envía los datos al servidor
         int i = callServer();

         // The server result is passed straight to onPostExecute.
         return i;

      }

   }

   /**
    * Asks the server to remove this recipe. It is reached only after the confirmation dialog and
    * shows an error message on failure.
    */
   @SuppressLint("StaticFieldLeak")
   private class DeleteRecipeTask extends AsyncTask<Void, String, Integer>{

      /**
       * Shows the connecting message.
       */
      private TextView mensaTv;
      /**
       * Kept so onPostExecute can dismiss it.
       */
      private AlertDialog dProgres;

      // ---------------- Post-Ejecución ------------------------
      @Override
      protected void onPostExecute( Integer result ) {

         // Sin fragmento (pantalla girada o abandonada) su actividad y el diálogo ya no están
         if( !isAdded() ) return;
         // The dialog closes before the result is checked.
         dProgres.dismiss();

         // After a successful deletion the fragment keeps showing the recipe; nothing else on the
         // screen changes.
         if( result == 1 ){
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.enviandoError), Toast.LENGTH_SHORT).show();
         }
      }

      // ---------------- Pre-Ejecución -------------------------
      @Override
      protected void onPreExecute() {

         // Lanzador del cuadro de diálogo
         AlertDialog.Builder mBuilder = new AlertDialog.Builder( getActivity() );

         // Obtiene el layout del cuadro de diálogo
         View mView = getActivity().getLayoutInflater().inflate( R.layout.dialog_progress_nobar, null );

         LinearLayout capdia = mView.findViewById( R.id.ProgresNobarDialog );
         LinearLayout capcab = mView.findViewById( R.id.LayoutCabe );
         // Cambia los colores según el tema del sistema
         switch (temaIndex) {
            // The dialog colours follow the same theme mapping.
            case 1:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBod ));
               break;
            case 2:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBod ));
               break;
            case 3:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBod ));
               break;
            case 4:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBod ));
               break;
            case 5:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBod ));
               break;
            case 6:
               capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBar ));
               capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBod ));
               break;
         }

         TextView titu = mView.findViewById( R.id.TitDialog );
         titu.setTextSize( tamanoTexto + 1 );
         // The title uses the same resource as the confirmation dialog.
         titu.setText( getString( R.string.btnEliRec ));

         mensaTv = mView.findViewById( R.id.Mensaje );
         // The message uses the base size.
         mensaTv.setTextSize( tamanoTexto );

         // Asigna a mBulder el Layout
         mBuilder.setView( mView );
         // The dialog is shown for the whole background call.
         dProgres = mBuilder.create();

         dProgres.setCancelable( false );
         // The dialog is displayed before doInBackground begins.
         dProgres.show();

      }

      @Override
      protected void onProgressUpdate(String... values) {
         // Displays the single published status string.
         mensaTv.setText( values[ 0 ] );
      }

      /**
       * Returns 0 only when the reply carries "success" equal to 1.
       */
      private int callServer() {

         // One helper is created for each request.
         HttpJsonClient httpsend = new HttpJsonClient();
         // paso los parámetros al PhP para que me transfomen lo datos ...
         // Almaceno los datos a enviar en una list
         List<NameValuePair> params = new ArrayList<NameValuePair>();
         // The same two codes that identify the recipe in the report request.
         params.add( new BasicNameValuePair( "tCodigo",  idRecetaR ));
         params.add( new BasicNameValuePair( "tCodUsr",  idusuarioR ));

         // the php url where we want to send this to
         String page = "http://www.recipes.example/android/misrecetas/envia_elimina_600.php";

         // Envía los datos por el método GET
         String method = "GET";
         // A null reply is treated as failure.
         JSONObject jsonobj = httpsend.sendRequest( page, method, params );

         if( jsonobj == null ){
            return 1;
         }else {

            try {
               // Checking for success tag
               int success = jsonobj.getInt( "success" );

               // check for success tag
               if( success == 1 ){
                  // Any other value falls to 1 below.
                  return 0;    // eliminación satisfactoria
               } else {
                  // The failure message is shown by onPostExecute.
                  return 1;
               }

            } catch (JSONException e) {
               e.printStackTrace();
               // An unreadable reply ends as a failure.
               return 1;
            }

         }

      }

      @Override
      protected Integer doInBackground( Void... params ) {

         // Published to the progress dialog through onProgressUpdate.
         publishProgress( getString( R.string.conectando ));

         // Envía los datos al servidor
         int i = callServer();

         // Passed to onPostExecute on the UI thread.
         return i;

      }

   }

   // ============================================================================
   //                        BOTONERA
   // ============================================================================
   private void iniciarOnClick() {

      // ----------------- Botón importar ---------------
      fabImporta.setOnClickListener( v -> {
         // The tap opens the category picker; the import itself happens only when a category is
         // chosen.
         onImport();
      } );
   }

   /**
    * Only opens the picker; all import work is in that dialog's click handler.
    */
   private void onImport() {

      // Desplegar el dialogo
      mostrarDialogoImporMovil( );
   }

   // ===================================================================================
   //                  CARGAR LAS CATEGORIAS NO BORRADAS
   // ===================================================================================
   private ArrayList<PhotoSummary> leerCategorias() {

      // Only categories not marked deleted are listed, in their stored order. isDel is stored as
      // the text 'false', not as a number.
      String selectQuery = "SELECT codcat, categoria, icono FROM Categorias WHERE isDel = 'false' ORDER BY posicion";

      // Instancio la variable de retorno
      ArrayList<PhotoSummary> categorias = new ArrayList<>();

      // Every openDatabase here is matched by closeDatabase before the method returns.
      SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
      Cursor cursor = db.rawQuery( selectQuery, null );

      // An empty table gives an empty list, and the dialog then has nothing to choose.
      if( cursor.moveToFirst() ){
         do {
            PhotoSummary categoria = new PhotoSummary();
            categoria.setCodcat( cursor.getString( 0 ));
            // Stored names use "´" in place of apostrophes; this turns them back for display.
            categoria.setCategoria( cursor.getString( 1 ).replace( "´", "'" ));
            // The icon column is read as text and parsed to an int.
            categoria.setIcono( Integer.parseInt( cursor.getString( 2 ) ));
            // Añadir al array de salida
            categorias.add( categoria );
         } while( cursor.moveToNext() );
      }
      // ======= Liberar recursos ================================================================
      cursor.close();
      // The cursor is closed before the database is released.
      DatabaseManager.getInstance().closeDatabase();

      // The list is handed to CategoryListAdapter for display.
      return categorias;
   }

   // ********************************** IMPORTAR A MI MOVIL **********************************
   private void mostrarDialogoImporMovil( ) {

      // Dialogo para importar la receta en la categoria escogida
      AlertDialog.Builder mBuilder = new AlertDialog.Builder( getActivity() );
      // The whole import runs in this dialog's click handler, on the UI thread.
      View mView = getActivity().getLayoutInflater().inflate( R.layout.dialog_categoria_cambia, null );

      LinearLayout capdia = mView.findViewById( R.id.CambiaCatDialog );
      LinearLayout capcab = mView.findViewById( R.id.LayoutCabe );
      // Cambia los colores según el tema del sistema
      switch (this.temaIndex) {
         // Theme colours are chosen as in the other dialogs.
         case 1:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MaderBod ));
            break;
         case 2:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PapelBod ));
            break;
         case 3:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.PergaBod ));
            break;
         case 4:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.ViejoBod ));
            break;
         case 5:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.LibreBod ));
            break;
         case 6:
            capcab.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBar ));
            capdia.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.MarmoBod ));
            break;
      }

      TextView titulo = mView.findViewById( R.id.TitDialog );
      titulo.setTextSize( tamanoTexto + 1);
      // The title asks the user to choose a category.
      titulo.setText( getString( R.string.selCategoria ));
      ListView listaC = mView.findViewById( R.id.LstDialog );

      // --------- Carga las categorias desde la base de datos ----------
      ArrayList<PhotoSummary> categorias = leerCategorias();

      // The adapter shows the categories read just above.
      listaC.setAdapter( new CategoryListAdapter( getActivity(), categorias ));
      mBuilder.setView( mView );
      final AlertDialog dialog = mBuilder.create();

      dialog.show();
      // Picking a category writes the recipe, then its photos, and then copies the image files.
      // Every database write happens between a single open and close.
      listaC.setOnItemClickListener( (adapter, view, posicion, l) -> {

         // Obtener el item sobre el que se ha pulsado
         dialog.cancel();
         // The clicked row's PhotoSummary supplies the category code.
         PhotoSummary itemSeleccionado = (PhotoSummary) listaC.getItemAtPosition( posicion );
         // ** OJO ** en el caso de categorías es lo contrario que en los otros
         String idcate = itemSeleccionado.getCodcat();
         // The server's recipe code becomes the local key, so importing again finds the earlier
         // row and updates it.
         String idreci = idRecetaR;
         // Apostrophes are swapped for "´" before storing, the reverse of what LoadRecipeTask did
         // on reading.
         String tituloTxt = tituloR.replace( "'", "´" );
         String ingred = ingredientesR.replace( "'", "´" );
         String elabor = elaboracionR.replace( "'", "´" );
         String variac = variacionesR.replace( "'", "´" );
         String coment = comentariosR.replace( "'", "´" );
         // Replaced a few lines below by the current time.
         String timest = "";
         // Stars and difficulty start at "1" and are used only when a new row is inserted.
         String estrel = "1";
         String dificu = "1";
         String isDele = "false";

         Date date = new Date();
         SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.US );
         // The timestamp has 14 digits, from year down to second. Locale.US keeps the digits ASCII
         // on every device.
         timest = sdf.format( date );

         // This same connection is used for the recipe row and for every photo row below.
         SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

         // ------- Verificar si hay alguna receta con este mismo ID de receta --------
         String selectQuery = "SELECT codrec FROM Recetas WHERE codrec = ? ";
         // The code is bound as a parameter, so it is matched exactly as text.
         Cursor c = db.rawQuery( selectQuery, new String[]{ idreci } );

         // An existing row gets a new category, new texts, a new timestamp and is marked not
         // deleted, while its stars and difficulty are kept. Otherwise a new row is inserted. In
         // the INSERT, comentario comes before variaciones, and the values follow that order.
         if( c.moveToFirst() ){
            // Actualiza los datos de la receta existente
            db.execSQL( "UPDATE Recetas SET codcat=?, titulo=?, ingredientes=?, " +
                        "elaboracion=?, variaciones=?, comentario=?, timestamp=?, isDel='false' " +
                        "WHERE codrec=?",
                        new Object[]{ idcate, tituloTxt, ingred, elabor, variac, coment, timest, idreci } );
         }else{
            // Inserta la receta porque no existe ninguna con este ID
            db.execSQL( "INSERT INTO Recetas (codcat, codrec, titulo, ingredientes, elaboracion, comentario, variaciones, "+
                        "timestamp, estrellas, dificultad, isDel) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{ idcate, idreci, tituloTxt, ingred, elabor, coment, variac,
                                      timest, estrel, dificu, isDele } );
         }
         // === Liberar recursos
         c.close();

         // ===================================================================================================
         //                                P-R-I-M-E-R   A-D-J-U-N-T-O
         // ===================================================================================================

         // -------------- Copia la imagen principal a Pictures -----------------------
         if( imagen0R.length() != 0 ){

            // Imagen
            File origen   = new File( getActivity().getExternalCacheDir() + "/" + imagen0R );
            // The main image is copied from the cache into the app's Pictures folder under the
            // same bare name that LoadRecipeTask used.
            File destino  = new File( getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/" + imagen0R );
            // Hay que verificar si existe ya una imagen anterior con el mismo nombre
            if ( destino.exists() ){
               // Any earlier file with this name is removed before copying.
               destino.delete();
            }
            try {
               // An IOException leaves the database rows written but the image missing in
               // Pictures.
               RecipeUtils.copyFile(origen, destino);
            } catch (IOException e) {

            }

         }

         // ===================================================================================================
         //                                   A-D-J-U-N-T-O    2
         // ===================================================================================================
         if( imagen1R.length() != 0 ){

            // ------------------ Tratar los textos para Android ------------------
            String titfot = titulo1R.replace( "'", "´" );
            // The image name doubles as the photo's code in OtrasFotos.
            String codfot = imagen1R;      // Código de la imagen
            // Overwritten by the count just below.
            int contad = 0;               // Contador para saber la posición de este nuevo item

            // Counting the recipe's live photos gives the new photo's position. With two already
            // stored, this one is third. Because each photo is saved before the next is counted,
            // the positions rise in order.
            c = db.rawQuery( "SELECT codfot FROM OtrasFotos WHERE codrec = ? AND isDel = 'false'", new String[]{ idreci } );
            contad = c.getCount();
            c.close();
            contad = contad + 1;
            // saveOtherPhoto decides between updating an earlier row for this code and inserting a
            // new one.
            saveOtherPhoto( db, idreci, codfot, titfot, contad, timest );

            // ------------------- copia a Pictures ------------------------------
            File fileIn   = new File( getActivity().getExternalCacheDir() + "/" + imagen1R );
            // The file is copied under the same name it has in the cache.
            File fileOut  = new File( getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/" + imagen1R );
            // Hay que verificar si existe ya una imagen anterior con el mismo nombre
            if( fileOut.exists() ){
               // Deleting first means copyFile always writes a fresh file.
               fileOut.delete();
            }
            try {
               // The copy runs after the database row is saved.
               RecipeUtils.copyFile(fileIn, fileOut);
            } catch (IOException e) {

            }
         }

         // ===================================================================================================
         //                                                A-D-J-U-N-T-O   3
         // ===================================================================================================
         if( imagen2R.length() != 0 ){

            // ------------------ Tratar los textos para Android ------------------
            String titfot = titulo2R.replace( "'", "´" );
            // Photo 2 follows the same steps as photo 1.
            String codfot = imagen2R;      // Código de la imagen
            int contad = 0;               // Contador para saber la posición de este nuevo item

            // This count now includes photo 1 if it was just saved.
            c = db.rawQuery( "SELECT codfot FROM OtrasFotos WHERE codrec = ? AND isDel = 'false'", new String[]{ idreci } );
            contad = c.getCount();
            c.close();
            contad = contad + 1;

            // The position passed in is one past the current count.
            saveOtherPhoto( db, idreci, codfot, titfot, contad, timest );

            // ------------------- copia a Pictures ------------------------------
            File fileIn   = new File( getActivity().getExternalCacheDir() + "/" + imagen2R );
            // The destination is again the Pictures folder.
            File fileOut  = new File( getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/" + imagen2R );
            // Hay que verificar si existe ya una imagen anterior con el mismo nombre
            if( fileOut.exists() ){
               // Any old copy is removed.
               fileOut.delete();
            }
            // A failed copy is ignored here, as it is for the other photos.
            try { RecipeUtils.copyFile( fileIn, fileOut ); } catch (IOException e) { }

         }

         // ===================================================================================================
         //                                              A-D-J-U-N-T-O   4
         // ===================================================================================================
         if( imagen3R.length() != 0 ){

            // ------------------ Tratar los textos para Android ------------------
            String titfot = titulo3R.replace( "'", "´" );
            // Photo 3 follows the same steps.
            String codfot = imagen3R;      // Código de la imagen
            int contad = 0;               // Contador para saber la posición de este nuevo item

            // The position is counted again, after the earlier photos were saved.
            c = db.rawQuery( "SELECT codfot FROM OtrasFotos WHERE codrec = ? AND isDel = 'false'", new String[]{ idreci } );
            contad = c.getCount();
            c.close();
            contad = contad + 1;

            // Saved with the fresh position.
            saveOtherPhoto( db, idreci, codfot, titfot, contad, timest );

            // ------------------- copia a Pictures ------------------------------
            File fileIn   = new File( getActivity().getExternalCacheDir() + "/" + imagen3R );
            // The file is copied to Pictures.
            File fileOut  = new File( getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/" + imagen3R );
            // Hay que verificar si existe ya una imagen anterior con el mismo nombre
            if( fileOut.exists() ){
               // Any earlier copy is removed first.
               fileOut.delete();
            }
            try {
               // The same copy helper as for the other photos.
               RecipeUtils.copyFile(fileIn, fileOut);
            } catch (IOException e) {

            }

         }

         // ===================================================================================================
         //                                             A-D-J-U-N-T-O    5
         // ===================================================================================================
         if( imagen4R.length() != 0 ){

            // ------------------ Tratar los textos para Android ------------------
            String titfot = titulo4R.replace( "'", "´" );
            // Photo 4 follows the same steps.
            String codfot = imagen4R;      // Código de la imagen
            int contad = 0;               // Contador para saber la posición de este nuevo item

            // The count includes any photos saved in this import.
            c = db.rawQuery( "SELECT codfot FROM OtrasFotos WHERE codrec = ? AND isDel = 'false'", new String[]{ idreci } );
            contad = c.getCount();
            c.close();
            contad = contad + 1;
            // Saved at the next position.
            saveOtherPhoto( db, idreci, codfot, titfot, contad, timest );

            // ------------------- copia a Pictures ------------------------------
            File fileIn   = new File( getActivity().getExternalCacheDir() + "/" + imagen4R );
            // The destination is in Pictures.
            File fileOut  = new File( getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/" + imagen4R );
            // Hay que verificar si existe ya una imagen anterior con el mismo nombre
            if( fileOut.exists() ){
               // Any old file is removed.
               fileOut.delete();
            }
            try {
               // The file is copied from the cache.
               RecipeUtils.copyFile(fileIn, fileOut);
            } catch (IOException e) {

            }

         }

         // =======================================================================================
         //                             A-D-J-U-N-T-O   N-º  6
         // =======================================================================================
         if( imagen5R.length() != 0 ){

            // ------------------ Tratar los textos para Android ------------------
            String titfot = titulo5R.replace( "'", "´" );
            // Photo 5 is the last one.
            String codfot = imagen5R;      // Código de la imagen
            int contad = 0;               // Contador para saber la posición de este nuevo item

            // The count gives the last position.
            c = db.rawQuery( "SELECT codfot FROM OtrasFotos WHERE codrec = ? AND isDel = 'false'", new String[]{ idreci } );
            contad = c.getCount();
            c.close();
            contad = contad + 1;

            // Saved with that position.
            saveOtherPhoto( db, idreci, codfot, titfot, contad, timest );

            // ------------------- copia a Pictures ------------------------------
            File fileIn   = new File( getActivity().getExternalCacheDir() + "/" + imagen5R );
            // The file is copied to Pictures.
            File fileOut  = new File( getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES ) + "/" + imagen5R );
            // Hay que verificar si existe ya una imagen anterior con el mismo nombre
            if( fileOut.exists() ){
               // Any old copy is removed.
               fileOut.delete();
            }
            // The copy failure is ignored, as for the others.
            try { RecipeUtils.copyFile( fileIn, fileOut ); } catch (IOException e) { }

         }

         // Cerrar la base de datos
         DatabaseManager.getInstance().closeDatabase();
         // Runs once per import, after the database has been closed and all rows are written.
         RecipeUtils.setSincroFlag( getActivity() );
         // Dar un mensaje al usuario
         Toast.makeText(getActivity().getApplicationContext(), getString(R.string.importadaOk), Toast.LENGTH_SHORT).show();

      });

   }

   // Una foto de una importación anterior se pone al día en su fila, sin duplicarla; si no, se inserta
   private static void saveOtherPhoto( SQLiteDatabase db, String idreci, String codfot, String titfot, int contad, String timest ){
      // The lookup uses only the photo code, across all recipes, so an earlier import of the same
      // image is found even under another recipe.
      Cursor c = db.rawQuery( "SELECT codfot FROM OtrasFotos WHERE codfot = ?", new String[]{ codfot } );
      if( c.moveToFirst() ){
         // SQLite evaluates every SET expression on the row's old values, so the CASE sees isDel
         // before it becomes 'false'. A photo that is still live keeps its position, and one that
         // was deleted gets contad. A photo stored at position 2 and still live stays at 2.
         db.execSQL( "UPDATE OtrasFotos SET codrec = ?, titulo = ?, timestamp = ?, isDel = 'false', " +
                     "posicion = CASE WHEN isDel = 'false' THEN posicion ELSE ? END WHERE codfot = ?",
                     new Object[]{ idreci, titfot, timest, String.valueOf( contad ), codfot } );
      }else{
         // Insertar en la BBDD el registro de la foto adicional
         db.execSQL( "INSERT INTO OtrasFotos (codrec, codfot, titulo, posicion, timestamp, isDel) " +
                     "VALUES (?, ?, ?, ?, ?, 'false')",
                     new Object[]{ idreci, codfot, titfot, String.valueOf( contad ), timest } );
      }
      // The cursor is closed on both paths.
      c.close();
   }

   // --------------------------------------------------------
   //                  I N I C I A R   B D D
   // --------------------------------------------------------
   private void initBaseDatos() {

      // Must run before leerCategorias or the import uses DatabaseManager.getInstance().
      DatabaseManager.initializeInstance( new ActivityTask( getActivity() ));

   }

   // ============================================================================
   //                               Read arguments
   // ============================================================================
   private void leerArgumentos() {

      // The arguments bundle must carry "COD", "USR" and "TIT". Without a bundle, getArguments()
      // is null and this line throws.
      this.idRecetaR       = getArguments().getString("COD");
      // The author code is used in every request and in the remote image names.
      this.idusuarioR      = getArguments().getString("USR");
      // The title is shown only in the progress dialog until the server value replaces it.
      this.tituloR         = getArguments().getString("TIT");
   }

   // --------------------------------------------------------------------
   //                        CARGAR RECETA DE LA NUBE
   // --------------------------------------------------------------------
   private void cargarReceta() {

      // Logs a fixed marker at verbose level before the task starts.
      Log.v("MISRECETAS: ------->", "------------------------>0000");
      ( new LoadRecipeTask()).execute();
   }

   // ============================================================================
   //                         Mostrar la receta
   // ============================================================================
   private void ponerInfo() {

      // Called only from LoadRecipeTask.onPostExecute, after a successful load and while the
      // fragment is attached, so every field here is non-null.
      tvTitulo.setText( tituloR );
      tvfecha.setText( fechaR );
      tvautor.setText( usuarioR );
      tvIngredientes.setText( ingredientesR );
      tvElaboracion.setText( elaboracionR );
      tvVariaciones.setText( variacionesR );
      tvComentarios.setText( comentariosR );

      // ----------- Capas -------------
      if( ingredientesR.length() != 0 ) capaIngr.setVisibility( View.VISIBLE );
      // A section appears only when its text is non-empty; the others stay hidden as estiloTexto
      // left them.
      if( elaboracionR.length() != 0 )  capaElab.setVisibility( View.VISIBLE );
      if( variacionesR.length() != 0 )  capaVari.setVisibility( View.VISIBLE );
      if( comentariosR.length() != 0 )  capaCome.setVisibility( View.VISIBLE );

      // Captions are always set, but their blocks are shown only when the matching image name is
      // non-empty.
      tituloF1.setText( titulo1R );
      tituloF2.setText( titulo2R );
      tituloF3.setText( titulo3R );
      tituloF4.setText( titulo4R );
      tituloF5.setText( titulo5R );

      if( imagen0R.length() != 0 ){
         // If the download failed, decodeFile returns null and the image view shows only its
         // background.
         Bitmap bitma = BitmapFactory.decodeFile( new File( getActivity().getExternalCacheDir() + "/" + imagen0R ).toString() );
         // The background frame is set before the bitmap.
         imagenR.setBackgroundResource( R.drawable.fondo_foto );
         imagenR.setImageBitmap( bitma );
         // The main image is shown only when its name is non-empty.
         imagenR.setVisibility( View.VISIBLE );
      }
      if( imagen1R.length() != 0 ){
         // Photos 1 to 5 follow the same steps, each revealing its own caption block.
         Bitmap bitma1 = BitmapFactory.decodeFile( new File( getActivity().getExternalCacheDir() + "/" + imagen1R ).toString() );
         imagenF1.setBackgroundResource( R.drawable.fondo_foto );
         imagenF1.setImageBitmap( bitma1 );
         // The caption block for photo 1 becomes visible.
         capaFot1.setVisibility( View.VISIBLE );
      }

      if( imagen2R.length() != 0 ){
         // Decoded from the cache file of photo 2.
         Bitmap bitma2 = BitmapFactory.decodeFile( new File( getActivity().getExternalCacheDir() + "/" + imagen2R ).toString() );
         imagenF2.setBackgroundResource( R.drawable.fondo_foto );
         imagenF2.setImageBitmap( bitma2 );
         // The caption block for photo 2 becomes visible.
         capaFot2.setVisibility( View.VISIBLE );
      }

      if( imagen3R.length() != 0 ){
         // Decoded from the cache file of photo 3.
         Bitmap bitma3 = BitmapFactory.decodeFile( new File( getActivity().getExternalCacheDir() + "/" + imagen3R ).toString() );
         imagenF3.setBackgroundResource( R.drawable.fondo_foto );
         imagenF3.setImageBitmap( bitma3 );
         // The caption block for photo 3 becomes visible.
         capaFot3.setVisibility( View.VISIBLE );
      }

      if( imagen4R.length() != 0 ){
         // Decoded from the cache file of photo 4.
         Bitmap bitma4 = BitmapFactory.decodeFile( new File( getActivity().getExternalCacheDir() + "/" + imagen4R ).toString() );
         imagenF4.setBackgroundResource( R.drawable.fondo_foto );
         imagenF4.setImageBitmap( bitma4 );
         // The caption block for photo 4 becomes visible.
         capaFot4.setVisibility( View.VISIBLE );
      }

      if( imagen5R.length() != 0 ){
         // Decoded from the cache file of photo 5.
         Bitmap bitma5 = BitmapFactory.decodeFile( new File( getActivity().getExternalCacheDir() + "/" + imagen5R ).toString() );
         imagenF5.setBackgroundResource( R.drawable.fondo_foto );
         imagenF5.setImageBitmap( bitma5 );
         // The last caption block becomes visible, and the menu is rebuilt next.
         capaFot5.setVisibility( View.VISIBLE );
      }

      // Con los datos ya cargados, el menú oculta el correo y el borrado que no procedan
      getActivity().invalidateOptionsMenu();
   }

}
