/*
 * Static one-line wrappers that forward to platform View, WindowManager and transition members on
 * Material Components widgets, so callers reach these newer-API members through one class. Each
 * method returns the widget's value, passes its arguments through unchanged, or writes one field;
 * none adds checks or keeps state. Callers are responsible for any SDK-level check, since none is
 * made before these calls.
 */
package com.solvolio.tvlauncher;

import android.animation.StateListAnimator;
import android.transition.PathMotion;
import android.view.ViewOutlineProvider;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.transition.platform.MaterialContainerTransform;

/**
 * 对较新 API 的视图方法调用的静态封装。
 */
public final class ViewApiHelper {
    /**
     * Translation Z and elevation are read by separate wrappers; in the View API the Z a view is
     * drawn at is their sum.
     */
    public static float getTranslationZ(FloatingActionButton fab) { return fab.getTranslationZ(); }
    public static StateListAnimator getStateListAnimator(FloatingActionButton fab) { return fab.getStateListAnimator(); }
    public static PathMotion getPathMotion(MaterialContainerTransform t) { return t.getPathMotion(); }
    public static WindowInsets getRootWindowInsets(Snackbar.SnackbarLayout v) { return v.getRootWindowInsets(); }
    public static AutofillId getAutofillId(TextInputLayout v) { return v.getAutofillId(); }
    /**
     * Writes the field on the given params object in place; a window only picks it up once those
     * params are applied to it.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) { lp.layoutInDisplayCutoutMode = mode; }
    /**
     * The setOutlineProvider and invalidateOutline overloads are picked by the argument's static
     * type, and each one passes straight through to the same View method.
     */
    public static void setOutlineProvider(AppBarLayout v, ViewOutlineProvider p) { v.setOutlineProvider(p); }
    public static void setTouchscreenBlocksFocus(MaterialToolbar v, boolean b) { v.setTouchscreenBlocksFocus(b); }
    public static void invalidateOutline(Chip v) { v.invalidateOutline(); }
    public static void setOutlineProvider(Chip v, ViewOutlineProvider p) { v.setOutlineProvider(p); }
    public static void setStateListAnimator(FloatingActionButton v, StateListAnimator a) { v.setStateListAnimator(a); }
    public static void invalidateOutline(ShapeableImageView v) { v.invalidateOutline(); }
    public static void setOutlineProvider(ShapeableImageView v, ViewOutlineProvider p) { v.setOutlineProvider(p); }
    public static void setDefaultFocusHighlightEnabled(NavigationBarItemView v, boolean b) { v.setDefaultFocusHighlightEnabled(b); }
    public static void setHandwritingDelegatorCallback(SearchBar v, Runnable r) { v.setHandwritingDelegatorCallback(r); }
    /**
     * The structure and flags go through unchanged; this call and
     * onProvideAutofillVirtualStructure differ only in which View hook they reach.
     */
    public static void onProvideAutofillStructure(TextInputLayout v, ViewStructure s, int f) { v.onProvideAutofillStructure(s, f); }
    public static float getElevation(FloatingActionButton v) { return v.getElevation(); }
    public static void onProvideAutofillVirtualStructure(TextInputLayout v, ViewStructure s, int f) { v.onProvideAutofillVirtualStructure(s, f); }
}
