/*
 * Holds typed references to the views of the login layout, so callers can skip repeated id
 * lookups. There are two ways to get an instance. inflate builds the layout from
 * R.layout.fragment_login and hands the result to bind, or a caller can pass a view it already has
 * straight to bind. bind looks up all thirteen child views in a fixed order and throws on the
 * first one it cannot find, so an instance exists only when every field is filled. The root must
 * be a FrameLayout, because bind casts it after the lookups succeed.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;

import ru.dalsanor.android.R;

/**
 * Instances don't change: every field is final and is set once by the private constructor, whose
 * only caller is bind.
 */
public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final MaterialButton codeLoginButton;

  @NonNull
  public final LinearLayout codePanel;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final MaterialButton emailLoginButton;

  @NonNull
  public final LinearLayout emailPanel;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final MaterialButtonToggleGroup loginModeGroup;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final MaterialButton recoveryLink;

  @NonNull
  public final MaterialButton registerLink;

  @NonNull
  public final MaterialButton tabCode;

  @NonNull
  public final MaterialButton tabEmail;

  private FragmentLoginBinding(@NonNull FrameLayout rootView, @NonNull TextInputEditText codeInput,
      @NonNull MaterialButton codeLoginButton, @NonNull LinearLayout codePanel,
      @NonNull TextInputEditText emailInput, @NonNull MaterialButton emailLoginButton,
      @NonNull LinearLayout emailPanel, @NonNull TextView loginError,
      @NonNull MaterialButtonToggleGroup loginModeGroup, @NonNull TextInputEditText passwordInput,
      @NonNull MaterialButton recoveryLink, @NonNull MaterialButton registerLink,
      @NonNull MaterialButton tabCode, @NonNull MaterialButton tabEmail) {
    this.rootView = rootView;
    this.codeInput = codeInput;
    this.codeLoginButton = codeLoginButton;
    this.codePanel = codePanel;
    this.emailInput = emailInput;
    this.emailLoginButton = emailLoginButton;
    this.emailPanel = emailPanel;
    this.loginError = loginError;
    this.loginModeGroup = loginModeGroup;
    this.passwordInput = passwordInput;
    this.recoveryLink = recoveryLink;
    this.registerLink = registerLink;
    this.tabCode = tabCode;
    this.tabEmail = tabEmail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching. With a null parent, the
    // inflater has no parent to build the root's layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater would return the parent instead
    // of the inflated root, and bind needs the root. Attaching is done by hand below instead.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view that holds the login layout's children, not only one that inflate made.
   */
  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order. If both codeInput and tabEmail are missing, id still holds
      // R.id.codeInput when the block exits, so only codeInput is reported and tabEmail is never
      // looked up.
      id = R.id.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.codeLoginButton;
      MaterialButton codeLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (codeLoginButton == null) {
        break missingId;
      }

      id = R.id.codePanel;
      LinearLayout codePanel = ViewBindings.findChildViewById(rootView, id);
      if (codePanel == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailLoginButton;
      MaterialButton emailLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (emailLoginButton == null) {
        break missingId;
      }

      id = R.id.emailPanel;
      LinearLayout emailPanel = ViewBindings.findChildViewById(rootView, id);
      if (emailPanel == null) {
        break missingId;
      }

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginModeGroup;
      MaterialButtonToggleGroup loginModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (loginModeGroup == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.recoveryLink;
      MaterialButton recoveryLink = ViewBindings.findChildViewById(rootView, id);
      if (recoveryLink == null) {
        break missingId;
      }

      id = R.id.registerLink;
      MaterialButton registerLink = ViewBindings.findChildViewById(rootView, id);
      if (registerLink == null) {
        break missingId;
      }

      id = R.id.tabCode;
      MaterialButton tabCode = ViewBindings.findChildViewById(rootView, id);
      if (tabCode == null) {
        break missingId;
      }

      id = R.id.tabEmail;
      MaterialButton tabEmail = ViewBindings.findChildViewById(rootView, id);
      if (tabEmail == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The cast throws ClassCastException if
      // the root is not a FrameLayout, even though every child was found.
      return new FragmentLoginBinding((FrameLayout) rootView, codeInput, codeLoginButton, codePanel,
          emailInput, emailLoginButton, emailPanel, loginError, loginModeGroup, passwordInput,
          recoveryLink, registerLink, tabCode, tabEmail);
    }
    // Turns the id of the failed lookup into its full resource name, of the form package:id/entry.
    // For example, the message ends in id/loginError if that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
