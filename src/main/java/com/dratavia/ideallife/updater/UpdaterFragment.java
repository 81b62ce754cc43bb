/*
 * Shows the updater's progress panel and update prompt, and queues every call on the main looper
 * through post. show switches the root view on and makes one of the two panels visible, so a
 * progress call and a prompt call never leave both panels showing. Calls made before onCreateView,
 * or after the view is gone, do nothing.
 */
package com.dratavia.ideallife.updater;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavia.ideallife.R;

/**
 * The updater's screen: a progress panel and an update prompt over the page. The Updater calls it
 * from worker threads, so every call is posted to the main thread.
 */
public class UpdaterFragment extends Fragment {

    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread in the
     * order they were posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until onCreateView runs; post checks it when each queued runnable runs.
     */
    private View mRootView;

    /**
     * Inflates the layout hidden; it stays invisible until a progress or message call goes through
     * show.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_updater, container, false);
        mRootView.setVisibility(View.GONE);
        return mRootView;
    }

    /**
     * Hides the whole root, whichever panel was last shown.
     */
    public void hide() {
        post(() -> mRootView.setVisibility(View.GONE));
    }

    /**
     * Uses the root view's context, so the toast is skipped while the view is missing.
     */
    public void toast(String message) {
        post(() -> Toast.makeText(mRootView.getContext(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Sets the progress ring back to 0 each time, so a new task does not start from the previous
     * task's value.
     */
    public void showProgress(String title, String message) {
        post(() -> {
            show(R.id._progress_layout);
            this.<TextView>find(R.id._progress_title).setText(title);
            this.<TextView>find(R.id._progress_message).setText(message);
            this.<CircleProgressView>find(R.id._progress).setProgress(0);
        });
    }

    /**
     * progress runs from 0 to 1.
     */
    public void updateProgress(float progress) {
        post(() -> this.<CircleProgressView>find(R.id._progress).setProgress(progress));
    }

    public void updateProgressMessage(String message) {
        post(() -> this.<TextView>find(R.id._progress_message).setText(message));
    }

    /**
     * A forced update has no ignore button.
     */
    public void showMessage(String version, String description, boolean force, View.OnClickListener onUpdate, View.OnClickListener onIgnore) {
        // The ignore button's visibility is set on every call, so a forced prompt after an
        // optional one hides it again.
        post(() -> {
            show(R.id._message_layout);
            this.<TextView>find(R.id._version).setText(version);
            this.<TextView>find(R.id._description).setText(description);
            find(R.id._update).setOnClickListener(onUpdate);
            find(R.id._ignore).setOnClickListener(onIgnore);
            find(R.id._ignore).setVisibility(force ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Compares panelId against both panel ids. Any other id would leave both panels hidden while
     * the root is visible.
     */
    private void show(int panelId) {
        mRootView.setVisibility(View.VISIBLE);
        find(R.id._progress_layout).setVisibility(panelId == R.id._progress_layout ? View.VISIBLE : View.GONE);
        find(R.id._message_layout).setVisibility(panelId == R.id._message_layout ? View.VISIBLE : View.GONE);
    }

    /**
     * An unchecked generic cast: the caller's T must match the real view type, or the assignment
     * throws ClassCastException.
     */
    private <T extends View> T find(int id) {
        return mRootView.findViewById(id);
    }

    /**
     * The null check runs when the runnable runs, not when it is posted, so work already queued is
     * dropped once the view is gone.
     */
    private void post(Runnable runnable) {
        mHandler.post(() -> {
            if (mRootView != null) {
                runnable.run();
            }
        });
    }
}
