/*
 * Inflates R.layout.activity_main and holds typed references to its root ConstraintLayout and four
 * views found inside it by id. Both inflate overloads end in bind, which looks the ids up in a
 * fixed order and either builds the binding or throws a NullPointerException naming the first id
 * it could not find.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.dalsanor.android.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final TextView headerSubtitle;

  /**
   * Same object as rootView: bind casts the root itself instead of searching for it, so mainRoot
   * and getRoot() return one view.
   */
  @NonNull
  public final ConstraintLayout mainRoot;

  @NonNull
  public final FragmentContainerView navHost;

  @NonNull
  public final LinearLayout topHeader;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull TextView headerSubtitle,
      @NonNull ConstraintLayout mainRoot, @NonNull FragmentContainerView navHost,
      @NonNull LinearLayout topHeader) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.headerSubtitle = headerSubtitle;
    this.mainRoot = mainRoot;
    this.navHost = navHost;
    this.topHeader = topHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the parent only supplies layout params, and attaching is done by
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so a break out of this labeled block leaves it on the missing
    // view; the success path returns inside the block and never reaches the throw.
    missingId: {
      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, but only after
      // bottom_nav and headerSubtitle have been found.
      ConstraintLayout mainRoot = (ConstraintLayout) rootView;

      id = R.id.nav_host;
      FragmentContainerView navHost = ViewBindings.findChildViewById(rootView, id);
      if (navHost == null) {
        break missingId;
      }

      id = R.id.topHeader;
      LinearLayout topHeader = ViewBindings.findChildViewById(rootView, id);
      if (topHeader == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, headerSubtitle,
          mainRoot, navHost, topHeader);
    }
    // Example: bottom_nav is found but headerSubtitle is absent, so id still holds
    // R.id.headerSubtitle and the message carries that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
