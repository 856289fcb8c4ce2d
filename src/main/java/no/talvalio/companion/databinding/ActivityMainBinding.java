/*
 * Binds the views of the main activity layout to typed fields. The inflate methods build the view
 * tree from the layout resource and pass its root to bind. bind looks up each required child by
 * its resource ID and either builds the holder or throws, naming the first ID it could not find.
 * Callers then reach views through the public fields and use getRoot as the content view.
 */
package no.talvalio.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import no.talvalio.companion.R;

/**
 * View binding for layout/activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind casts the passed view to ScrollView, so the layout's root must be a ScrollView or a
     * ClassCastException follows.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView status;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final EditText webhook;
    @NonNull
    public final Button saveAndAuthorize;
    @NonNull
    public final TextView lastSync;
    @NonNull
    public final Button syncNow;
    @NonNull
    public final Button quit;

    private ActivityMainBinding(@NonNull ScrollView rootView,
                                @NonNull TextView status,
                                @NonNull ProgressBar progress,
                                @NonNull EditText webhook,
                                @NonNull Button saveAndAuthorize,
                                @NonNull TextView lastSync,
                                @NonNull Button syncNow,
                                @NonNull Button quit) {
        this.rootView = rootView;
        this.status = status;
        this.progress = progress;
        this.webhook = webhook;
        this.saveAndAuthorize = saveAndAuthorize;
        this.lastSync = lastSync;
        this.syncNow = syncNow;
        this.quit = quit;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflation never attaches here; the view is added below instead. When attachToParent is
        // true, parent must be non-null, or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up, so after a break it still names the view that
        // was missing.
        int id;

        // Lookups run in the fixed order shown. The first null leaves the block with id set to
        // that view's ID, so the message names only the first missing view even when several are
        // absent.
        missingId: {
            id = R.id.lastSync;
            TextView lastSync = ViewBindings.findChildViewById(rootView, id);
            if (lastSync == null) break missingId;

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) break missingId;

            id = R.id.quit;
            Button quit = ViewBindings.findChildViewById(rootView, id);
            if (quit == null) break missingId;

            id = R.id.saveAndAuthorize;
            Button saveAndAuthorize = ViewBindings.findChildViewById(rootView, id);
            if (saveAndAuthorize == null) break missingId;

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) break missingId;

            id = R.id.syncNow;
            Button syncNow = ViewBindings.findChildViewById(rootView, id);
            if (syncNow == null) break missingId;

            id = R.id.webhook;
            EditText webhook = ViewBindings.findChildViewById(rootView, id);
            if (webhook == null) break missingId;

            // Reached only when all seven lookups succeeded.
            return new ActivityMainBinding((ScrollView) rootView, status, progress, webhook,
                    saveAndAuthorize, lastSync, syncNow, quit);
        }
        // Turns the numeric ID into its resource name for the message; an ID unknown to the
        // resources would throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
