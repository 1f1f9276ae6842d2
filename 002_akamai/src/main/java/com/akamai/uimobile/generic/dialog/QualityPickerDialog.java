/*
 * Shows a single-choice list built fresh on each show from the current quality levels, with
 * checkedItem preselected. A pick stores its index, asks the player view to play the bitrate at
 * that same index, and closes the dialog; any failure is logged. hide and isShowing act only on
 * the dialog built by the last show.
 */
package com.akamai.uimobile.generic.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.akamai.media.VideoPlayerView;
import com.akamai.media.elements.QualityLevel;
import com.akamai.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the player's quality levels (its bitrates); picking one has the player play that bitrate.
 */
public class QualityPickerDialog {

    private static final String TAG = QualityPickerDialog.class.getSimpleName();

    private final Context context;
    private VideoPlayerView videoPlayerView;
    private List<QualityLevel> qualityLevels = new ArrayList<>();
    /**
     * -1 leaves no row checked in the list.
     */
    private int checkedItem = -1;
    private AlertDialog dialog;

    public QualityPickerDialog(Context context) {
        this.context = context;
    }

    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    public void setQualityLevels(List<QualityLevel> qualityLevels) {
        this.qualityLevels = qualityLevels;
    }

    public void setCheckedItem(int index) {
        checkedItem = index;
    }

    public void show() {
        String[] labels = new String[qualityLevels.size()];
        for (int i = 0; i < labels.length; i++) {
            // Integer division truncates, so a bitrate of 1,499,999 shows as 1499 kbps.
            labels[i] = (qualityLevels.get(i).getBitrate() / 1000) + " kbps";
        }
        dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(labels, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Stored so the next show preselects this row.
                        checkedItem = which;
                        try {
                            // The levels are in the player's bitrate index order.
                            videoPlayerView.setBitrateToPlay(which);
                        } catch (Exception e) {
                            // The failure is only logged, so the dialog still closes below.
                            LogManager.error(TAG, "Could not play bitrate " + which + ": " + e);
                        }
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
