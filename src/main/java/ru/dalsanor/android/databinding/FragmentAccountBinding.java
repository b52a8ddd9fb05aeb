/*
 * Inflates R.layout.fragment_account, whose root is a ScrollView, and holds typed references to
 * twenty-one views inside it: ten TextViews, seven MaterialButtons and four LinearLayouts. Both
 * inflate overloads route to bind, which looks each id up in a fixed alphabetical order and
 * returns a binding only when all are found; otherwise it throws a NullPointerException naming the
 * first missing id. After construction the fields never change, and nothing here sets text,
 * listeners or visibility on the views.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.dalsanor.android.R;

public final class FragmentAccountBinding implements ViewBinding {
  /**
   * The ScrollView is reachable only through getRoot(); unlike the activity bindings, no public
   * field refers to the root.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accountEmail;

  @NonNull
  public final TextView accountError;

  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final TextView activeVpnText;

  /**
   * activityContainer and devicesContainer are handed out as they were inflated; the binding adds
   * no children to them, so any rows inside them are managed by whoever holds the binding.
   */
  @NonNull
  public final LinearLayout activityContainer;

  @NonNull
  public final MaterialButton changePasswordButton;

  /**
   * The three connectionCode buttons and connectionCodeValue are separate fields; nothing in the
   * binding links a button to the text it sits beside.
   */
  @NonNull
  public final MaterialButton connectionCodeCopy;

  @NonNull
  public final MaterialButton connectionCodeRegenerate;

  @NonNull
  public final MaterialButton connectionCodeReveal;

  @NonNull
  public final TextView connectionCodeValue;

  @NonNull
  public final LinearLayout devicesContainer;

  @NonNull
  public final TextView devicesText;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final MaterialButton revokeOthersButton;

  /**
   * signedInPanel and signedOutPanel are both required, so bind fails if either is absent from the
   * layout, and both must exist in the inflated tree regardless of which one is shown.
   */
  @NonNull
  public final LinearLayout signedInPanel;

  @NonNull
  public final LinearLayout signedOutPanel;

  @NonNull
  public final TextView subscriptionExpires;

  @NonNull
  public final TextView subscriptionPlan;

  @NonNull
  public final TextView subscriptionStatus;

  @NonNull
  public final TextView trafficText;

  private FragmentAccountBinding(@NonNull ScrollView rootView, @NonNull TextView accountEmail,
      @NonNull TextView accountError, @NonNull TextView accountStatus,
      @NonNull TextView activeVpnText, @NonNull LinearLayout activityContainer,
      @NonNull MaterialButton changePasswordButton, @NonNull MaterialButton connectionCodeCopy,
      @NonNull MaterialButton connectionCodeRegenerate,
      @NonNull MaterialButton connectionCodeReveal, @NonNull TextView connectionCodeValue,
      @NonNull LinearLayout devicesContainer, @NonNull TextView devicesText,
      @NonNull MaterialButton loginButton, @NonNull MaterialButton logoutButton,
      @NonNull MaterialButton revokeOthersButton, @NonNull LinearLayout signedInPanel,
      @NonNull LinearLayout signedOutPanel, @NonNull TextView subscriptionExpires,
      @NonNull TextView subscriptionPlan, @NonNull TextView subscriptionStatus,
      @NonNull TextView trafficText) {
    this.rootView = rootView;
    this.accountEmail = accountEmail;
    this.accountError = accountError;
    this.accountStatus = accountStatus;
    this.activeVpnText = activeVpnText;
    this.activityContainer = activityContainer;
    this.changePasswordButton = changePasswordButton;
    this.connectionCodeCopy = connectionCodeCopy;
    this.connectionCodeRegenerate = connectionCodeRegenerate;
    this.connectionCodeReveal = connectionCodeReveal;
    this.connectionCodeValue = connectionCodeValue;
    this.devicesContainer = devicesContainer;
    this.devicesText = devicesText;
    this.loginButton = loginButton;
    this.logoutButton = logoutButton;
    this.revokeOthersButton = revokeOthersButton;
    this.signedInPanel = signedInPanel;
    this.signedOutPanel = signedOutPanel;
    this.subscriptionExpires = subscriptionExpires;
    this.subscriptionPlan = subscriptionPlan;
    this.subscriptionStatus = subscriptionStatus;
    this.trafficText = trafficText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // LayoutInflater uses the parent only to build layout params because attachToRoot is false;
    // attaching, when requested, is done by addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountBinding bind(@NonNull View rootView) {
    int id;
    // Twenty-one lookups share one id variable that is updated before each search, so a break out
    // of this labeled block leaves id pointing at the view that was not found, and the throw below
    // reports it.
    missingId: {
      id = R.id.accountEmail;
      TextView accountEmail = ViewBindings.findChildViewById(rootView, id);
      if (accountEmail == null) {
        break missingId;
      }

      id = R.id.accountError;
      TextView accountError = ViewBindings.findChildViewById(rootView, id);
      if (accountError == null) {
        break missingId;
      }

      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.activeVpnText;
      TextView activeVpnText = ViewBindings.findChildViewById(rootView, id);
      if (activeVpnText == null) {
        break missingId;
      }

      id = R.id.activityContainer;
      LinearLayout activityContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityContainer == null) {
        break missingId;
      }

      id = R.id.changePasswordButton;
      MaterialButton changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.connectionCodeCopy;
      MaterialButton connectionCodeCopy = ViewBindings.findChildViewById(rootView, id);
      if (connectionCodeCopy == null) {
        break missingId;
      }

      id = R.id.connectionCodeRegenerate;
      MaterialButton connectionCodeRegenerate = ViewBindings.findChildViewById(rootView, id);
      if (connectionCodeRegenerate == null) {
        break missingId;
      }

      id = R.id.connectionCodeReveal;
      MaterialButton connectionCodeReveal = ViewBindings.findChildViewById(rootView, id);
      if (connectionCodeReveal == null) {
        break missingId;
      }

      id = R.id.connectionCodeValue;
      TextView connectionCodeValue = ViewBindings.findChildViewById(rootView, id);
      if (connectionCodeValue == null) {
        break missingId;
      }

      id = R.id.devicesContainer;
      LinearLayout devicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (devicesContainer == null) {
        break missingId;
      }

      id = R.id.devicesText;
      TextView devicesText = ViewBindings.findChildViewById(rootView, id);
      if (devicesText == null) {
        break missingId;
      }

      // The order is alphabetical by field name, not the order in the layout, so with several
      // views missing only the alphabetically first is reported; for example, with both
      // loginButton and logoutButton absent the message names loginButton.
      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.revokeOthersButton;
      MaterialButton revokeOthersButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeOthersButton == null) {
        break missingId;
      }

      id = R.id.signedInPanel;
      LinearLayout signedInPanel = ViewBindings.findChildViewById(rootView, id);
      if (signedInPanel == null) {
        break missingId;
      }

      id = R.id.signedOutPanel;
      LinearLayout signedOutPanel = ViewBindings.findChildViewById(rootView, id);
      if (signedOutPanel == null) {
        break missingId;
      }

      id = R.id.subscriptionExpires;
      TextView subscriptionExpires = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionExpires == null) {
        break missingId;
      }

      id = R.id.subscriptionPlan;
      TextView subscriptionPlan = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionPlan == null) {
        break missingId;
      }

      id = R.id.subscriptionStatus;
      TextView subscriptionStatus = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionStatus == null) {
        break missingId;
      }

      id = R.id.trafficText;
      TextView trafficText = ViewBindings.findChildViewById(rootView, id);
      if (trafficText == null) {
        break missingId;
      }

      // The ScrollView cast comes only after every child is found, so a root of the wrong type
      // surfaces as ClassCastException only when no child is missing.
      return new FragmentAccountBinding((ScrollView) rootView, accountEmail, accountError,
          accountStatus, activeVpnText, activityContainer, changePasswordButton,
          connectionCodeCopy, connectionCodeRegenerate, connectionCodeReveal, connectionCodeValue,
          devicesContainer, devicesText, loginButton, logoutButton, revokeOthersButton,
          signedInPanel, signedOutPanel, subscriptionExpires, subscriptionPlan, subscriptionStatus,
          trafficText);
    }
    // getResourceName turns the numeric id back into its full resource name, so the exception
    // message names the view instead of printing a raw int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
