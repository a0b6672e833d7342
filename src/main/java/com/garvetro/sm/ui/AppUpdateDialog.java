/*
 * Full-screen update prompt that moves between four views: prompt (release notes plus Update and
 * Skip/Close buttons), downloading (progress bar), installing (progress at 100%) and error (prompt
 * with a retry label). The caller binds update info first, then switches states as a download
 * proceeds; button taps and dialog cancels are only forwarded to one ActionListener. The
 * downloading and installing flags, set only by the state methods, let the caller decide what a
 * secondary tap or back press means at that moment.
 */
package com.garvetro.sm.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvetro.sm.R;
import com.garvetro.sm.utils.AppUpdateManager;

public class AppUpdateDialog extends Dialog {

    /**
     * Callbacks the owner implements; every click is ignored while no listener is set.
     */
    public interface ActionListener {
        void onUpdateClicked();
        void onSecondaryClicked();
        void onCancelDownload();
    }

    private final TextView tvTitle;
    private final TextView tvVersionBadge;
    private final TextView tvSubtitle;
    private final TextView tvReleaseNotes;
    private final View scrollReleaseNotes;
    private final View contentSection;
    private final View progressSection;
    private final View buttonsSection;
    private final TextView tvDownloadStatus;
    private final ProgressBar progressBar;
    private final TextView tvProgressPercent;
    private final TextView btnUpdate;
    private final TextView btnSecondary;
    private final TextView btnCancelDownload;

    private ActionListener listener;
    /**
     * Set on each bind; makes the dialog non-cancelable and turns the secondary button into a red
     * close action.
     */
    private boolean forceUpdate;
    /**
     * True in the downloading and installing states, false in the prompt and error states.
     */
    private boolean downloading;
    /**
     * True only in the installing state, meaning the installer has already been opened.
     */
    private boolean installing;

    public AppUpdateDialog(Context context) {
        super(context, R.style.AppUpdateDialogTheme);
        setContentView(R.layout.dialog_app_update);

        Window window = getWindow();
        if (window != null) {
            // Stretches the dialog window to fill the screen instead of wrapping its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        tvTitle = findViewById(R.id.tv_update_title);
        tvVersionBadge = findViewById(R.id.tv_version_badge);
        tvSubtitle = findViewById(R.id.tv_update_subtitle);
        tvReleaseNotes = findViewById(R.id.tv_release_notes);
        scrollReleaseNotes = findViewById(R.id.scroll_release_notes);
        contentSection = findViewById(R.id.content_section);
        progressSection = findViewById(R.id.progress_section);
        buttonsSection = findViewById(R.id.buttons_section);
        tvDownloadStatus = findViewById(R.id.tv_download_status);
        progressBar = findViewById(R.id.progress_download);
        tvProgressPercent = findViewById(R.id.tv_progress_percent);
        btnUpdate = findViewById(R.id.btn_update);
        btnSecondary = findViewById(R.id.btn_secondary);
        btnCancelDownload = findViewById(R.id.btn_cancel_download);

        btnUpdate.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUpdateClicked();
            }
        });

        btnSecondary.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSecondaryClicked();
            }
        });

        btnCancelDownload.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelDownload();
            }
        });

        // Back or outside touch on a cancelable dialog counts as Skip, so during a download it
        // takes the owner's cancel path; it is not reported when the update is forced.
        setOnCancelListener(dialog -> {
            if (forceUpdate) {
                return;
            }
            if (listener != null) {
                listener.onSecondaryClicked();
            }
        });
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the dialog to the prompt state for the given info; calling it again is how a
     * cancelled download returns to the prompt, and it also restores the subtitle and Update label
     * that showDownloadError overwrote.
     */
    public void bindUpdateInfo(AppUpdateManager.UpdateInfo info, boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        this.downloading = false;

        tvTitle.setText(forceUpdate ? "Update Required" : "Update Available");
        tvVersionBadge.setText("v" + info.versionName);
        tvSubtitle.setText(forceUpdate
                ? "Please update to continue using the app."
                : "A new version is ready to install.");

        // Null or blank notes hide the scroll area, so an empty notes box is never shown.
        String notes = info.releaseNotes != null ? info.releaseNotes.trim() : "";
        if (notes.isEmpty()) {
            scrollReleaseNotes.setVisibility(View.GONE);
            tvReleaseNotes.setText("");
        } else {
            scrollReleaseNotes.setVisibility(View.VISIBLE);
            tvReleaseNotes.setText(notes);
        }

        btnUpdate.setText("Update Now");
        btnSecondary.setText(forceUpdate ? "Close App" : "Skip for Now");
        btnSecondary.setBackgroundResource(forceUpdate
                ? R.drawable.bg_update_btn_danger
                : R.drawable.bg_update_btn_outline);
        btnSecondary.setTextColor(forceUpdate
                ? 0xFFE53935
                : ContextCompat.getColor(getContext(), R.color.colorPrimary));

        // Forced updates cannot be dismissed by back or outside touch, so the only ways out are
        // Update or Close App.
        setCancelable(!forceUpdate);
        setCanceledOnTouchOutside(!forceUpdate);

        showPromptState();
    }

    public void showPromptState() {
        downloading = false;
        installing = false;

        contentSection.setVisibility(View.VISIBLE);
        progressSection.setVisibility(View.GONE);
        buttonsSection.setVisibility(View.VISIBLE);

        btnUpdate.setVisibility(View.VISIBLE);
        btnSecondary.setVisibility(View.VISIBLE);
        btnCancelDownload.setVisibility(View.GONE);

        progressBar.setProgress(0);
        tvProgressPercent.setText("0%");
    }

    public void showDownloadingState() {
        downloading = true;
        installing = false;

        contentSection.setVisibility(View.GONE);
        progressSection.setVisibility(View.VISIBLE);
        buttonsSection.setVisibility(View.VISIBLE);

        btnUpdate.setVisibility(View.GONE);
        btnSecondary.setVisibility(View.VISIBLE);
        btnCancelDownload.setVisibility(View.GONE);

        tvDownloadStatus.setText("Downloading update...");
        progressBar.setProgress(0);
        tvProgressPercent.setText("0%");

        // The secondary button becomes the cancel control; the separate cancel button stays
        // hidden.
        applySecondaryButtonForProgressState(forceUpdate ? "Cancel & Close App" : "Cancel Download", forceUpdate);
    }

    /**
     * Clamps to 0..100, so a reported 130 shows as 100% and -5 as 0%.
     */
    public void updateProgress(int percent) {
        int safePercent = Math.max(0, Math.min(100, percent));
        progressBar.setProgress(safePercent);
        tvProgressPercent.setText(safePercent + "%");
    }

    /**
     * downloading stays true so a secondary tap or back press still goes through the owner's
     * cancel path; installing tells it the installer was already launched.
     */
    public void showInstallingState() {
        downloading = true;
        installing = true;

        contentSection.setVisibility(View.GONE);
        progressSection.setVisibility(View.VISIBLE);
        buttonsSection.setVisibility(View.VISIBLE);

        btnUpdate.setVisibility(View.GONE);
        btnSecondary.setVisibility(View.VISIBLE);
        btnCancelDownload.setVisibility(View.GONE);

        tvDownloadStatus.setText("Opening installer...");
        progressBar.setProgress(100);
        tvProgressPercent.setText("100%");

        applySecondaryButtonForProgressState(forceUpdate ? "Close App" : "Skip for Now", forceUpdate);
    }

    /**
     * Returns to the prompt layout with the message in place of the subtitle and the main button
     * relabelled for retry; both stay until bindUpdateInfo runs again.
     */
    public void showDownloadError(String message) {
        downloading = false;
        installing = false;

        contentSection.setVisibility(View.VISIBLE);
        progressSection.setVisibility(View.GONE);
        buttonsSection.setVisibility(View.VISIBLE);

        btnUpdate.setVisibility(View.VISIBLE);
        btnSecondary.setVisibility(View.VISIBLE);
        btnCancelDownload.setVisibility(View.GONE);

        tvSubtitle.setText(message);
        btnUpdate.setText("Retry Download");
        applySecondaryButtonForProgressState(forceUpdate ? "Close App" : "Skip for Now", forceUpdate);
    }

    /**
     * Same styling bindUpdateInfo applies, with a label chosen by the current state.
     */
    private void applySecondaryButtonForProgressState(String label, boolean isForce) {
        btnSecondary.setText(label);
        btnSecondary.setBackgroundResource(isForce
                ? R.drawable.bg_update_btn_danger
                : R.drawable.bg_update_btn_outline);
        btnSecondary.setTextColor(isForce
                ? 0xFFE53935
                : ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isInstalling() {
        return installing;
    }
}
