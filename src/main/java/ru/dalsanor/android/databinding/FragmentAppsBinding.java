/*
 * Inflates R.layout.fragment_apps, whose root is a LinearLayout, and holds references to a
 * RecyclerView, a TextInputEditText, a MaterialCheckBox, a MaterialButton and two TextViews found
 * by id. The inflate overloads feed bind, which resolves each id in order and either returns a
 * fully populated binding or throws a NullPointerException naming the first id that was missing.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import ru.dalsanor.android.R;

public final class FragmentAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton appsClear;

  /**
   * The RecyclerView is handed out as inflated; the binding sets neither an adapter nor a layout
   * manager on it.
   */
  @NonNull
  public final RecyclerView appsList;

  @NonNull
  public final TextView appsReconnectHint;

  @NonNull
  public final TextInputEditText appsSearch;

  @NonNull
  public final TextView appsSelectedCount;

  @NonNull
  public final MaterialCheckBox appsShowSystem;

  private FragmentAppsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton appsClear,
      @NonNull RecyclerView appsList, @NonNull TextView appsReconnectHint,
      @NonNull TextInputEditText appsSearch, @NonNull TextView appsSelectedCount,
      @NonNull MaterialCheckBox appsShowSystem) {
    this.rootView = rootView;
    this.appsClear = appsClear;
    this.appsList = appsList;
    this.appsReconnectHint = appsReconnectHint;
    this.appsSearch = appsSearch;
    this.appsSelectedCount = appsSelectedCount;
    this.appsShowSystem = appsShowSystem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the parent only shapes the root's layout params; when it is true,
    // a null parent makes addView throw.
    View root = inflater.inflate(R.layout.fragment_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppsBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break leaves it on the failing view; for example,
    // if appsList is absent, appsClear has already been found and the exception names
    // R.id.appsList.
    missingId: {
      id = R.id.appsClear;
      MaterialButton appsClear = ViewBindings.findChildViewById(rootView, id);
      if (appsClear == null) {
        break missingId;
      }

      id = R.id.appsList;
      RecyclerView appsList = ViewBindings.findChildViewById(rootView, id);
      if (appsList == null) {
        break missingId;
      }

      id = R.id.appsReconnectHint;
      TextView appsReconnectHint = ViewBindings.findChildViewById(rootView, id);
      if (appsReconnectHint == null) {
        break missingId;
      }

      id = R.id.appsSearch;
      TextInputEditText appsSearch = ViewBindings.findChildViewById(rootView, id);
      if (appsSearch == null) {
        break missingId;
      }

      id = R.id.appsSelectedCount;
      TextView appsSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (appsSelectedCount == null) {
        break missingId;
      }

      id = R.id.appsShowSystem;
      MaterialCheckBox appsShowSystem = ViewBindings.findChildViewById(rootView, id);
      if (appsShowSystem == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all six children are found, so a root of the wrong
      // type throws ClassCastException only when nothing is missing.
      return new FragmentAppsBinding((LinearLayout) rootView, appsClear, appsList,
          appsReconnectHint, appsSearch, appsSelectedCount, appsShowSystem);
    }
    // Reached only through a break, because the normal path returned inside the labeled block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
