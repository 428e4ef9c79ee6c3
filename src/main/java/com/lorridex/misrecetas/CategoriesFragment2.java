/*
 * Shows the recipe categories stored in the Categorias table, ordered by posicion, with a live
 * recipe count for each row, and lets the user reorder rows by drag and drop, add a category
 * through a dialog offering 40 icons, or open a search dialog. Every outcome reaches the host
 * activity only through CategoryActionListener.onAction, with action "select", "new" or "buscar".
 * onCreate binds the host as listener, then onViewCreated runs a fixed sequence: initialize
 * DatabaseManager, read the saved list state from the arguments, bind views, load preferences,
 * fill the list and wire the add button. The icon pickers write selectedIcon and insertCategory
 * reads it. Both dialogs read theme and textSize, and listState is restored when the list is built
 * and overwritten on each row click.
 */
package com.lorridex.misrecetas;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import database.DatabaseManager;

/**
 * Fragment showing the list of recipe categories.
 */
public class CategoriesFragment2 extends Fragment {

    /**
     * Callback used to notify the host activity when the user interacts with the categories list.
     */
    interface CategoryActionListener {
        /**
         * code is the category's codcat for "select" and "new" but the literal "buscar" for
         * searches; listState is filled only for "select", and the other two actions pass null.
         */
        void onAction(String code, String name, String action, Parcelable listState);
    }

    /**
     * Stands in until onCreate installs the host activity, and again after onDetach. Calls made in those
     * windows reach nobody instead of failing on null.
     */
    private static final CategoryActionListener DEFAULT_CALLBACK =
            CategoriesFragment2::noOpCallback;

    /**
     * Replaced by the host activity in onCreate and put back to DEFAULT_CALLBACK in onDetach, so
     * onAction can be called at any time without a null check.
     */
    private CategoryActionListener actionListener = DEFAULT_CALLBACK;

    /**
     * Null until bindViews runs from onViewCreated, so no method that touches the list may run
     * before that.
     */
    private ListView listView;
    /**
     * Colored in loadPreferences and given its click handler in setupFab, so both need bindViews
     * to have run first.
     */
    private FloatingActionButton fabAdd;

    /**
     * Icon number from 1 to 40, stored as text in the icono column by insertCategory; reset to 1
     * each time the new-category dialog opens, so a category saved without tapping an icon gets
     * icon 1.
     */
    private int selectedIcon;
    /**
     * Parsed from preference "temaApp" (default "1"); values 1 to 6 pick the dialog header and
     * body colors, and any other value leaves the colors from the dialog layouts unchanged.
     */
    private int theme;
    /**
     * Parsed from preference "tamanoTexto" (default "16"); dialog input fields use it as is and
     * dialog titles use one more, so the default gives 16 and 17.
     */
    private int textSize;
    private boolean vibrateOnDrag;
    /**
     * Scroll state of the list: read from the arguments under "STS", applied in setupList, and
     * replaced with a fresh snapshot on every row click before it is handed to the host.
     */
    private Parcelable listState;
    /**
     * Installed only when the list is a ClsDragNDropListView; it reorders the adapter's data and
     * redraws the rows.
     */
    private final PositionListener dropListener = new PositionListener() {
        @Override
        public void onDrop(int fromPosition, int toPosition) {
            ListAdapter adapter = listView.getAdapter();
            // The adapter is read again on each drop, and any adapter that is not a
            // CategoryAdapter makes the drop do nothing.
            if (adapter instanceof CategoryAdapter) {
                ((CategoryAdapter) adapter).moveCategory(fromPosition, toPosition);
                // The adapter's order has already changed, so the visible rows must be rebound or
                // they keep showing the old order until the next scroll.
                listView.invalidateViews();
            }
        }
    };
    /**
     * An anonymous Marker with no members, passed to setRemoveListener in setupList.
     */
    private final Marker removeListener = new Marker() {
    };
    /**
     * Gives visual feedback while a row is dragged: onStartDrag hides the row and its pointer
     * image and swaps in the drag background, and onStopDrag undoes each of those steps. Both
     * vibrate only when the preference allows it.
     */
    private final ItemListener dragListener = new ItemListener() {

        @Override
        public void onStopDrag(View target) {
            if (vibrateOnDrag) {
                RecipeUtils.vibrate(getActivity());
            }

            // Undoes onStartDrag step by step, so a change made to one of the two methods must be
            // mirrored in the other.
            target.setVisibility(View.VISIBLE);
            target.setBackgroundResource(R.drawable.lst_fondo_item);
            ImageView imagePointer = (ImageView) target.findViewById(R.id.imgPuntero);
            // A row layout without imgPuntero returns null here, and the guard lets the rest of
            // the feedback still apply.
            if (imagePointer != null) {
                imagePointer.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onStartDrag(View target) {
            if (vibrateOnDrag) {
                RecipeUtils.vibrate(getActivity());
            }

            // The row stays in the layout but is not drawn while it is dragged, which leaves a gap
            // where it will land.
            target.setVisibility(View.INVISIBLE);
            target.setBackgroundResource(R.drawable.lst_fondo_item_dragdrop);
            ImageView imagePointer = (ImageView) target.findViewById(R.id.imgPuntero);
            if (imagePointer != null) {
                imagePointer.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onDrag(int x, int y, ListView listView) {
            // No-op intentional
        }

    };

    /**
     * Each pickIconN sets selectedIcon to N and shows mipmap ic_cat_NN in the dialog's preview
     * image, so tapping tile 7 stores 7 and shows ic_cat_07. The clicked view argument is not
     * read.
     */
    private void pickIcon1(ImageView selectedIconView, View iconView) {
        selectedIcon = 1;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_01);
    }

    private void pickIcon2(ImageView selectedIconView, View iconView) {
        selectedIcon = 2;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_02);
    }

    private void pickIcon3(ImageView selectedIconView, View iconView) {
        selectedIcon = 3;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_03);
    }

    private void pickIcon4(ImageView selectedIconView, View iconView) {
        selectedIcon = 4;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_04);
    }

    private void pickIcon5(ImageView selectedIconView, View iconView) {
        selectedIcon = 5;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_05);
    }

    private void pickIcon6(ImageView selectedIconView, View iconView) {
        selectedIcon = 6;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_06);
    }

    private void pickIcon7(ImageView selectedIconView, View iconView) {
        selectedIcon = 7;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_07);
    }

    private void pickIcon8(ImageView selectedIconView, View iconView) {
        selectedIcon = 8;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_08);
    }

    private void pickIcon9(ImageView selectedIconView, View iconView) {
        selectedIcon = 9;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_09);
    }

    private void pickIcon10(ImageView selectedIconView, View iconView) {
        selectedIcon = 10;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_10);
    }

    private void pickIcon11(ImageView selectedIconView, View iconView) {
        selectedIcon = 11;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_11);
    }

    private void pickIcon12(ImageView selectedIconView, View iconView) {
        selectedIcon = 12;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_12);
    }

    private void pickIcon13(ImageView selectedIconView, View iconView) {
        selectedIcon = 13;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_13);
    }

    private void pickIcon14(ImageView selectedIconView, View iconView) {
        selectedIcon = 14;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_14);
    }

    private void pickIcon15(ImageView selectedIconView, View iconView) {
        selectedIcon = 15;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_15);
    }

    private void pickIcon16(ImageView selectedIconView, View iconView) {
        selectedIcon = 16;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_16);
    }

    private void pickIcon17(ImageView selectedIconView, View iconView) {
        selectedIcon = 17;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_17);
    }

    private void pickIcon18(ImageView selectedIconView, View iconView) {
        selectedIcon = 18;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_18);
    }

    private void pickIcon19(ImageView selectedIconView, View iconView) {
        selectedIcon = 19;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_19);
    }

    private void pickIcon20(ImageView selectedIconView, View iconView) {
        selectedIcon = 20;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_20);
    }

    private void pickIcon21(ImageView selectedIconView, View iconView) {
        selectedIcon = 21;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_21);
    }

    private void pickIcon22(ImageView selectedIconView, View iconView) {
        selectedIcon = 22;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_22);
    }

    private void pickIcon23(ImageView selectedIconView, View iconView) {
        selectedIcon = 23;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_23);
    }

    private void pickIcon24(ImageView selectedIconView, View iconView) {
        selectedIcon = 24;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_24);
    }

    private void pickIcon25(ImageView selectedIconView, View iconView) {
        selectedIcon = 25;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_25);
    }

    private void pickIcon26(ImageView selectedIconView, View iconView) {
        selectedIcon = 26;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_26);
    }

    private void pickIcon27(ImageView selectedIconView, View iconView) {
        selectedIcon = 27;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_27);
    }

    private void pickIcon28(ImageView selectedIconView, View iconView) {
        selectedIcon = 28;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_28);
    }

    private void pickIcon29(ImageView selectedIconView, View iconView) {
        selectedIcon = 29;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_29);
    }

    private void pickIcon30(ImageView selectedIconView, View iconView) {
        selectedIcon = 30;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_30);
    }

    private void pickIcon31(ImageView selectedIconView, View iconView) {
        selectedIcon = 31;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_31);
    }

    private void pickIcon32(ImageView selectedIconView, View iconView) {
        selectedIcon = 32;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_32);
    }

    private void pickIcon33(ImageView selectedIconView, View iconView) {
        selectedIcon = 33;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_33);
    }

    private void pickIcon34(ImageView selectedIconView, View iconView) {
        selectedIcon = 34;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_34);
    }

    private void pickIcon35(ImageView selectedIconView, View iconView) {
        selectedIcon = 35;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_35);
    }

    private void pickIcon36(ImageView selectedIconView, View iconView) {
        selectedIcon = 36;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_36);
    }

    private void pickIcon37(ImageView selectedIconView, View iconView) {
        selectedIcon = 37;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_37);
    }

    private void pickIcon38(ImageView selectedIconView, View iconView) {
        selectedIcon = 38;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_38);
    }

    private void pickIcon39(ImageView selectedIconView, View iconView) {
        selectedIcon = 39;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_39);
    }

    private void pickIcon40(ImageView selectedIconView, View iconView) {
        selectedIcon = 40;
        selectedIconView.setBackgroundResource(R.mipmap.ic_cat_40);
    }

    /**
     * Runs when OK is pressed in the new-category dialog. The dialog is cancelled first, so it
     * also closes when the name is blank. A blank name inserts nothing and does not notify the
     * host.
     */
    private void insertCategory(AlertDialog categoryDialog, EditText categoryName, View view) {
        categoryDialog.cancel();
        String name = categoryName.getText().toString();
        // Single quotes become "´" because the name is placed between single quotes in the INSERT
        // text below. loadCategories turns "´" back into "'" for display.
        name = name.replace("'", "´");
        // Whitespace-only input counts as blank, but a non-blank name is stored with its
        // surrounding spaces kept.
        if (!name.trim().equals("")) {

            // One timestamp serves as both the new codcat and the timestamp column, so two
            // categories added within the same second get identical values.
            Date systemDate = new Date();

            // Locale.US keeps the 14 digits of yyyyMMddHHmmss in ASCII whatever the device locale
            // is, so the code stays a plain numeric string.
            SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String newTimeStamp = timestamp.format(systemDate);

            SQLiteDatabase bd;
            int lastPosition;

            bd = DatabaseManager.getInstance().openDatabase();

            Cursor c;
            // Only live rows are counted: deleted ones keep posicion 0, so 5 rows with 2 deleted
            // gives posicion 4, right after the live 1..3 that moveCategory relies on.
            c = bd.rawQuery("SELECT codcat FROM Categorias WHERE isDel = 'false'", null);
            // The new row goes after the live rows: with 3 live categories it is stored with
            // posicion 4, and it appears last in loadCategories.
            lastPosition = c.getCount();

            // Every value, posicion and icono included, is written as quoted text, and isDel is
            // the text 'false', which is the form both queries in this class filter on.
            bd.execSQL("INSERT INTO Categorias (codcat, posicion, categoria, timestamp, icono, isDel) VALUES ('"
                    + newTimeStamp + "', '" + (lastPosition + 1) + "', '" + name + "', '" + newTimeStamp + "', '" + selectedIcon + "', 'false')");

            // Closed only after the insert has run, then the database is released so that the
            // openDatabase call above is paired.
            c.close();
            DatabaseManager.getInstance().closeDatabase();
            // Reached only after a row was inserted; blank names skip this flag.
            RecipeUtils.setSincroFlag(getActivity());

            // The host receives the name with "´" turned back into "'", so a name that really
            // contained "´" arrives with "'" instead.
            actionListener.onAction(newTimeStamp, name.replace("´", "'"), "new", null);
        }
    }

    /**
     * Builds the adapter from the database, restores the saved scroll state, and attaches drag and
     * click handlers. The state is restored after setAdapter because restoring it on an empty list
     * would have no rows to place.
     */
    private void setupList() {

        ArrayList<PhotoEntry> categories = loadCategories();

        listView.setAdapter(new CategoryAdapter(getActivity(), categories));
        if (listState != null) {
            listView.onRestoreInstanceState(listState);
        }
        // Drag handlers exist only on ClsDragNDropListView; any other ListView from the layout
        // still shows and opens categories but cannot be reordered.
        if (listView instanceof ClsDragNDropListView) {
            ((ClsDragNDropListView) listView).setDropListener(dropListener);
            ((ClsDragNDropListView) listView).setRemoveListener(removeListener);
            ((ClsDragNDropListView) listView).setDragListener(dragListener);
        }

        listView.setOnItemClickListener(this::onCategoryClick);
    }

    /**
     * getView() is non-null only after onCreateView has returned, which is why this is called from
     * onViewCreated.
     */
    private void bindViews() {
        listView = getView().findViewById(R.id.LstCategorias);
        fabAdd = getView().findViewById(R.id.FabAdd);
    }

    /**
     * Builds and shows the search dialog colored by theme; the keyboard's Done action and the OK
     * button both end in submitSearch.
     */
    private void showSearchDialog() {

        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        View dialogo = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_busca_recetas, null);

        LinearLayout dialogBody = dialogo.findViewById(R.id.BuscarDialog);
        LinearLayout dialogHeader = dialogo.findViewById(R.id.LayoutCabe);

        // Only themes 1 to 6 have a case; any other value keeps the colors defined in
        // dialog_busca_recetas.
        switch (theme) {

            case 1:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MaderBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PapelBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PergaBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.LibreBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MarmoBod));

                break;
        }

        TextView title = dialogo.findViewById(R.id.TitDialog);
        title.setTextSize(textSize + 1);
        EditText txtBuscar = dialogo.findViewById(R.id.TxtBuscar);
        txtBuscar.setTextSize(textSize);

        FloatingActionButton okButton = dialogo.findViewById(R.id.FabOk);

        bld.setView(dialogo);
        AlertDialog searchDialog = bld.create();
        searchDialog.show();

        txtBuscar.setOnEditorActionListener((v, actionId, event) -> {

            // Done on the keyboard is forwarded to the OK button so both paths run the same submit
            // code. Returning false leaves the default editor handling in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                okButton.performClick();
            }

            return false;
        });

        // The handler refers to searchDialog, so it is set once the dialog object exists;
        // submitSearch closes it.
        okButton.setOnClickListener(view -> this.submitSearch(searchDialog, txtBuscar, view));
    }

    /**
     * Runs on every onViewCreated and must precede setupList, whose loadCategories calls
     * DatabaseManager.getInstance().openDatabase().
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance(new database.ActivityTask(getActivity()));
    }

    /**
     * getArguments() must be non-null when this runs; a bundle without "STS" leaves listState
     * null, and then setupList skips the restore.
     */
    private void restoreState() {
        listState = getArguments().getParcelable("STS");
    }

    /**
     * An empty or blank term is still sent to the host. Unlike insertCategory, the "´" replacement
     * is not reversed before the callback.
     */
    private void submitSearch(AlertDialog searchDialog, EditText txtBuscar, View view) {
        searchDialog.cancel();
        String searchTerm = txtBuscar.getText().toString();
        searchTerm = searchTerm.replace("'", "´");
        // "buscar" is passed as both code and action. The search term goes in the name slot.
        actionListener.onAction("buscar", searchTerm, "buscar", null);
    }

    /**
     * Both numeric preferences are stored as strings and parsed with Integer.parseInt, so a stored
     * value that is not a number throws NumberFormatException here. The FAB coloring needs fabAdd,
     * so this must follow bindViews.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        theme = Integer.parseInt(sharedPref.getString("temaApp", "1"));
        textSize = Integer.parseInt(sharedPref.getString("tamanoTexto", "16"));
        vibrateOnDrag = sharedPref.getBoolean("IsVibrateDrag", true);

        RecipeUtils.setFabColor(getActivity(), theme, fabAdd);
        // Without this, the fragment's onCreateOptionsMenu is not called and the search menu item
        // never appears.
        setHasOptionsMenu(true);
    }

    private void onFabClick(View view) {
        showNewCategoryDialog();
    }

    /**
     * The snapshot taken here is sent with "select" so the host can later pass it back under "STS"
     * and reopen the list at the same scroll position.
     */
    private void onCategoryClick(AdapterView<?> parentView, View view, int position, long id) {
        PhotoEntry selectedEntry = (PhotoEntry) listView.getItemAtPosition(position);

        listState = listView.onSaveInstanceState();

        actionListener.onAction(selectedEntry.getCodcat(), selectedEntry.getCategoria(), "select", listState);
    }

    /**
     * Builds and shows the new-category dialog colored by theme, connects the 40 icon tiles to
     * their pickIconN handlers, and routes OK to insertCategory.
     */
    private void showNewCategoryDialog() {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        View dialogo = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_categorias_nueva, null);

        LinearLayout dialogBody = dialogo.findViewById(R.id.NuevaCatDialog);
        LinearLayout dialogHeader = dialogo.findViewById(R.id.LayoutCabe);

        switch (theme) {

            case 1:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MaderBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PapelBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PergaBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.LibreBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                dialogHeader.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                dialogBody.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }

        TextView title = dialogo.findViewById(R.id.TitDialog);
        title.setTextSize(textSize + 1);
        ImageView selectedIconView = dialogo.findViewById(R.id.IconoCat);
        // Reset so an icon picked in an earlier dialog does not carry over. The preview image is
        // not set here, so it shows whatever the layout sets until a tile is tapped.
        selectedIcon = 1;
        EditText categoryName = dialogo.findViewById(R.id.Categoria);
        categoryName.setTextSize(textSize);

        LinearLayout icono_01 = dialogo.findViewById(R.id.Icono_01);
        LinearLayout icono_02 = dialogo.findViewById(R.id.Icono_02);
        LinearLayout icono_03 = dialogo.findViewById(R.id.Icono_03);
        LinearLayout icono_04 = dialogo.findViewById(R.id.Icono_04);
        LinearLayout icono_05 = dialogo.findViewById(R.id.Icono_05);
        LinearLayout icono_06 = dialogo.findViewById(R.id.Icono_06);
        LinearLayout icono_07 = dialogo.findViewById(R.id.Icono_07);
        LinearLayout icono_08 = dialogo.findViewById(R.id.Icono_08);
        LinearLayout icono_09 = dialogo.findViewById(R.id.Icono_09);
        LinearLayout icono_10 = dialogo.findViewById(R.id.Icono_10);

        LinearLayout icono_11 = dialogo.findViewById(R.id.Icono_11);
        LinearLayout icono_12 = dialogo.findViewById(R.id.Icono_12);
        LinearLayout icono_13 = dialogo.findViewById(R.id.Icono_13);
        LinearLayout icono_14 = dialogo.findViewById(R.id.Icono_14);
        LinearLayout icono_15 = dialogo.findViewById(R.id.Icono_15);
        LinearLayout icono_16 = dialogo.findViewById(R.id.Icono_16);
        LinearLayout icono_17 = dialogo.findViewById(R.id.Icono_17);
        LinearLayout icono_18 = dialogo.findViewById(R.id.Icono_18);
        LinearLayout icono_19 = dialogo.findViewById(R.id.Icono_19);
        LinearLayout icono_20 = dialogo.findViewById(R.id.Icono_20);

        LinearLayout icono_21 = dialogo.findViewById(R.id.Icono_21);
        LinearLayout icono_22 = dialogo.findViewById(R.id.Icono_22);
        LinearLayout icono_23 = dialogo.findViewById(R.id.Icono_23);
        LinearLayout icono_24 = dialogo.findViewById(R.id.Icono_24);
        LinearLayout icono_25 = dialogo.findViewById(R.id.Icono_25);
        LinearLayout icono_26 = dialogo.findViewById(R.id.Icono_26);
        LinearLayout icono_27 = dialogo.findViewById(R.id.Icono_27);
        LinearLayout icono_28 = dialogo.findViewById(R.id.Icono_28);
        LinearLayout icono_29 = dialogo.findViewById(R.id.Icono_29);
        LinearLayout icono_30 = dialogo.findViewById(R.id.Icono_30);

        LinearLayout icono_31 = dialogo.findViewById(R.id.Icono_31);
        LinearLayout icono_32 = dialogo.findViewById(R.id.Icono_32);
        LinearLayout icono_33 = dialogo.findViewById(R.id.Icono_33);
        LinearLayout icono_34 = dialogo.findViewById(R.id.Icono_34);
        LinearLayout icono_35 = dialogo.findViewById(R.id.Icono_35);
        LinearLayout icono_36 = dialogo.findViewById(R.id.Icono_36);
        LinearLayout icono_37 = dialogo.findViewById(R.id.Icono_37);
        LinearLayout icono_38 = dialogo.findViewById(R.id.Icono_38);
        LinearLayout icono_39 = dialogo.findViewById(R.id.Icono_39);
        LinearLayout icono_40 = dialogo.findViewById(R.id.Icono_40);
        FloatingActionButton okButton = dialogo.findViewById(R.id.FabOk);

        bld.setView(dialogo);
        AlertDialog categoryDialog = bld.create();
        Window window = categoryDialog.getWindow();
        // Applied before show() so the window opens with the keyboard state left as it was.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        categoryDialog.show();
        // Each tile maps to the pickIconN with the same number: Icono_01 to pickIcon1 up to
        // Icono_40 to pickIcon40, and every one shares the same preview view.
        icono_01.setOnClickListener(view1 -> this.pickIcon1(selectedIconView, view1));
        icono_02.setOnClickListener(view1 -> this.pickIcon2(selectedIconView, view1));
        icono_03.setOnClickListener(view1 -> this.pickIcon3(selectedIconView, view1));
        icono_04.setOnClickListener(view1 -> this.pickIcon4(selectedIconView, view1));
        icono_05.setOnClickListener(view1 -> this.pickIcon5(selectedIconView, view1));
        icono_06.setOnClickListener(view1 -> this.pickIcon6(selectedIconView, view1));
        icono_07.setOnClickListener(view1 -> this.pickIcon7(selectedIconView, view1));
        icono_08.setOnClickListener(view1 -> this.pickIcon8(selectedIconView, view1));
        icono_09.setOnClickListener(view1 -> this.pickIcon9(selectedIconView, view1));
        icono_10.setOnClickListener(view1 -> this.pickIcon10(selectedIconView, view1));

        icono_11.setOnClickListener(view1 -> this.pickIcon11(selectedIconView, view1));
        icono_12.setOnClickListener(view1 -> this.pickIcon12(selectedIconView, view1));
        icono_13.setOnClickListener(view1 -> this.pickIcon13(selectedIconView, view1));
        icono_14.setOnClickListener(view1 -> this.pickIcon14(selectedIconView, view1));
        icono_15.setOnClickListener(view1 -> this.pickIcon15(selectedIconView, view1));
        icono_16.setOnClickListener(view1 -> this.pickIcon16(selectedIconView, view1));
        icono_17.setOnClickListener(view1 -> this.pickIcon17(selectedIconView, view1));
        icono_18.setOnClickListener(view1 -> this.pickIcon18(selectedIconView, view1));
        icono_19.setOnClickListener(view1 -> this.pickIcon19(selectedIconView, view1));
        icono_20.setOnClickListener(view1 -> this.pickIcon20(selectedIconView, view1));

        icono_21.setOnClickListener(view1 -> this.pickIcon21(selectedIconView, view1));
        icono_22.setOnClickListener(view1 -> this.pickIcon22(selectedIconView, view1));
        icono_23.setOnClickListener(view1 -> this.pickIcon23(selectedIconView, view1));
        icono_24.setOnClickListener(view1 -> this.pickIcon24(selectedIconView, view1));
        icono_25.setOnClickListener(view1 -> this.pickIcon25(selectedIconView, view1));
        icono_26.setOnClickListener(view1 -> this.pickIcon26(selectedIconView, view1));
        icono_27.setOnClickListener(view1 -> this.pickIcon27(selectedIconView, view1));
        icono_28.setOnClickListener(view1 -> this.pickIcon28(selectedIconView, view1));
        icono_29.setOnClickListener(view1 -> this.pickIcon29(selectedIconView, view1));
        icono_30.setOnClickListener(view1 -> this.pickIcon30(selectedIconView, view1));
        icono_31.setOnClickListener(view1 -> this.pickIcon31(selectedIconView, view1));
        icono_32.setOnClickListener(view1 -> this.pickIcon32(selectedIconView, view1));
        icono_33.setOnClickListener(view1 -> this.pickIcon33(selectedIconView, view1));
        icono_34.setOnClickListener(view1 -> this.pickIcon34(selectedIconView, view1));
        icono_35.setOnClickListener(view1 -> this.pickIcon35(selectedIconView, view1));
        icono_36.setOnClickListener(view1 -> this.pickIcon36(selectedIconView, view1));
        icono_37.setOnClickListener(view1 -> this.pickIcon37(selectedIconView, view1));
        icono_38.setOnClickListener(view1 -> this.pickIcon38(selectedIconView, view1));
        icono_39.setOnClickListener(view1 -> this.pickIcon39(selectedIconView, view1));
        icono_40.setOnClickListener(view1 -> this.pickIcon40(selectedIconView, view1));

        // insertCategory cancels this dialog itself, whether or not the name is saved.
        okButton.setOnClickListener(view1 -> insertCategory(categoryDialog, categoryName, view1));
    }

    /**
     * Reads all non-deleted categories ordered by posicion and runs one more query per category to
     * count its non-deleted recipes, so 10 categories mean 11 queries against one open database.
     */
    private ArrayList<PhotoEntry> loadCategories() {

        ArrayList<PhotoEntry> categories = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

       String sql = "SELECT codcat, categoria, icono FROM Categorias WHERE isDel = 'false' ORDER BY posicion";
        Cursor c = db.rawQuery(sql, null);

        // With no matching rows, moveToFirst fails and an empty list is returned, giving an empty
        // screen rather than an error.
        if (c.moveToFirst()) {

            PhotoEntry itemCategorias;

            do {
                itemCategorias = new PhotoEntry();
                String codigoCat = c.getString(0);
                itemCategorias.setCodcat(c.getString(0));
                // Reverses the "'" to "´" replacement made by insertCategory, so the list shows
                // the name as typed.
                itemCategorias.setCategoria(c.getString(1).replace("´", "'"));
                // icono is stored as text and parsed here, so a row whose icono is not a number
                // throws NumberFormatException.
                itemCategorias.setIcono(Integer.parseInt(c.getString(2)));

                Cursor q;
                q = db.rawQuery("SELECT codcat FROM Recetas WHERE codcat = '" + codigoCat + "' AND isDel = 'false'", null);
                // The count label is the tituloRec string, a space, then the count; 3 recipes give
                // tituloRec followed by " 3".
                String texto = getString(R.string.tituloRec) + " " + q.getCount();
                // Each inner cursor is closed inside the loop, so only the outer cursor c stays
                // open while the rows are walked.
                q.close();

                itemCategorias.setRecipeCountText(texto);

                categories.add(itemCategorias);

            } while (c.moveToNext());
        }
        // Closed after the loop so the inner count queries can still use db; closeDatabase pairs
        // the openDatabase at the top.
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return categories;
    }

    /**
     * Dropping the reference to the host lets later callbacks, such as a dialog button pressed
     * after detach, reach the no-op instead.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        actionListener = DEFAULT_CALLBACK;
    }

    /**
     * Only the BuscaRecetas item opens a dialog here; every item, handled or not, is still passed
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.BuscaRecetas) {
            showSearchDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order is required: the database must be initialized before setupList queries it,
     * restoreState must precede setupList, and bindViews must precede both loadPreferences and
     * setupList, which use fabAdd and listView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDatabase();
        restoreState();
        bindViews();

        loadPreferences();

        setupList();

        setupFab();
    }

    /**
     * The host activity must implement CategoryActionListener; if it does not, the fragment fails
     * here with IllegalStateException instead of later at a callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof CategoryActionListener) {
            actionListener = (CategoryActionListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    /**
     * Runs because loadPreferences called setHasOptionsMenu(true); it adds the items of
     * menu_categorias, including BuscaRecetas.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_categorias, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Has the same signature as CategoryActionListener.onAction so that DEFAULT_CALLBACK can refer
     * to it as a method reference.
     */
    private static void noOpCallback(String code, String name, String action, Parcelable listState) {
        // No-op intentional
    }

    /**
     * The button always opens a new dialog through onFabClick; it keeps no state of its own.
     */
    private void setupFab() {
        fabAdd.setOnClickListener(view -> {
            onFabClick(view);
        });
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categorias, container, false);
    }
}
