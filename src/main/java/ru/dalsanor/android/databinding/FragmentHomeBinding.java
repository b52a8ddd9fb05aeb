/*
 * Inflates R.layout.fragment_home, whose root is a ScrollView, and holds references to nine views
 * inside it: five TextViews, a MaterialButton, a LinearLayout, an ImageView and a
 * LocustMascotView. Both inflate overloads hand the inflated root to bind, which resolves each id
 * in a fixed order. A binding is built only when every id is found; otherwise a
 * NullPointerException names the first missing id.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.dalsanor.android.R;
import ru.dalsanor.android.ui.LocustMascotView;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView appsSummary;

  @NonNull
  public final TextView channelText;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final LinearLayout countryCard;

  @NonNull
  public final ImageView countryFlag;

  @NonNull
  public final TextView countryStatusText;

  @NonNull
  public final TextView errorText;

  /**
   * Typed as LocustMascotView, so the layout must declare that class for this id; the generic
   * lookup result is cast on assignment, and a different view class there fails with
   * ClassCastException.
   */
  @NonNull
  public final LocustMascotView mascotView;

  @NonNull
  public final TextView statusText;

  /**
   * Private; bind is the only caller, and it calls only after every lookup has succeeded.
   */
  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull TextView appsSummary,
      @NonNull TextView channelText, @NonNull MaterialButton connectButton,
      @NonNull LinearLayout countryCard, @NonNull ImageView countryFlag,
      @NonNull TextView countryStatusText, @NonNull TextView errorText,
      @NonNull LocustMascotView mascotView, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.appsSummary = appsSummary;
    this.channelText = channelText;
    this.connectButton = connectButton;
    this.countryCard = countryCard;
    this.countryFlag = countryFlag;
    this.countryStatusText = countryStatusText;
    this.errorText = errorText;
    this.mascotView = mascotView;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; if attachToParent is true it must be non-null,
    // because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run alphabetically and update id before each one; for example, if countryFlag is
    // missing, appsSummary through countryCard have been found and the break leaves id equal to
    // R.id.countryFlag for the message.
    missingId: {
      id = R.id.appsSummary;
      TextView appsSummary = ViewBindings.findChildViewById(rootView, id);
      if (appsSummary == null) {
        break missingId;
      }

      id = R.id.channelText;
      TextView channelText = ViewBindings.findChildViewById(rootView, id);
      if (channelText == null) {
        break missingId;
      }

      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.countryCard;
      LinearLayout countryCard = ViewBindings.findChildViewById(rootView, id);
      if (countryCard == null) {
        break missingId;
      }

      id = R.id.countryFlag;
      ImageView countryFlag = ViewBindings.findChildViewById(rootView, id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.countryStatusText;
      TextView countryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (countryStatusText == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.mascotView;
      LocustMascotView mascotView = ViewBindings.findChildViewById(rootView, id);
      if (mascotView == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The ScrollView cast is the last check, so a root of the wrong type throws
      // ClassCastException only after all nine children were found.
      return new FragmentHomeBinding((ScrollView) rootView, appsSummary, channelText, connectButton,
          countryCard, countryFlag, countryStatusText, errorText, mascotView, statusText);
    }
    // getResourceName converts the int id to its full resource name so the message identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
