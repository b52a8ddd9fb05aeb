/*
 * Binds the thirteen child views of R.layout.fragment_settings to typed public fields, under a
 * ScrollView root. inflate builds the layout and passes it to bind, and a caller with a view
 * already built can go straight to bind. bind looks up each child in a fixed order and stops at
 * the first one it cannot find, throwing an exception that names it. Because of that check, every
 * field of a constructed binding is non-null. A root that is not a ScrollView is rejected only
 * after all children were found.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.dalsanor.android.R;

/**
 * All fields are final and set once, so a binding cannot be pointed at a different view tree after
 * bind returns it.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton aboutButton;

  @NonNull
  public final TextView accountSummaryText;

  @NonNull
  public final TextView appsCountText;

  @NonNull
  public final MaterialButton checkUpdatesButton;

  @NonNull
  public final MaterialButton downloadUpdateButton;

  @NonNull
  public final RadioButton modeSelectedApps;

  @NonNull
  public final RadioButton modeWholeDevice;

  @NonNull
  public final MaterialButton openAccountButton;

  @NonNull
  public final MaterialButton openAppsButton;

  @NonNull
  public final RadioGroup routingModeGroup;

  @NonNull
  public final ProgressBar updateProgress;

  @NonNull
  public final TextView updateStatusText;

  @NonNull
  public final TextView versionText;

  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull MaterialButton aboutButton,
      @NonNull TextView accountSummaryText, @NonNull TextView appsCountText,
      @NonNull MaterialButton checkUpdatesButton, @NonNull MaterialButton downloadUpdateButton,
      @NonNull RadioButton modeSelectedApps, @NonNull RadioButton modeWholeDevice,
      @NonNull MaterialButton openAccountButton, @NonNull MaterialButton openAppsButton,
      @NonNull RadioGroup routingModeGroup, @NonNull ProgressBar updateProgress,
      @NonNull TextView updateStatusText, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.aboutButton = aboutButton;
    this.accountSummaryText = accountSummaryText;
    this.appsCountText = appsCountText;
    this.checkUpdatesButton = checkUpdatesButton;
    this.downloadUpdateButton = downloadUpdateButton;
    this.modeSelectedApps = modeSelectedApps;
    this.modeWholeDevice = modeWholeDevice;
    this.openAccountButton = openAccountButton;
    this.openAppsButton = openAppsButton;
    this.routingModeGroup = routingModeGroup;
    this.updateProgress = updateProgress;
    this.updateStatusText = updateStatusText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching. Without a parent, the inflater cannot turn the
    // root's layout attributes into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false whatever the caller asked. With true, LayoutInflater
    // returns the parent, while bind needs the inflated root itself.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on parent
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each id is looked up on its own under rootView. bind does not check where in the tree a
      // view sits, so modeSelectedApps and modeWholeDevice pass even if they are not inside
      // routingModeGroup.
      id = R.id.aboutButton;
      MaterialButton aboutButton = ViewBindings.findChildViewById(rootView, id);
      if (aboutButton == null) {
        break missingId;
      }

      id = R.id.accountSummaryText;
      TextView accountSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (accountSummaryText == null) {
        break missingId;
      }

      id = R.id.appsCountText;
      TextView appsCountText = ViewBindings.findChildViewById(rootView, id);
      if (appsCountText == null) {
        break missingId;
      }

      id = R.id.checkUpdatesButton;
      MaterialButton checkUpdatesButton = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdatesButton == null) {
        break missingId;
      }

      id = R.id.downloadUpdateButton;
      MaterialButton downloadUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadUpdateButton == null) {
        break missingId;
      }

      // Lookups stop at the first gap. With both modeSelectedApps and versionText absent, id keeps
      // R.id.modeSelectedApps, and versionText is never reached.
      id = R.id.modeSelectedApps;
      RadioButton modeSelectedApps = ViewBindings.findChildViewById(rootView, id);
      if (modeSelectedApps == null) {
        break missingId;
      }

      id = R.id.modeWholeDevice;
      RadioButton modeWholeDevice = ViewBindings.findChildViewById(rootView, id);
      if (modeWholeDevice == null) {
        break missingId;
      }

      id = R.id.openAccountButton;
      MaterialButton openAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (openAccountButton == null) {
        break missingId;
      }

      id = R.id.openAppsButton;
      MaterialButton openAppsButton = ViewBindings.findChildViewById(rootView, id);
      if (openAppsButton == null) {
        break missingId;
      }

      id = R.id.routingModeGroup;
      RadioGroup routingModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (routingModeGroup == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.updateStatusText;
      TextView updateStatusText = ViewBindings.findChildViewById(rootView, id);
      if (updateStatusText == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeeded. The ScrollView cast throws
      // ClassCastException if the root is some other view type.
      return new FragmentSettingsBinding((ScrollView) rootView, aboutButton, accountSummaryText,
          appsCountText, checkUpdatesButton, downloadUpdateButton, modeSelectedApps,
          modeWholeDevice, openAccountButton, openAppsButton, routingModeGroup, updateProgress,
          updateStatusText, versionText);
    }
    // Converts the id of the failed lookup into its full resource name, package:id/entry, so the
    // message names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
