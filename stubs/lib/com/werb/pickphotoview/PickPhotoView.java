// A stand-in for PickPhotoView (com.werb.pickphotoview), written from its callers. start() opens the
// stand-in's own picker screen, PickPhotoActivity, for the calling activity under request code
// PickConfig.PICK_PHOTO_DATA; it answers with the chosen paths as an ArrayList<String> in the extra
// PickConfig.INTENT_IMG_LIST_SELECT, which the callers read. The looks of the picker (colors, grid,
// camera, click mode) are accepted and not used.
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;

import com.werb.pickphotoview.util.PickConfig;

public class PickPhotoView {

    public static class Builder {

        private final Activity activity;
        private int pickPhotoSize = 1;
        private boolean showGif = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** How many photos may be ticked in the picker. */
        public Builder setPickPhotoSize(int size) {
            pickPhotoSize = size;
            return this;
        }

        public Builder setClickSelectable(boolean clickSelectable) {
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            return this;
        }

        public Builder setSpanCount(int spanCount) {
            return this;
        }

        public Builder setLightStatusBar(boolean lightStatusBar) {
            return this;
        }

        public Builder setStatusBarColor(int color) {
            return this;
        }

        public Builder setToolbarColor(int color) {
            return this;
        }

        public Builder setToolbarTextColor(int color) {
            return this;
        }

        public Builder setSelectIconColor(int color) {
            return this;
        }

        /** false offers only still images (no GIFs). */
        public Builder setShowGif(boolean showGif) {
            this.showGif = showGif;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, PickPhotoActivity.class);
            intent.putExtra(PickPhotoActivity.EXTRA_PICK_SIZE, pickPhotoSize);
            intent.putExtra(PickPhotoActivity.EXTRA_SHOW_GIF, showGif);
            activity.startActivityForResult(intent, PickConfig.PICK_PHOTO_DATA);
        }
    }
}
