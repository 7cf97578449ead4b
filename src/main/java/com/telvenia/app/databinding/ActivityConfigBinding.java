/*
 * Wraps the activity_config layout in typed references. inflate builds the view tree and passes
 * its root to bind. bind looks up the three text fields and the save button by id, then returns a
 * binding holding them or throws if any is absent. Callers attach getRoot and use the public
 * fields; the binding keeps no other state.
 */
package com.telvenia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvenia.app.R;

public final class ActivityConfigBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText apiKeyEdit;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final EditText screenIdEdit;

  @NonNull
  public final EditText serverUrlEdit;

  private ActivityConfigBinding(@NonNull ScrollView rootView, @NonNull EditText apiKeyEdit,
      @NonNull Button saveButton, @NonNull EditText screenIdEdit, @NonNull EditText serverUrlEdit) {
    this.rootView = rootView;
    this.apiKeyEdit = apiKeyEdit;
    this.saveButton = saveButton;
    this.screenIdEdit = screenIdEdit;
    this.serverUrlEdit = serverUrlEdit;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent only supplies layout parameters, and addView below
    // adds the root once. Passing attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfigBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id naming the first
    // missing child. Checks run in field order and stop at the first null.
    missingId: {
      id = R.id.apiKeyEdit;
      EditText apiKeyEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (apiKeyEdit == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.screenIdEdit;
      EditText screenIdEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (screenIdEdit == null) {
        break missingId;
      }

      id = R.id.serverUrlEdit;
      EditText serverUrlEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (serverUrlEdit == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the cast requires the given root to be a
      // ScrollView.
      return new ActivityConfigBinding((ScrollView) rootView, apiKeyEdit, saveButton, screenIdEdit,
          serverUrlEdit);
    }
    // If saveButton is absent, id still holds R.id.saveButton, and its resource name is appended
    // to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
