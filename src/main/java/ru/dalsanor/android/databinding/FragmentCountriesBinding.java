/*
 * Inflates R.layout.fragment_countries and exposes its LinearLayout root and a single RecyclerView
 * found by id; both inflate overloads end in bind, which throws if that view is missing.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalsanor.android.R;

public final class FragmentCountriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView countriesList;

  private FragmentCountriesBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView countriesList) {
    this.rootView = rootView;
    this.countriesList = countriesList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCountriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCountriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent, since the root is added with addView rather
    // than by the inflater.
    View root = inflater.inflate(R.layout.fragment_countries, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCountriesBinding bind(@NonNull View rootView) {
    // With only one required view there is no labeled block: the id is checked once and the
    // exception is thrown directly, carrying the name from getResourceName.
    int id = R.id.countriesList;
    RecyclerView countriesList = ViewBindings.findChildViewById(rootView, id);
    if (countriesList == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    return new FragmentCountriesBinding((LinearLayout) rootView, countriesList);
  }
}
