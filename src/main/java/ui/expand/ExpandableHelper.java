package ui.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

/**
 * Holds one view's expanded flag and component id hint, and saves and restores them through a
 * Bundle.
 */
public final class ExpandableHelper {
    private final View view;
    private boolean expanded = false;

    /**
     * An id hint of the component that is expanded
     */
    private int expandedComponentIdHint = 0;

    /**
     * Construct a new Expandable helper.
     *
     * @param expandable the expandable that this helper is managing.
     */
    public ExpandableHelper(ExpandableWidget expandable) {
        // The expandable must itself be a View, or this cast throws ClassCastException.
        this.view = (View) expandable;
    }

    /**
     * Hands the view to its parent CoordinatorLayout, if it has one.
     */
    private void requestParentLayout() {
        final ViewParent parent = this.view.getParent();
        // Only a CoordinatorLayout parent is notified; any other parent, or none, is left alone.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
        }
    }

    /**
     * Returns the id of the sub component that is in expanded state
     *
     * @return the id of the sub component that is in expanded state
     */
    public int getExpandedComponentIdHint() {
        return this.expandedComponentIdHint;
    }

    /**
     * Returns whether the view is expanded or not.
     *
     * @return whether the view is rendered expanded or not.
     */
    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Restores the expanded state and the component id hint of the view.
     *
     * @param state the bundle containing the state of the expanded view.
     */
    public void onRestoreInstanceState(Bundle state) {
        // Missing keys fall back to collapsed and hint 0, so an empty Bundle restores the default
        // state.
        final boolean expanded = state.getBoolean("expanded", false);
        final int expandedComponentIdHint = state.getInt("expandedComponentIdHint", 0);
        this.expanded = expanded;
        this.expandedComponentIdHint = expandedComponentIdHint;

        // Only a restored expanded state reaches the parent; restoring collapsed does nothing
        // more.
        if (this.expanded) {
            requestParentLayout();
        }
    }

    /**
     * Saves the expanded state and the component id hint of the view.
     *
     * @return a bundle with the state of the view.
     */
    public Bundle onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // These keys must match the ones read in onRestoreInstanceState.
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
        return bundle;
    }

    /**
     * Changes only the hint; the expanded flag and the parent are untouched.
     */
    public void setExpandedComponentIdHint(int id) {
        this.expandedComponentIdHint = id;
    }
}
