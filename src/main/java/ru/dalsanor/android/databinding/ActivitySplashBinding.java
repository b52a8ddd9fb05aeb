/*
 * Inflates R.layout.activity_splash and exposes its root ConstraintLayout plus two Guidelines, two
 * TextViews and an ImageView, all found by id. Both inflate overloads end in bind, which resolves
 * each required id in a fixed order and throws a NullPointerException naming the first one
 * missing, so a binding exists only if every lookup succeeded.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalsanor.android.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guideBottom;

  @NonNull
  public final Guideline guideTop;

  @NonNull
  public final TextView splashBrand;

  @NonNull
  public final ImageView splashLogo;

  /**
   * Refers to the same object as rootView, because bind assigns it by casting the root rather than
   * by a lookup.
   */
  @NonNull
  public final ConstraintLayout splashRoot;

  @NonNull
  public final TextView splashTagline;

  private ActivitySplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideBottom, @NonNull Guideline guideTop, @NonNull TextView splashBrand,
      @NonNull ImageView splashLogo, @NonNull ConstraintLayout splashRoot,
      @NonNull TextView splashTagline) {
    this.rootView = rootView;
    this.guideBottom = guideBottom;
    this.guideTop = guideTop;
    this.splashBrand = splashBrand;
    this.splashLogo = splashLogo;
    this.splashRoot = splashRoot;
    this.splashTagline = splashTagline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent passed to inflate only supplies layout params, since attaching happens below; a
    // true attachToParent with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // The id variable is set before every lookup, so when a break leaves this block it still holds
    // the id that failed; for example, a missing splashLogo after three successful lookups reports
    // R.id.splashLogo.
    missingId: {
      id = R.id.guideBottom;
      Guideline guideBottom = ViewBindings.findChildViewById(rootView, id);
      if (guideBottom == null) {
        break missingId;
      }

      id = R.id.guideTop;
      Guideline guideTop = ViewBindings.findChildViewById(rootView, id);
      if (guideTop == null) {
        break missingId;
      }

      id = R.id.splashBrand;
      TextView splashBrand = ViewBindings.findChildViewById(rootView, id);
      if (splashBrand == null) {
        break missingId;
      }

      id = R.id.splashLogo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      // Because this cast sits after the splashLogo lookup, a missing guide, brand or logo is
      // reported before a root that is not a ConstraintLayout would fail here with
      // ClassCastException.
      ConstraintLayout splashRoot = (ConstraintLayout) rootView;

      id = R.id.splashTagline;
      TextView splashTagline = ViewBindings.findChildViewById(rootView, id);
      if (splashTagline == null) {
        break missingId;
      }

      return new ActivitySplashBinding((ConstraintLayout) rootView, guideBottom, guideTop,
          splashBrand, splashLogo, splashRoot, splashTagline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
