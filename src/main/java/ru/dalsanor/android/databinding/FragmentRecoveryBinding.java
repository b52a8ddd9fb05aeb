/*
 * Binds the eight child views of R.layout.fragment_recovery to typed public fields, under a
 * ScrollView root. inflate builds the layout and passes it on to bind, while a view made elsewhere
 * can go straight to bind. bind checks every child before the private constructor runs, so an
 * instance never carries a null field. The first lookup that fails ends the call with an exception
 * that names that view.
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
 * All fields are final and assigned once, so a binding stays tied to the one view tree it was made
 * from.
 */
public final class FragmentRecoveryBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText recoveryCaptchaAnswer;

  @NonNull
  public final TextView recoveryCaptchaQuestion;

  @NonNull
  public final MaterialButton recoveryConfirm;

  @NonNull
  public final TextInputEditText recoveryEmail;

  @NonNull
  public final TextView recoveryError;

  @NonNull
  public final TextInputEditText recoveryNewPassword;

  @NonNull
  public final MaterialButton recoverySendCode;

  @NonNull
  public final TextInputEditText recoveryVerificationCode;

  /**
   * Stores references only. bind, its only caller, has already done every null check.
   */
  private FragmentRecoveryBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText recoveryCaptchaAnswer,
      @NonNull TextView recoveryCaptchaQuestion, @NonNull MaterialButton recoveryConfirm,
      @NonNull TextInputEditText recoveryEmail, @NonNull TextView recoveryError,
      @NonNull TextInputEditText recoveryNewPassword, @NonNull MaterialButton recoverySendCode,
      @NonNull TextInputEditText recoveryVerificationCode) {
    this.rootView = rootView;
    this.recoveryCaptchaAnswer = recoveryCaptchaAnswer;
    this.recoveryCaptchaQuestion = recoveryCaptchaQuestion;
    this.recoveryConfirm = recoveryConfirm;
    this.recoveryEmail = recoveryEmail;
    this.recoveryError = recoveryError;
    this.recoveryNewPassword = recoveryNewPassword;
    this.recoverySendCode = recoverySendCode;
    this.recoveryVerificationCode = recoveryVerificationCode;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecoveryBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the root gets no layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when the caller asks to attach. With true, LayoutInflater
    // would return the parent rather than the inflated root, and bind needs the root.
    View root = inflater.inflate(R.layout.fragment_recovery, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecoveryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Order matters only for the error. If recoveryEmail and recoveryError were both absent, the
      // break at recoveryEmail leaves id set to that view, and recoveryError is never tried.
      id = R.id.recoveryCaptchaAnswer;
      TextInputEditText recoveryCaptchaAnswer = ViewBindings.findChildViewById(rootView, id);
      if (recoveryCaptchaAnswer == null) {
        break missingId;
      }

      id = R.id.recoveryCaptchaQuestion;
      TextView recoveryCaptchaQuestion = ViewBindings.findChildViewById(rootView, id);
      if (recoveryCaptchaQuestion == null) {
        break missingId;
      }

      id = R.id.recoveryConfirm;
      MaterialButton recoveryConfirm = ViewBindings.findChildViewById(rootView, id);
      if (recoveryConfirm == null) {
        break missingId;
      }

      id = R.id.recoveryEmail;
      TextInputEditText recoveryEmail = ViewBindings.findChildViewById(rootView, id);
      if (recoveryEmail == null) {
        break missingId;
      }

      id = R.id.recoveryError;
      TextView recoveryError = ViewBindings.findChildViewById(rootView, id);
      if (recoveryError == null) {
        break missingId;
      }

      id = R.id.recoveryNewPassword;
      TextInputEditText recoveryNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (recoveryNewPassword == null) {
        break missingId;
      }

      id = R.id.recoverySendCode;
      MaterialButton recoverySendCode = ViewBindings.findChildViewById(rootView, id);
      if (recoverySendCode == null) {
        break missingId;
      }

      id = R.id.recoveryVerificationCode;
      TextInputEditText recoveryVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (recoveryVerificationCode == null) {
        break missingId;
      }

      // The ScrollView cast is checked only now, after all eight children were found. A root of
      // any other type fails here with ClassCastException.
      return new FragmentRecoveryBinding((ScrollView) rootView, recoveryCaptchaAnswer,
          recoveryCaptchaQuestion, recoveryConfirm, recoveryEmail, recoveryError,
          recoveryNewPassword, recoverySendCode, recoveryVerificationCode);
    }
    // getResourceName gives the full name, package:id/entry, of the id that the failed lookup left
    // behind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
