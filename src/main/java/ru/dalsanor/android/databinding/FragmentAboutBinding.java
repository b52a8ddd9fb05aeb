/*
 * Binds the fragment_about layout, whose root is a LinearLayout, and exposes its aboutVersion
 * TextView. inflate builds the view tree and then delegates to bind, which looks up the required
 * child and fails at once when it is absent.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalsanor.android.R;

public final class FragmentAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView aboutVersion;

  private FragmentAboutBinding(@NonNull LinearLayout rootView, @NonNull TextView aboutVersion) {
    this.rootView = rootView;
    this.aboutVersion = aboutVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only supplies layout parameters; attaching
    // is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    int id = R.id.aboutVersion;
    TextView aboutVersion = ViewBindings.findChildViewById(rootView, id);
    if (aboutVersion == null) {
      // The message names the missing id's resource, so a layout without aboutVersion fails here
      // at bind time.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    return new FragmentAboutBinding((LinearLayout) rootView, aboutVersion);
  }
}
