/*
 * Every screen is placed in FrgMain by one of two paths: showRoot clears the back stack and
 * replaces the container, so a drawer choice starts fresh, while showOnTop replaces it and records
 * the change, so Back returns. The fragments call back through the listener interfaces this
 * activity implements. Before a deeper screen opens, keepListState or keepCloudList writes the
 * scroll state, and for cloud lists the mode VER, into the current fragment's arguments, so they
 * are there when Back shows that fragment again. Drawer rows and their actions are kept in two
 * lists indexed alike by the clicked position.
 */
package com.lorridex.misrecetas;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lorridex.misrecetas.trial.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The launcher activity: a navigation drawer with the app's screens beside one container, FrgMain,
 * where the screens' fragments are shown. It opens on the local categories. Language and theme are
 * applied as ActivityImagenes applies them.
 */
public class ActivityPrincipal extends AppCompatActivity
        implements CategoriesFragment2.CategoryActionListener, CategoryListFragment.CategoryActionListener,
        MainSettingsFragment.OnPreferenceSelectedListener,
        CategoriesFragment.CategorySelectionListener, CloudCategoryFragment.CategorySelectedListener,
        CloudRecipeFragment.RecipeLoadListener {

    private DrawerLayout drawerLayout;
    /**
     * addDrawerRow fills drawerRows and drawerActions together, so row i of the adapter runs
     * action i; adding to only one list would shift every later click.
     */
    private final ArrayList<IndexedLabel> drawerRows = new ArrayList<>();
    private final ArrayList<Runnable> drawerActions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language is set before super.onCreate and before addDrawerRow reads any string; the
        // theme is applied only after the content view exists.
        ActivityImagenes.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        ActivityImagenes.applyTheme(this);

        drawerLayout = findViewById(R.id.DrawerLayout);
        addDrawerRow(R.string.titDrawer1, R.mipmap.ic_drawer_recetas, this::showCategories);
        addDrawerRow(R.string.titDrawer2, R.mipmap.ic_drawer_nube, this::showCloudCategories);
        addDrawerRow(R.string.titDrawer3, R.mipmap.ic_drawer_backup, this::showBackup);
        addDrawerRow(R.string.titDrawer4, R.mipmap.ic_drawer_temporizador, this::showTimer);
        addDrawerRow(R.string.titDrawer5, R.mipmap.ic_drawer_ajustes, this::showSettings);
        ListView drawerList = findViewById(R.id.LstDrawer);
        drawerList.setAdapter(new DrawerAdapter(this, drawerRows));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            // The clicked position indexes drawerActions directly; the drawer is closed first,
            // then the screen switches.
            drawerActions.get(position).run();
        });

        // Only on a fresh start: after recreation the fragment manager restores the last screen
        // and back stack, and adding categories again would replace the restored screen.
        if (savedInstanceState == null) {
            showCategories();
        }
    }

    private void addDrawerRow(int label, int icon, Runnable action) {
        IndexedLabel row = new IndexedLabel();
        row.setLabel(getString(label));
        row.setIcon(icon);
        drawerRows.add(row);
        drawerActions.add(action);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows a screen as the root of the container, dropping the screens stacked on it. */
    private void showRoot(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, so the replace below
        // lands on an empty stack and the new screen is the root.
        getSupportFragmentManager().popBackStackImmediate(null,
                androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.FrgMain, fragment).commit();
    }

    private void showCategories() {
        // An empty Bundle still gives the fragment non-null arguments, which keepListState needs
        // in order to store the scroll state.
        showRoot(new CategoriesFragment2(), new Bundle());
    }

    private void showBackup() {
        showRoot(new BackupFragment(), new Bundle());
    }

    /** "select"/"new" open the category code (its codcat) named name; with code "buscar", name is searched. */
    @Override
    public void onAction(String code, String name, String action, Parcelable listState) {
        // The current list's scroll state is stored first so Back restores it; action is not read,
        // and the new list opens with a null STS.
        keepListState(listState);
        showCategory(code, name, null);
    }

    /** "select" opens the recipe recipeCode (its two parts); "update" and "eliminada" show the category again, or the next one. */
    @Override
    public void onCategoryAction(String categoryCode, String recipeCode, String name, String action, Parcelable state) {
        // Any other action pops the top screen first; the category list is then reopened with the
        // passed state only when categoryCode is not null, otherwise the screen below stays.
        if (action.equals("select")) {
            keepListState(state);
            Bundle args = new Bundle();
            args.putString("COD", recipeCode);
            showOnTop(new RecipeFragment(), args);
        } else {
            getSupportFragmentManager().popBackStackImmediate();
            if (categoryCode != null) {
                showCategory(categoryCode, name, state);
            }
        }
    }

    private void showCategory(String code, String name, Parcelable state) {
        Bundle args = new Bundle();
        args.putString("COD", code);
        args.putString("CAT", name);
        // STS may be null: a list opened from onAction gets none.
        args.putParcelable("STS", state);
        showOnTop(new CategoryListFragment(), args);
    }

    /** Shows a screen over the current one; Back returns to it. */
    private void showOnTop(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // addToBackStack(null) records this replace, so Back undoes it and shows the previous
        // fragment with its arguments.
        getSupportFragmentManager().beginTransaction().replace(R.id.FrgMain, fragment)
                .addToBackStack(null).commit();
    }

    /** The current screen gets its list's scroll state back as "STS" when Back shows it again. */
    private void keepListState(Parcelable listState) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.FrgMain);
        // Nothing is kept when there is no fragment or it has no arguments; every fragment this
        // activity shows is created with a Bundle.
        if (current != null && current.getArguments() != null) {
            current.getArguments().putParcelable("STS", listState);
        }
    }

    // Settings: the root screen from the drawer; its entries open the sub-screens above it, so Back
    // returns to the root.
    private void showSettings() {
        showRoot(new MainSettingsFragment(), new Bundle());
    }

    @Override
    public void onPreferenceSelected(String key) {
        Fragment screen;
        // Keys not listed do nothing, so a new settings entry needs a case here to open.
        switch (key) {
            case "generales": screen = new GeneralPrefsFragment(); break;
            case "opciones": screen = new SettingsFragment(); break;
            case "autoBack": screen = new AutoBackupFragment(); break;
            case "sincroniza": screen = new SincroPreferenceFragment(); break;
            default: return;
        }
        showOnTop(screen, new Bundle());
    }

    // botAtras "1": Back leaves the app; "0": Back returns to the previous screen.
    @Override
    public void onBackPressed() {
        // The preference is stored as a string; any value other than "1", including the default
        // "0", keeps normal Back behaviour.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("botAtras", "0").equals("1")) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    // isSincroExit: a sync with Dropbox runs when the app is left.
    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed only to be recreated, as on
        // rotation, so the broadcast goes out only when it really ends.
        if (isFinishing() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isSincroExit", false)) {
            sendBroadcast(new Intent(this, ReceiverSincroniza.class));
        }
        super.onDestroy();
    }

    // Cloud recipes: the categories (from the drawer), a category's recipes, a recipe. The list left
    // keeps MOD "VER" and its scroll state, so Back shows it from its table without downloading again.
    private void showCloudCategories() {
        Bundle args = new Bundle();
        // IDI is the device language code in capitals, for example "ES" for a Spanish locale;
        // Locale.US keeps the upper-casing the same whatever the device locale.
        args.putString("IDI", getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.US));
        // INI marks a list opened fresh; keepCloudList switches it to VER once another screen is
        // put on top.
        args.putString("MOD", "INI");
        showRoot(new CategoriesFragment(), args);
    }

    @Override
    public void onCloudCategorySelected(String idioma, String tCat, String tCodCat, Parcelable listState) {
        // The category list is marked before leaving it, together with the language it was shown
        // in.
        keepCloudList(idioma, listState);
        Bundle args = new Bundle();
        args.putString("IDI", idioma);
        args.putString("CAT", tCat);
        args.putString("COD", tCodCat);
        args.putString("MOD", "INI");
        showOnTop(new CloudCategoryFragment(), args);
    }

    @Override
    public void onCloudRecipeSelected(String code, String userCode, String title, Parcelable state) {
        // A null language keeps the list's existing IDI, since this callback carries none.
        keepCloudList(null, state);
        Bundle args = new Bundle();
        args.putString("COD", code);
        args.putString("USR", userCode);
        args.putString("TIT", title);
        showOnTop(new CloudRecipeFragment(), args);
    }

    /** A recipe that could not be loaded goes back to its list. */
    @Override
    public void onLoadFailed() {
        // popBackStack runs asynchronously, unlike the Immediate pops above, so the list returns
        // once the pending transaction has run.
        getSupportFragmentManager().popBackStack();
    }

    private void keepCloudList(String idioma, Parcelable state) {
        // Expects a fragment with arguments in FrgMain; the cloud lists are always created here
        // with a Bundle, so getArguments is not null for them.
        Bundle args = getSupportFragmentManager().findFragmentById(R.id.FrgMain).getArguments();
        args.putString("MOD", "VER");
        args.putParcelable("STS", state);
        if (idioma != null) {
            args.putString("IDI", idioma);
        }
    }

    /** The kitchen timer is an activity of its own. */
    private void showTimer() {
        // The timer is started as an activity of its own, so the fragment back stack is left
        // untouched.
        startActivity(new Intent(this, ActivityTemporizador.class));
    }
}
