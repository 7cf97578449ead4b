/*
 * Child lookup used by the generated-style bindings: finds the view with the given id below the
 * root, or null when the layout has none.
 */
package views;

import android.view.View;

import androidx.viewbinding.ViewBindings;

public final class ViewFinder {
    private ViewFinder() {}

    public static View findChild(int id, View rootView) {
        return ViewBindings.findChildViewById(rootView, id);
    }
}
