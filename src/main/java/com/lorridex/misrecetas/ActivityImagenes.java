/*
 * Hosts the image screens for one code read from the starting intent's COD extra, and swaps a list
 * fragment, an edit fragment and a new-image fragment in response to their callbacks. Whether the
 * layout has a FrgMainDer container decides the mode. With it, the list stays in FrgMainIzq and
 * edit or new screens go to FrgMainDer. Without it, every screen replaces the one in FrgMainIzq.
 * The list's saved state comes in through onImageAction and goes back as STS whenever the list is
 * rebuilt.
 */
package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorridex.misrecetas.trial.R;

import java.util.Locale;

import database.ActivityTask;
import database.DatabaseManager;

public class ActivityImagenes extends AppCompatActivity
        implements ImagesFragment.OnImageActionListener,
        EditImageFragment.EditCallback,
        NewImageFragment.NewCallback {

    /**
     * Photo code sent as FOT to the edit screen: the recipe code for the main image, otherwise the
     * code given by the list.
     */
    private String selectedPhotoCode;
    /**
     * Kind sent as TIP to the edit screen, either "principal" or "otras".
     */
    private String imageType;
    /**
     * Read from the COD extra and sent as COD to every fragment; it is null if the extra is
     * absent.
     */
    private String recipeCode;
    /**
     * Last state handed in by the list through onImageAction. It stays null until then, so the
     * first list gets a null STS.
     */
    private Parcelable savedState;

    @SuppressLint("SourceLockedOrientationActivity")
    private void lockOrientation() {
        // Pins the activity to the orientation it has now, so turning the device no longer changes
        // it. An undefined orientation falls back to NOSENSOR.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /** Also applied by ActivityPrincipal, so both screens follow lengua alike. */
    static void applyLanguage(AppCompatActivity activity) {
        // Reads the default shared preferences, the same store that applyTheme reads.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored value "00", which is also the default when nothing is stored, means follow
        // the device's language.
        String lang = preference.getString("lengua", "00");
        if (lang.equals("00")) {
            lang = Locale.getDefault().getLanguage();
        }

        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        Locale locale = new Locale(lang);
        // The configuration is only rewritten when the wanted locale differs from the current one.
        if (!config.locale.equals(locale)) {
            config.setLocale(locale);
            res.updateConfiguration(config, null);
        }
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    /** Also applied by ActivityPrincipal, so both screens follow temaApp alike. */
    static void applyTheme(AppCompatActivity activity) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored value is parsed as an int, so a non-numeric value throws
        // NumberFormatException. Numbers outside 1 to 6 match no case and leave the window
        // background as it was.
        int theme = Integer.parseInt(preference.getString("temaApp", "1"));

        // orient 1 means landscape and picks the _land variant of each background; every other
        // orientation uses the plain one.
        int orient = 0;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orient = 1;
        }
        ActionBar ab = activity.getSupportActionBar();
        // Without a support action bar, its styling is skipped and only the window is changed.
        if (ab != null) {
            // The action bar gets a fixed color drawable and the up button that
            // onOptionsItemSelected handles.
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#30000000")));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Window w = activity.getWindow();
        // Drawing system bar backgrounds must be on, and translucent status off, for the bar
        // colors set next to take effect. Both bars then share the Navbar color.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.setStatusBarColor(ContextCompat.getColor(activity, R.color.Navbar));
        w.setNavigationBarColor(ContextCompat.getColor(activity, R.color.Navbar));

        switch (theme) {
            case 1:
                if (orient == 0) {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_madera);
                } else {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_madera_land);
                }
                break;
            case 2:
                if (orient == 0) {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_papel);
                } else {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_papel_land);
                }
                break;
            case 3:
                if (orient == 0) {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_pergamino);
                } else {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_pergamino_land);
                }
                break;
            case 4:
                if (orient == 0) {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_viejo);
                } else {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_viejo_land);
                }
                break;
            case 5:
                if (orient == 0) {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_libreta);
                } else {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_libreta_land);
                }
                break;
            case 6:
                if (orient == 0) {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_marmol);
                } else {
                    w.setBackgroundDrawableResource(R.mipmap.fondo_marmol_land);
                }
        }
    }

    private void initDatabase() {
        // Each onCreate hands DatabaseManager a new ActivityTask built on this activity.
        DatabaseManager.initializeInstance(new ActivityTask(this));
    }

    /**
     * Back from the edit screen. In two-pane mode the right pane is emptied and the list stays. In
     * one-pane mode the list is rebuilt in FrgMainIzq with its saved state and the izquierda
     * slide.
     */
    private void refreshEditPane() {
        if (findViewById(R.id.FrgMainDer) != null) {
            if (getSupportFragmentManager().findFragmentById(R.id.FrgMainDer) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.FrgMainDer)).commit();
            }
        } else {
            Bundle args = new Bundle();
            args.putParcelable("STS", savedState);
            args.putString("COD", recipeCode);
            Fragment nuevoFragmento = new ImagesFragment();
            nuevoFragmento.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.izquierda_1, R.animator.izquierda_2);
            transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
            transaction.commit();
        }
    }

    /**
     * Same steps as refreshEditPane, used when the back key leaves the new-image screen.
     */
    private void refreshNewPane() {
        if (findViewById(R.id.FrgMainDer) != null) {
            if (getSupportFragmentManager().findFragmentById(R.id.FrgMainDer) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.FrgMainDer)).commit();
            }
        } else {
            Bundle args = new Bundle();
            args.putParcelable("STS", savedState);
            args.putString("COD", recipeCode);
            Fragment nuevoFragmento = new ImagesFragment();
            nuevoFragmento.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.izquierda_1, R.animator.izquierda_2);
            transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
            transaction.commit();
        }
    }

    /**
     * Puts a fresh list in FrgMainIzq with a fade and, in two-pane mode, empties FrgMainDer in a
     * separate transaction.
     */
    private void showListFragment() {
        Bundle args = new Bundle();
        args.putParcelable("STS", savedState);
        args.putString("COD", recipeCode);
        Fragment nuevoFragmento = new ImagesFragment();
        nuevoFragmento.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
        transaction.commit();
        // One-pane layouts have no FrgMainDer, so the lookup fails and the removal is skipped.
        if (findViewById(R.id.FrgMainDer) != null) {
            if (getSupportFragmentManager().findFragmentById(R.id.FrgMainDer) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.FrgMainDer)).commit();
            }
        }
    }

    @Override
    public void onImageAction(String photoCode, String selection, Parcelable state) {
        // The list's position is kept, so the list rebuilt afterwards opens where it was left.
        savedState = state;
        // For the main image, FOT carries the recipe code, which names its file, with TIP
        // "principal". An unknown selection does nothing, and a null one throws.
        if (selection.equals("selectPri")) {
            selectedPhotoCode = recipeCode;
            imageType = "principal";
            // In two-pane mode the edit screen fades into FrgMainDer beside the list. In one-pane
            // mode it slides in with derecha over the list in FrgMainIzq.
            if (findViewById(R.id.FrgMainDer) != null) {
                Bundle args = new Bundle();
                args.putString("COD", recipeCode);
                args.putString("TIP", imageType);
                args.putString("FOT", selectedPhotoCode);
                Fragment nuevoFragmento = new EditImageFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.replace(R.id.FrgMainDer, nuevoFragmento);
                transaction.commit();
            } else {
                Bundle args = new Bundle();
                args.putString("COD", recipeCode);
                args.putString("TIP", imageType);
                args.putString("FOT", selectedPhotoCode);
                Fragment nuevoFragmento = new EditImageFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.derecha_1, R.animator.derecha_2);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            }
        }

        // The three checks are separate ifs, but a selection equals at most one of the strings, so
        // at most one screen is opened.
        if (selection.equals("selectOtr")) {
            // For other images, FOT carries the photo code given by the list, with TIP "otras".
            selectedPhotoCode = photoCode;
            imageType = "otras";
            if (findViewById(R.id.FrgMainDer) != null) {
                Bundle args = new Bundle();
                args.putString("COD", recipeCode);
                args.putString("TIP", imageType);
                args.putString("FOT", selectedPhotoCode);
                Fragment nuevoFragmento = new EditImageFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.replace(R.id.FrgMainDer, nuevoFragmento);
                transaction.commit();
            } else {
                Bundle args = new Bundle();
                args.putString("COD", recipeCode);
                args.putString("TIP", imageType);
                args.putString("FOT", selectedPhotoCode);
                Fragment nuevoFragmento = new EditImageFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.derecha_1, R.animator.derecha_2);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            }
        }

        // The new-image screen gets only COD, with no TIP or FOT.
        if (selection.equals("nueva")) {
            if (findViewById(R.id.FrgMainDer) != null) {
                Bundle args = new Bundle();
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new NewImageFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.replace(R.id.FrgMainDer, nuevoFragmento);
                transaction.commit();
            } else {
                Bundle args = new Bundle();
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new NewImageFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.derecha_1, R.animator.derecha_2);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            }
        }
    }

    @Override
    public void onNewResult(String action, String photoCode) {
        // Handles the new-image screen's result. An action other than "update" or "exit" does
        // nothing, and a null action throws.
        if (action.equals("update")) {
            selectedPhotoCode = photoCode;
            imageType = "otras";
            // In two-pane mode the new screen is removed and the list is rebuilt with a fade. In
            // one-pane mode the list slides back in with izquierda in place of the new screen.
            if (findViewById(R.id.FrgMainDer) != null) {
                if (getSupportFragmentManager().findFragmentById(R.id.FrgMainDer) != null) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.FrgMainDer)).commit();
                }
                Bundle args = new Bundle();
                args.putParcelable("STS", savedState);
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new ImagesFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            } else {
                Bundle args = new Bundle();
                args.putParcelable("STS", savedState);
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new ImagesFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.izquierda_1, R.animator.izquierda_2);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            }
        }

        if (action.equals("exit")) {
            // On "exit" in two-pane mode, only the right pane is removed and the list keeps its
            // current fragment. One-pane mode has to rebuild the list, because the new screen had
            // replaced it.
            if (findViewById(R.id.FrgMainDer) != null) {
                if (getSupportFragmentManager().findFragmentById(R.id.FrgMainDer) != null) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.FrgMainDer)).commit();
                }
            } else {
                Bundle args = new Bundle();
                args.putParcelable("STS", savedState);
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new ImagesFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.izquierda_1, R.animator.izquierda_2);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            }
        }
    }

    @Override
    public void onEditResult(String action) {
        // Both "update" and "eliminada" rebuild the list in either mode, so it shows the change,
        // and two-pane mode removes the edit screen first. Other actions do nothing, and a null
        // action throws.
        if (action.equals("update")) {
            if (findViewById(R.id.FrgMainDer) != null) {
                if (getSupportFragmentManager().findFragmentById(R.id.FrgMainDer) != null) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.FrgMainDer)).commit();
                }
                Bundle args = new Bundle();
                args.putParcelable("STS", savedState);
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new ImagesFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            } else {
                Bundle args = new Bundle();
                args.putParcelable("STS", savedState);
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new ImagesFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.izquierda_1, R.animator.izquierda_2);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            }
        }

        if (action.equals("eliminada")) {
            if (findViewById(R.id.FrgMainDer) != null) {
                if (getSupportFragmentManager().findFragmentById(R.id.FrgMainDer) != null) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.FrgMainDer)).commit();
                }
                Bundle args = new Bundle();
                args.putParcelable("STS", savedState);
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new ImagesFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            } else {
                Bundle args = new Bundle();
                args.putParcelable("STS", savedState);
                args.putString("COD", recipeCode);
                Fragment nuevoFragmento = new ImagesFragment();
                nuevoFragmento.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // After a deletion in one-pane mode, the list fades in while the edit screen
                // leaves with bajar_2 rather than the izquierda slide.
                transaction.setCustomAnimations(android.R.animator.fade_in, R.animator.bajar_2);
                transaction.replace(R.id.FrgMainIzq, nuevoFragmento);
                transaction.commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because later steps look up its containers. loadRecipeCode must
        // come before showInitialFragments, which sends recipeCode as COD.
        setContentView(R.layout.activity_imagenes);
        lockOrientation();
        applyLanguage(this);
        loadRecipeCode();
        initDatabase();
        applyTheme(this);
        showInitialFragments();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean finishActivity = false;
        // Keys other than back return false, so the system handles them as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }

        // ImagenesEdita and ImagenesNueva are looked up as views to tell which screen is showing.
        // Example: in one-pane mode with the edit screen up, refreshEditPane brings back the list
        // and the activity stays open.
        if (findViewById(R.id.ImagenesEdita) != null) {
            refreshEditPane();
        } else {
            finishActivity = true;
        }

        // The activity only closes when neither the edit nor the new image pane is shown
        if (findViewById(R.id.ImagenesNueva) != null) {
            refreshNewPane();
            finishActivity = false;
        }

        if (finishActivity) {
            finish();
        }
        // Back is always consumed here, so the default back handling never runs on top of this.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button, enabled in applyTheme, closes the activity, and the item
        // still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showInitialFragments() {
        // Only the list is shown at start; no edit or new-image screen is opened.
        showListFragment();
    }

    private void loadRecipeCode() {
        // getStringExtra gives null when the intent has no COD extra.
        recipeCode = this.getIntent().getStringExtra("COD");
    }
}
