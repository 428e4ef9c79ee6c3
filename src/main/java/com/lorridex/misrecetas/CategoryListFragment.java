/*
 * Lists recipes from the local SQLite tables and lets the user edit or soft-delete the shown
 * category, reporting each outcome to the host activity through the listener bound in onCreate.
 * onViewCreated runs a fixed chain: set up DatabaseManager, read the "STS", "CAT" and "COD"
 * arguments, bind the list and add button, read the theme and text-size preferences, fill the
 * list, and wire the add button. onResume fills the list again, so changes made in the recipe
 * editor appear on return. Every database step opens DatabaseManager and closes it again around
 * its own queries. The methods share categoryCode, categoryName, listState and iconId: the edit
 * dialog changes iconId, saving writes it back, and a delete moves categoryCode to a neighbouring
 * category.
 */
package com.lorridex.misrecetas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import database.ActivityTask;
import database.DatabaseManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the recipes of one category, or search results when the code argument is "buscar". It also
 * lets the user add a recipe, rename the category, change its icon or delete it. The host activity
 * must implement CategoryActionListener; onCreate throws otherwise.
 */
public class CategoryListFragment extends Fragment {

    /**
     * Callback to the host. The actions sent here are "select", "update" and "eliminada". recipeCode
     * carries the recipe code on "select" and is null otherwise. state is the list scroll state,
     * and it is null after a delete.
     */
    interface CategoryActionListener {
        /**
         * On "update" the name is the newly saved one, with ´ turned back into an apostrophe. On
         * "eliminada" the codes name the neighbouring category chosen in deleteCategory; both are
         * null when no other undeleted category remains.
         */
        void onCategoryAction(String categoryCode, String recipeCode, String name, String action, Parcelable state);
    }

    // Listener that does nothing, used while no activity listener is set
    private static final CategoryActionListener noopListener =
            (code, recipeCode, name, action, state) -> { };

    /**
     * Starts as the no-op listener and goes back to it in onDetach, so calls made before onCreate or after onDetach
     * need no null check.
     */
    private CategoryActionListener actionListener = noopListener;

    /**
     * Theme number parsed from the "temaApp" preference, default 1. Values 1 to 6 pick the header
     * and body colours of both dialogs; any other value leaves the layout's own colours.
     */
    private int themeId;
    /**
     * Text size parsed from the "tamanoTexto" preference, default 16. Dialog titles use one more
     * than this, and body text uses it as is.
     */
    private int textSize;
    /**
     * Icon number being edited. showEditDialog loads it from the category row, each pickIconNN
     * call replaces it, and saveCategoryEdit writes it back. Nothing reaches the database unless
     * OK is pressed.
     */
    private int iconId;

    /**
     * Set from the "COD" argument and compared with "buscar" to choose search mode. deleteCategory
     * replaces it with the neighbour's code, which can be null.
     */
    private String categoryCode;
    /**
     * Set from the "CAT" argument. It appears in the edit field and the delete prompt, and in
     * search mode it is the text matched by the LIKE query.
     */
    private String categoryName;
    /**
     * ListView scroll state. It comes in through "STS", is captured again just before each
     * listener call, and is restored by refreshList whenever it is non-null.
     */
    private Parcelable listState;

    /**
     * True only when "COD" equals "buscar"; stays false when "COD" is missing. It hides the add
     * button and the edit and delete menu items, and switches loadRecipes to the text search.
     */
    private boolean searchMode;

    /**
     * Bound in bindViews, so it stays null until onViewCreated has run.
     */
    private ListView listView;
    private FloatingActionButton addButton;

    /**
     * Each pickIconNN method follows this pattern: it stores its own number in iconId and shows
     * the matching image in the dialog preview. The View argument is the tapped cell and is not
     * read.
     */
    private void pickIcon37(ImageView icon, View v) {
        iconId = 37;
        icon.setBackgroundResource(R.mipmap.ic_cat_37);
    }

    private void pickIcon02(ImageView icon, View v) {
        iconId = 2;
        icon.setBackgroundResource(R.mipmap.ic_cat_02);
    }

    private void pickIcon38(ImageView icon, View v) {
        iconId = 38;
        icon.setBackgroundResource(R.mipmap.ic_cat_38);
    }

    private void pickIcon39(ImageView icon, View v) {
        iconId = 39;
        icon.setBackgroundResource(R.mipmap.ic_cat_39);
    }

    private void pickIcon40(ImageView icon, View v) {
        iconId = 40;
        icon.setBackgroundResource(R.mipmap.ic_cat_40);
    }

    private void pickIcon07(ImageView icon, View v) {
        iconId = 7;
        icon.setBackgroundResource(R.mipmap.ic_cat_07);
    }

    private void pickIcon01(ImageView icon, View v) {
        iconId = 1;
        icon.setBackgroundResource(R.mipmap.ic_cat_01);
    }

    /**
     * Runs when OK is pressed in the edit dialog. It closes the dialog, writes the name, a fresh
     * timestamp and iconId to the category row, then reports "update" to the host.
     */
    private void saveCategoryEdit(AlertDialog dialog, EditText text, View view) {
        dialog.cancel();
        // Apostrophes become ´ so the name cannot end the single-quoted SQL literal built below.
        // For example, "Aunt's pies" is stored as "Aunt´s pies", and the host receives the
        // original spelling back.
        String newName = text.getText().toString().replace("'", "´");

        Date timestamp = new Date();
        // Gives a 14-digit year-month-day-hour-minute-second string. Locale.US keeps the digits
        // ASCII so stored values compare the same way as text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String newTimestamp = dateFormat.format(timestamp);

        // iconId is written as quoted text into the icono column, and showEditDialog reads it back
        // with getInt.
        String sql = "UPDATE Categorias SET categoria = '" + newName +
                "', timestamp='" + newTimestamp +
                "', icono ='" + iconId +
                "' WHERE codcat='" + categoryCode + "'";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL(sql);
        // Called after the write, as deleteCategory also does.
        RecipeUtils.setSincroFlag(getActivity());
        DatabaseManager.getInstance().closeDatabase();

        // Captured before the callback so the host can hand the same scroll position back when it
        // rebuilds this list.
        listState = listView.onSaveInstanceState();
        actionListener.onCategoryAction(categoryCode, null, newName.replace("´", "'"), "update", listState);
    }

    private void pickIcon03(ImageView icon, View v) {
        iconId = 3;
        icon.setBackgroundResource(R.mipmap.ic_cat_03);
    }

    private void pickIcon04(ImageView icon, View v) {
        iconId = 4;
        icon.setBackgroundResource(R.mipmap.ic_cat_04);
    }

    private void pickIcon05(ImageView icon, View v) {
        iconId = 5;
        icon.setBackgroundResource(R.mipmap.ic_cat_05);
    }

    private void pickIcon06(ImageView icon, View v) {
        iconId = 6;
        icon.setBackgroundResource(R.mipmap.ic_cat_06);
    }

    /**
     * Soft-deletes the shown category, its recipes and their extra photos by setting isDel, and
     * removes their picture files from disk. Before that it chooses which category the host should
     * show next.
     */
    private void deleteCategory(AlertDialog dialog, View view) {
        dialog.cancel();

        // These stay null when the category being deleted is the only undeleted one, because the
        // loop then never assigns them.
        String newCode = null;
        String newName = null;
        boolean foundNext = false;


        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sqlNeighbours = "SELECT codcat, categoria FROM Categorias WHERE isDel = 'false' ORDER BY posicion";

        // Pick the category after the deleted one, or the one before it if there is none after
        Cursor neighbourCursor = db.rawQuery(sqlNeighbours, null);
        // Example with undeleted categories A, B, C in position order. Deleting B: A is kept as a
        // candidate, B sets passedCurrent, and C is chosen with foundNext true. Deleting C: the
        // candidate stays B. Deleting A: the first row matches at once, and B becomes the choice.
        if (neighbourCursor.moveToFirst()) {
            boolean passedCurrent = false;
            do {
                String codcat = neighbourCursor.getString(0);
                String categoria = neighbourCursor.getString(1).replace("´", "'");
                if (!passedCurrent) {
                    if (codcat.equals(categoryCode)) passedCurrent = true;
                    if (!passedCurrent) {
                        newCode = codcat;
                        newName = categoria;
                    }
                } else {
                    newCode = codcat;
                    newName = categoria;
                    foundNext = true;
                    break;
                }
            } while (neighbourCursor.moveToNext());
        }

        neighbourCursor.close();

        // One timestamp is shared by every row this delete touches: the category, the renumbered
        // categories, the recipes and the photos.
        Date ts = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String newTimestamp = df.format(ts);


        // The row is kept and only flagged. Position 0 places it before every live category until
        // the renumbering below.
        String delCategory = "UPDATE Categorias SET timeStamp='" + newTimestamp + "', isDel = 'true', posicion = '0' WHERE codcat='" + categoryCode + "'";
        db.execSQL(delCategory);

        // Renumbers the remaining categories 1..n in their current order, closing the gap left by
        // the deleted one. For example, positions 1, 3, 4 become 1, 2, 3, and each renumbered row
        // also gets the new timestamp.
        String sqlPos = "SELECT codcat FROM Categorias WHERE isDel = 'false' ORDER BY posicion";
        Cursor positionCursor = db.rawQuery(sqlPos, null);
        int index = 1;
        if (positionCursor.moveToFirst()) {
            do {
                String codcat = positionCursor.getString(0);
                String updatePosSQL = "UPDATE Categorias SET posicion='" + index + "', timeStamp='" + newTimestamp + "' WHERE codcat='" + codcat + "'";
                db.execSQL(updatePosSQL);
                index++;
            } while (positionCursor.moveToNext());
        }
        positionCursor.close();

        // This query has no isDel filter, so recipes of the category that were already deleted are
        // visited too.
        String sqlRecipes = "SELECT codrec FROM Recetas WHERE codcat='" + categoryCode + "' ";
        Cursor cursorRecipes = db.rawQuery(sqlRecipes, null);
        if (cursorRecipes.moveToFirst()) {
            do {
                String codrec = cursorRecipes.getString(0);
                // The main picture file is named by the recipe code inside the app's external
                // Pictures folder. Files are removed for good here, unlike the database rows,
                // which are only flagged.
                File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + codrec);
                if (file.exists()) file.delete();
                // Extra photos are files named by their own photo code in the same folder, and
                // each one found is removed.
                String sqlPhotos = "SELECT codfot FROM OtrasFotos WHERE codrec = '" + codrec + "' ";
                Cursor cursorPhotos = db.rawQuery(sqlPhotos, null);
                if (cursorPhotos.moveToFirst()) {
                    do {
                        String codfot = cursorPhotos.getString(0);
                        File fileAlt = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + codfot);
                        if (fileAlt.exists()) fileAlt.delete();
                    } while (cursorPhotos.moveToNext());
                }
                cursorPhotos.close();
                // The photo rows are flagged in the same pass as their files are deleted, one
                // recipe at a time.
                String delPhotos = "UPDATE OtrasFotos SET timeStamp='" + newTimestamp + "', isDel = 'true', posicion = '0' WHERE codrec='" + codrec + "'";
                db.execSQL(delPhotos);
            } while (cursorRecipes.moveToNext());
        }
        // Every recipe row of the category is flagged at once after the per-recipe loop.
        String deleteRecipesSQL = "UPDATE Recetas SET timeStamp='" + newTimestamp + "', isDel = 'true' WHERE codcat='" + categoryCode + "' ";
        db.execSQL(deleteRecipesSQL);
        cursorRecipes.close();
        DatabaseManager.getInstance().closeDatabase();
        // The sync flag is set once, after all flag updates and after the database has been
        // closed.
        RecipeUtils.setSincroFlag(getActivity());

        // The fragment adopts the chosen neighbour as its own category. The state is passed as
        // null because the old scroll position belongs to the category that is gone.
        if (foundNext) {
            categoryCode = newCode;
            categoryName = newName;
            actionListener.onCategoryAction(categoryCode, null, categoryName, "eliminada", null);
        } else {
            categoryCode = newCode;
            categoryName = newName;
            actionListener.onCategoryAction(categoryCode, null, categoryName, "eliminada", null);
        }
    }

    /**
     * Sends the tapped recipe code as recipeCode, with the current scroll state.
     */
    private void onRecipeSelected(AdapterView parent, View view, int position, long id) {
        // The adapter holds CategoryItem rows built by loadRecipes, so the cast matches what was
        // put in.
        CategoryItem item = (CategoryItem) listView.getItemAtPosition(position);
        listState = listView.onSaveInstanceState();
        actionListener.onCategoryAction(categoryCode, item.getCodrec(), categoryName, "select", listState);
    }

    /**
     * Builds a new adapter from a fresh query on every call, both from onViewCreated and onResume.
     * It then restores listState when present, so the list keeps its place after the user returns
     * from a recipe.
     */
    private void refreshList() {
        ArrayList<CategoryItem> items = loadRecipes();
        CategoryListAdapter2 adapter = new CategoryListAdapter2(getActivity(), items);
        listView.setAdapter(adapter);
        if (listState != null) listView.onRestoreInstanceState(listState);
        // The click listener is set again on every refresh. Doing so only replaces the previous
        // one.
        listView.setOnItemClickListener((parent, v, position, id) ->
                onRecipeSelected(parent, v, position, id));
    }

    /**
     * Needs getView() to be non-null, which holds because it is only called from onViewCreated.
     */
    private void bindViews() {
        listView = getView().findViewById(R.id.LstCategoriasVer);
        addButton = getView().findViewById(R.id.FabAdd);
    }

    /**
     * Builds the edit dialog: it reads the stored icon, applies theme colours and text size, fills
     * the name, and wires the 40 icon cells and the OK button. It expects a Categorias row for
     * categoryCode, since the cursor is read without checking moveToFirst.
     */
    private void showEditDialog() {
        String sqlIcon = "SELECT icono FROM Categorias WHERE codcat = '" + categoryCode + "' ";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorIcon = db.rawQuery(sqlIcon, null);
        cursorIcon.moveToFirst();
        // Reloaded each time the dialog opens, so an icon picked in an earlier dialog that was
        // dismissed without OK is thrown away.
        iconId = cursorIcon.getInt(0);
        cursorIcon.close();
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_categorias_edita, null);

        LinearLayout dialogContainer = dialogView.findViewById(R.id.EditaCatDialog);
        LinearLayout headerLayout = dialogView.findViewById(R.id.LayoutCabe);

        switch (themeId) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }

        TextView titleText = dialogView.findViewById(R.id.TitDialog);
        // The title is one step larger than the body text size taken from preferences.
        titleText.setTextSize(textSize + 1);
        ImageView catIcon = dialogView.findViewById(R.id.IconoCat);
        // Shows the stored icon as the preview. A stored value outside 1..40 leaves the preview
        // without a background until a cell is tapped.
        switch (iconId) {
            case 1:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_01);
                break;
            case 2:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_02);
                break;
            case 3:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_03);
                break;
            case 4:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_04);
                break;
            case 5:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_05);
                break;
            case 6:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_06);
                break;
            case 7:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_07);
                break;
            case 8:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_08);
                break;
            case 9:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_09);
                break;
            case 10:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_10);
                break;
            case 11:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_11);
                break;
            case 12:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_12);
                break;
            case 13:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_13);
                break;
            case 14:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_14);
                break;
            case 15:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_15);
                break;
            case 16:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_16);
                break;
            case 17:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_17);
                break;
            case 18:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_18);
                break;
            case 19:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_19);
                break;
            case 20:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_20);
                break;
            case 21:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_21);
                break;
            case 22:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_22);
                break;
            case 23:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_23);
                break;
            case 24:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_24);
                break;
            case 25:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_25);
                break;
            case 26:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_26);
                break;
            case 27:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_27);
                break;
            case 28:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_28);
                break;
            case 29:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_29);
                break;
            case 30:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_30);
                break;
            case 31:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_31);
                break;
            case 32:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_32);
                break;
            case 33:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_33);
                break;
            case 34:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_34);
                break;
            case 35:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_35);
                break;
            case 36:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_36);
                break;
            case 37:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_37);
                break;
            case 38:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_38);
                break;
            case 39:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_39);
                break;
            case 40:
                catIcon.setBackgroundResource(R.mipmap.ic_cat_40);
                break;
        }
        EditText categoryInput = dialogView.findViewById(R.id.Categoria);
        categoryInput.setText(categoryName);
        categoryInput.setTextSize(textSize);
        LinearLayout icon1 = dialogView.findViewById(R.id.Icono_01);
        LinearLayout icon2 = dialogView.findViewById(R.id.Icono_02);
        LinearLayout icon3 = dialogView.findViewById(R.id.Icono_03);
        LinearLayout icon4 = dialogView.findViewById(R.id.Icono_04);
        LinearLayout icon5 = dialogView.findViewById(R.id.Icono_05);
        LinearLayout icon6 = dialogView.findViewById(R.id.Icono_06);
        LinearLayout icon7 = dialogView.findViewById(R.id.Icono_07);
        LinearLayout icon8 = dialogView.findViewById(R.id.Icono_08);
        LinearLayout icon9 = dialogView.findViewById(R.id.Icono_09);
        LinearLayout icon10 = dialogView.findViewById(R.id.Icono_10);
        LinearLayout icon11 = dialogView.findViewById(R.id.Icono_11);
        LinearLayout icon12 = dialogView.findViewById(R.id.Icono_12);
        LinearLayout icon13 = dialogView.findViewById(R.id.Icono_13);
        LinearLayout icon14 = dialogView.findViewById(R.id.Icono_14);
        LinearLayout icon15 = dialogView.findViewById(R.id.Icono_15);
        LinearLayout icon16 = dialogView.findViewById(R.id.Icono_16);
        LinearLayout icon17 = dialogView.findViewById(R.id.Icono_17);
        LinearLayout icon18 = dialogView.findViewById(R.id.Icono_18);
        LinearLayout icon19 = dialogView.findViewById(R.id.Icono_19);
        LinearLayout icon20 = dialogView.findViewById(R.id.Icono_20);
        LinearLayout icon21 = dialogView.findViewById(R.id.Icono_21);
        LinearLayout icon22 = dialogView.findViewById(R.id.Icono_22);
        LinearLayout icon23 = dialogView.findViewById(R.id.Icono_23);
        LinearLayout icon24 = dialogView.findViewById(R.id.Icono_24);
        LinearLayout icon25 = dialogView.findViewById(R.id.Icono_25);
        LinearLayout icon26 = dialogView.findViewById(R.id.Icono_26);
        LinearLayout icon27 = dialogView.findViewById(R.id.Icono_27);
        LinearLayout icon28 = dialogView.findViewById(R.id.Icono_28);
        LinearLayout icon29 = dialogView.findViewById(R.id.Icono_29);
        LinearLayout icon30 = dialogView.findViewById(R.id.Icono_30);
        LinearLayout icon31 = dialogView.findViewById(R.id.Icono_31);
        LinearLayout icon32 = dialogView.findViewById(R.id.Icono_32);
        LinearLayout icon33 = dialogView.findViewById(R.id.Icono_33);
        LinearLayout icon34 = dialogView.findViewById(R.id.Icono_34);
        LinearLayout icon35 = dialogView.findViewById(R.id.Icono_35);
        LinearLayout icon36 = dialogView.findViewById(R.id.Icono_36);
        LinearLayout icon37 = dialogView.findViewById(R.id.Icono_37);
        LinearLayout icon38 = dialogView.findViewById(R.id.Icono_38);
        LinearLayout icon39 = dialogView.findViewById(R.id.Icono_39);
        LinearLayout icon40 = dialogView.findViewById(R.id.Icono_40);
        FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard in whatever state it was in when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        dialog.show();

        // The cells share one preview view. Tapping several in turn just overwrites iconId, and
        // the last tap wins.
        icon1.setOnClickListener(v -> pickIcon01(catIcon, v));
        icon2.setOnClickListener(v -> pickIcon02(catIcon, v));
        icon3.setOnClickListener(v -> pickIcon03(catIcon, v));
        icon4.setOnClickListener(v -> pickIcon04(catIcon, v));
        icon5.setOnClickListener(v -> pickIcon05(catIcon, v));
        icon6.setOnClickListener(v -> pickIcon06(catIcon, v));
        icon7.setOnClickListener(v -> pickIcon07(catIcon, v));
        icon8.setOnClickListener(v -> pickIcon08(catIcon, v));
        icon9.setOnClickListener(v -> pickIcon09(catIcon, v));
        icon10.setOnClickListener(v -> pickIcon10(catIcon, v));
        icon11.setOnClickListener(v -> pickIcon11(catIcon, v));
        icon12.setOnClickListener(v -> pickIcon12(catIcon, v));
        icon13.setOnClickListener(v -> pickIcon13(catIcon, v));
        icon14.setOnClickListener(v -> pickIcon14(catIcon, v));
        icon15.setOnClickListener(v -> pickIcon15(catIcon, v));
        icon16.setOnClickListener(v -> pickIcon16(catIcon, v));
        icon17.setOnClickListener(v -> pickIcon17(catIcon, v));
        icon18.setOnClickListener(v -> pickIcon18(catIcon, v));
        icon19.setOnClickListener(v -> pickIcon19(catIcon, v));
        icon20.setOnClickListener(v -> pickIcon20(catIcon, v));
        icon21.setOnClickListener(v -> pickIcon21(catIcon, v));
        icon22.setOnClickListener(v -> pickIcon22(catIcon, v));
        icon23.setOnClickListener(v -> pickIcon23(catIcon, v));
        icon24.setOnClickListener(v -> pickIcon24(catIcon, v));
        icon25.setOnClickListener(v -> pickIcon25(catIcon, v));
        icon26.setOnClickListener(v -> pickIcon26(catIcon, v));
        icon27.setOnClickListener(v -> pickIcon27(catIcon, v));
        icon28.setOnClickListener(v -> pickIcon28(catIcon, v));
        icon29.setOnClickListener(v -> pickIcon29(catIcon, v));
        icon30.setOnClickListener(v -> pickIcon30(catIcon, v));
        icon31.setOnClickListener(v -> pickIcon31(catIcon, v));
        icon32.setOnClickListener(v -> pickIcon32(catIcon, v));
        icon33.setOnClickListener(v -> pickIcon33(catIcon, v));
        icon34.setOnClickListener(v -> pickIcon34(catIcon, v));
        icon35.setOnClickListener(v -> pickIcon35(catIcon, v));
        icon36.setOnClickListener(v -> pickIcon36(catIcon, v));
        icon37.setOnClickListener(v -> pickIcon37(catIcon, v));
        icon38.setOnClickListener(v -> pickIcon38(catIcon, v));
        icon39.setOnClickListener(v -> pickIcon39(catIcon, v));
        icon40.setOnClickListener(v -> pickIcon40(catIcon, v));
        // Only this button saves. Dismissing the dialog any other way leaves the database
        // unchanged.
        okButton.setOnClickListener(v -> saveCategoryEdit(dialog, categoryInput, v));
    }

    /**
     * Inserts an empty recipe in the current category and opens the editor on it. The timestamp
     * also serves as the recipe code; when a recipe created in the same second already has it, the
     * next free second is taken.
     */
    private void createRecipe() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat form = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = new Date();
        String timestamp = form.format(date);
        // If the code already exists, it moves forward one second at a time. For example, if the
        // codes ending 05 and 06 already exist, the new recipe gets the one ending 07. The lookup
        // binds the value as an argument instead of concatenating it.
        while (DatabaseUtils.queryNumEntries(db, "Recetas", "codrec = ?", new String[]{timestamp}) > 0) {
            date = new Date(date.getTime() + 1000);
            timestamp = form.format(date);
        }
        // The new row has empty text fields, estrellas and dificultad of '1', isDel 'false', and a
        // timestamp equal to its code.
        String sqlInsert = "INSERT INTO Recetas (codcat, codrec, titulo, ingredientes, elaboracion, comentario, variaciones, timestamp, estrellas, dificultad, isDel) " +
                "VALUES ('" + categoryCode + "', '" + timestamp + "', '', '', '', '', '', '" + timestamp + "', '1', '1', 'false')";

        db.execSQL(sqlInsert);
        // The database is closed before the editor starts, so the editor opens its own connection.
        DatabaseManager.getInstance().closeDatabase();

        Intent launchIntent = new Intent(getActivity(), ActivityRecetaEditar.class);
        Bundle args = new Bundle();
        // The editor receives the new recipe's code under "COD". The list picks the recipe up in
        // onResume when the user comes back.
        args.putString("COD", timestamp);
        launchIntent.putExtras(args);
        startActivity(launchIntent);
    }

    /**
     * Asks for confirmation before deleteCategory runs. Only the category name is shown, and
     * nothing is written until OK is pressed.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);

        LinearLayout dialogContainer = dialogView.findViewById(R.id.EliminarDialog);
        LinearLayout headerLayout = dialogView.findViewById(R.id.LayoutCabe);

        switch (themeId) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }

        TextView titleText = dialogView.findViewById(R.id.TitDialog);
        // The same dialog layout serves other prompts, so the title is set here instead of coming
        // from the layout.
        titleText.setText(R.string.titEliminaCat);
        titleText.setTextSize(textSize + 1);

        TextView messageText = dialogView.findViewById(R.id.TxtMensaje);
        messageText.setText(categoryName);
        messageText.setTextSize(textSize);

        FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        // deleteCategory also closes this dialog, as its first step.
        okButton.setOnClickListener(v -> deleteCategory(dialog, v));
    }

    /**
     * Needs an arguments bundle; without one, getArguments() is null and the calls below fail. A
     * missing "STS" just means no scroll position is restored.
     */
    private void readArguments() {
        listState = getArguments().getParcelable("STS");
        categoryName = getArguments().getString("CAT");
        categoryCode = getArguments().getString("COD");
        if (categoryCode != null) {
            // A missing "COD" skips this check, so searchMode keeps its default of false.
            searchMode = categoryCode.equals("buscar");
        }
    }

    /**
     * Must run after bindViews, because it colours and may hide addButton, and after
     * readArguments, because it reads searchMode. Both preferences are stored as strings, so a
     * non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        themeId = Integer.parseInt(prefs.getString("temaApp", "1"));
        textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        RecipeUtils.setFabColor(getActivity(), themeId, addButton);
        if (searchMode) {
            addButton.hide();
        }
        // Turns on the options menu, so onCreateOptionsMenu and onPrepareOptionsMenu below get
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * Returns one CategoryItem per undeleted recipe, sorted by title. It returns an empty list
     * when nothing matches.
     */
    private ArrayList<CategoryItem> loadRecipes() {
        ArrayList<CategoryItem> items = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = null;
        String[] queryArgs = null;
        if (searchMode) {
            // In search mode the category name holds the search text
            query = "SELECT codrec, titulo, estrellas, dificultad, codcat FROM Recetas WHERE " +
                    "(titulo LIKE ? OR ingredientes LIKE ?) " +
                    "AND isDel = 'false' ORDER BY titulo";
            // Wraps the text for a substring match. For example, "tom" becomes "%tom%", which
            // matches any title or ingredient list containing it.
            String pattern = "%" + categoryName + "%";
            queryArgs = new String[]{pattern, pattern};
        } else {
            // The category mode concatenates the code into the query, while the search branch
            // binds its pattern as query arguments.
            query = "SELECT codrec, titulo, estrellas, dificultad, codcat FROM Recetas WHERE " +
                    "codcat = '" + categoryCode + "' AND isDel = 'false' ORDER BY titulo";
        }
        Cursor cursor = db.rawQuery(query, queryArgs);
        if (cursor.moveToFirst()) {
            do {
                CategoryItem item = new CategoryItem();
                item.setCodrec(cursor.getString(0));
                // Stored text uses ´ in place of apostrophes, so it is turned back before display.
                String recipeName = cursor.getString(1).replace("´", "'");
                item.setLabel(recipeName);
                item.setEstrellas(cursor.getString(2));
                item.setDificultad(cursor.getString(3));
                if (searchMode) {
                    // Results can come from any category, so each row runs one extra lookup for
                    // its category's name. It reads the cursor without checking moveToFirst.
                    String sqlCategory = "SELECT categoria FROM Categorias WHERE codcat ='" + cursor.getString(4) + "' ";
                    Cursor catCursor = db.rawQuery(sqlCategory, null);
                    catCursor.moveToFirst();
                    String catName = catCursor.getString(0).replace("´", "'");
                    catCursor.close();
                    item.setCategoria(catName);
                } else {
                    // Every row in category mode shows the same name: the one passed in "CAT".
                    item.setCategoria(categoryName.replace("´", "'"));
                }
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Closed only after the inner lookups are done, because they use the same db handle.
        DatabaseManager.getInstance().closeDatabase();
        return items;
    }

    /**
     * Must run first in onViewCreated, before any DatabaseManager.getInstance().openDatabase()
     * call in this class.
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance(new ActivityTask(getActivity()));
    }

    private void pickIcon08(ImageView icon, View v) {
        iconId = 8;
        icon.setBackgroundResource(R.mipmap.ic_cat_08);
    }

    private void pickIcon09(ImageView icon, View v) {
        iconId = 9;
        icon.setBackgroundResource(R.mipmap.ic_cat_09);
    }

    private void pickIcon10(ImageView icon, View v) {
        iconId = 10;
        icon.setBackgroundResource(R.mipmap.ic_cat_10);
    }

    private void pickIcon11(ImageView icon, View v) {
        iconId = 11;
        icon.setBackgroundResource(R.mipmap.ic_cat_11);
    }

    private void pickIcon12(ImageView icon, View v) {
        iconId = 12;
        icon.setBackgroundResource(R.mipmap.ic_cat_12);
    }

    private void pickIcon13(ImageView icon, View v) {
        iconId = 13;
        icon.setBackgroundResource(R.mipmap.ic_cat_13);
    }

    private void pickIcon14(ImageView icon, View v) {
        iconId = 14;
        icon.setBackgroundResource(R.mipmap.ic_cat_14);
    }

    private void pickIcon15(ImageView icon, View v) {
        iconId = 15;
        icon.setBackgroundResource(R.mipmap.ic_cat_15);
    }

    private void pickIcon16(ImageView icon, View v) {
        iconId = 16;
        icon.setBackgroundResource(R.mipmap.ic_cat_16);
    }

    private void pickIcon17(ImageView icon, View v) {
        iconId = 17;
        icon.setBackgroundResource(R.mipmap.ic_cat_17);
    }

    private void pickIcon18(ImageView icon, View v) {
        iconId = 18;
        icon.setBackgroundResource(R.mipmap.ic_cat_18);
    }

    private void pickIcon19(ImageView icon, View v) {
        iconId = 19;
        icon.setBackgroundResource(R.mipmap.ic_cat_19);
    }

    private void pickIcon20(ImageView icon, View v) {
        iconId = 20;
        icon.setBackgroundResource(R.mipmap.ic_cat_20);
    }

    private void pickIcon21(ImageView icon, View v) {
        iconId = 21;
        icon.setBackgroundResource(R.mipmap.ic_cat_21);
    }

    private void pickIcon22(ImageView icon, View v) {
        iconId = 22;
        icon.setBackgroundResource(R.mipmap.ic_cat_22);
    }

    private void pickIcon23(ImageView icon, View v) {
        iconId = 23;
        icon.setBackgroundResource(R.mipmap.ic_cat_23);
    }

    private void pickIcon24(ImageView icon, View v) {
        iconId = 24;
        icon.setBackgroundResource(R.mipmap.ic_cat_24);
    }

    private void pickIcon25(ImageView icon, View v) {
        iconId = 25;
        icon.setBackgroundResource(R.mipmap.ic_cat_25);
    }

    private void pickIcon26(ImageView icon, View v) {
        iconId = 26;
        icon.setBackgroundResource(R.mipmap.ic_cat_26);
    }

    private void pickIcon27(ImageView icon, View v) {
        iconId = 27;
        icon.setBackgroundResource(R.mipmap.ic_cat_27);
    }

    private void pickIcon28(ImageView icon, View v) {
        iconId = 28;
        icon.setBackgroundResource(R.mipmap.ic_cat_28);
    }

    private void pickIcon29(ImageView icon, View v) {
        iconId = 29;
        icon.setBackgroundResource(R.mipmap.ic_cat_29);
    }

    private void pickIcon30(ImageView icon, View v) {
        iconId = 30;
        icon.setBackgroundResource(R.mipmap.ic_cat_30);
    }

    private void pickIcon31(ImageView icon, View v) {
        iconId = 31;
        icon.setBackgroundResource(R.mipmap.ic_cat_31);
    }

    private void pickIcon32(ImageView icon, View v) {
        iconId = 32;
        icon.setBackgroundResource(R.mipmap.ic_cat_32);
    }

    private void pickIcon33(ImageView icon, View v) {
        iconId = 33;
        icon.setBackgroundResource(R.mipmap.ic_cat_33);
    }

    private void pickIcon34(ImageView icon, View v) {
        iconId = 34;
        icon.setBackgroundResource(R.mipmap.ic_cat_34);
    }

    private void pickIcon35(ImageView icon, View v) {
        iconId = 35;
        icon.setBackgroundResource(R.mipmap.ic_cat_35);
    }

    private void pickIcon36(ImageView icon, View v) {
        iconId = 36;
        icon.setBackgroundResource(R.mipmap.ic_cat_36);
    }

    /**
     * Restoring the no-op listener means a dialog callback that fires after detach does not reach
     * a stale activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        actionListener = noopListener;
    }

    /**
     * Both branches only open a dialog. The result of super is returned either way, so the host
     * activity can still handle the same item ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.EditaCategoria) {
            showEditDialog();
        } else if (id == R.id.EliminaCategoria) {
            showDeleteDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides edit and delete in search mode, because there is no single category to act on. The
     * null checks allow for menus that do not contain these items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (searchMode) {
            MenuItem item = menu.findItem(R.id.EditaCategoria);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.EliminaCategoria);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Also runs right after onViewCreated on first display, so the list is queried twice when the
     * fragment starts.
     */
    @Override
    public void onResume() {
        refreshList();
        super.onResume();
    }

    /**
     * The order matters. The database is set up before any query. Arguments come before
     * loadPreferences, which reads searchMode, and before refreshList, which needs categoryCode.
     * bindViews comes before anything that touches listView or addButton.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDatabase();
        readArguments();
        bindViews();
        loadPreferences();
        refreshList();
        setupListeners();
    }

    /**
     * The fragment is attached before onCreate, so getActivity() already returns the host here. A
     * host that does not implement the interface fails fast instead of failing on the first
     * callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity hostActivity = getActivity();
        if (!(hostActivity instanceof CategoryActionListener)) {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        actionListener = (CategoryActionListener) hostActivity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu file supplies the EditaCategoria and EliminaCategoria items handled above.
        inflater.inflate(R.menu.menu_categorias_ver, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupListeners() {
        // The only listener set here. List clicks are wired in refreshList, and dialog buttons in
        // their own builders.
        addButton.setOnClickListener(this::onAddClicked);
    }

    private void onAddClicked(View view) {
        createRecipe();
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categorias_ver, container, false);
    }
}
