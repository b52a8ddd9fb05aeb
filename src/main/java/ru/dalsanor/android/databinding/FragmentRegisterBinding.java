/*
 * Binds the nine child views of R.layout.fragment_register to typed public fields, under a
 * ScrollView root. inflate builds the layout and always ends in bind, which also accepts a view
 * built elsewhere. bind finds every child by id before constructing, so a finished binding has no
 * null field. A missing child stops the call with a NullPointerException whose message names the
 * first view that could not be found.
 */
package ru.dalsanor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ru.dalsanor.android.R;

/**
 * Every field is final and set once in the private constructor, so a binding always refers to the
 * same view tree.
 */
public final class FragmentRegisterBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText captchaAnswer;

  @NonNull
  public final TextView captchaQuestion;

  @NonNull
  public final MaterialButton registerConfirm;

  @NonNull
  public final TextView registerDomains;

  @NonNull
  public final TextInputEditText registerEmail;

  @NonNull
  public final TextView registerError;

  @NonNull
  public final TextInputEditText registerPassword;

  @NonNull
  public final MaterialButton sendCodeButton;

  @NonNull
  public final TextInputEditText verificationCode;

  /**
   * Only copies the references. bind is the sole caller and has already rejected any null.
   */
  private FragmentRegisterBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText captchaAnswer, @NonNull TextView captchaQuestion,
      @NonNull MaterialButton registerConfirm, @NonNull TextView registerDomains,
      @NonNull TextInputEditText registerEmail, @NonNull TextView registerError,
      @NonNull TextInputEditText registerPassword, @NonNull MaterialButton sendCodeButton,
      @NonNull TextInputEditText verificationCode) {
    this.rootView = rootView;
    this.captchaAnswer = captchaAnswer;
    this.captchaQuestion = captchaQuestion;
    this.registerConfirm = registerConfirm;
    this.registerDomains = registerDomains;
    this.registerEmail = registerEmail;
    this.registerError = registerError;
    this.registerPassword = registerPassword;
    this.sendCodeButton = sendCodeButton;
    this.verificationCode = verificationCode;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so no parent supplies layout parameters for
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout root. With true,
    // LayoutInflater would return the parent, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.fragment_register, parent, false);
    // A null parent with attachToParent true makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegisterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Views are checked one after another in this order. If captchaAnswer is found but
      // captchaQuestion is not, id holds R.id.captchaQuestion at the break, and the remaining
      // seven views are never looked up.
      id = R.id.captchaAnswer;
      TextInputEditText captchaAnswer = ViewBindings.findChildViewById(rootView, id);
      if (captchaAnswer == null) {
        break missingId;
      }

      id = R.id.captchaQuestion;
      TextView captchaQuestion = ViewBindings.findChildViewById(rootView, id);
      if (captchaQuestion == null) {
        break missingId;
      }

      id = R.id.registerConfirm;
      MaterialButton registerConfirm = ViewBindings.findChildViewById(rootView, id);
      if (registerConfirm == null) {
        break missingId;
      }

      id = R.id.registerDomains;
      TextView registerDomains = ViewBindings.findChildViewById(rootView, id);
      if (registerDomains == null) {
        break missingId;
      }

      id = R.id.registerEmail;
      TextInputEditText registerEmail = ViewBindings.findChildViewById(rootView, id);
      if (registerEmail == null) {
        break missingId;
      }

      id = R.id.registerError;
      TextView registerError = ViewBindings.findChildViewById(rootView, id);
      if (registerError == null) {
        break missingId;
      }

      id = R.id.registerPassword;
      TextInputEditText registerPassword = ViewBindings.findChildViewById(rootView, id);
      if (registerPassword == null) {
        break missingId;
      }

      id = R.id.sendCodeButton;
      MaterialButton sendCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeButton == null) {
        break missingId;
      }

      id = R.id.verificationCode;
      TextInputEditText verificationCode = ViewBindings.findChildViewById(rootView, id);
      if (verificationCode == null) {
        break missingId;
      }

      // The cast runs only after every lookup passed, so a root that is not a ScrollView throws
      // ClassCastException here rather than the missing-view error.
      return new FragmentRegisterBinding((ScrollView) rootView, captchaAnswer, captchaQuestion,
          registerConfirm, registerDomains, registerEmail, registerError, registerPassword,
          sendCodeButton, verificationCode);
    }
    // Maps the last id tried to its full resource name, package:id/entry. For example, a failed
    // sendCodeButton lookup produces a message ending in id/sendCodeButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
