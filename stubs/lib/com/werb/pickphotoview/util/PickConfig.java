// A stand-in for PickPhotoView's PickConfig (com.werb.pickphotoview.util), written from its callers:
// the request code of a pick and the result extra that holds the chosen paths.
package com.werb.pickphotoview.util;

public class PickConfig {

    /** The request code PickPhotoView.Builder.start() opens the picker under. */
    public static final int PICK_PHOTO_DATA = 7101;

    /** The result extra: an ArrayList<String> of the chosen image paths. */
    public static final String INTENT_IMG_LIST_SELECT = "intent_img_list_select";
}
