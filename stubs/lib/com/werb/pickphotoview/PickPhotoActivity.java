// A stand-in for PickPhotoView's picker screen (com.werb.pickphotoview), written from its callers:
// it lists the device's images from MediaStore, newest first, lets the user tick up to the size
// that PickPhotoView.Builder.setPickPhotoSize gave, and on 完成 returns their file paths as an
// ArrayList<String> in PickConfig.INTENT_IMG_LIST_SELECT with RESULT_OK. Back cancels the pick.
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.werb.pickphotoview.util.PickConfig;

import java.util.ArrayList;

public class PickPhotoActivity extends Activity {

    static final String EXTRA_PICK_SIZE = "pick_photo_size";
    static final String EXTRA_SHOW_GIF = "pick_photo_show_gif";

    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int size = getIntent().getIntExtra(EXTRA_PICK_SIZE, 1);
        boolean showGif = getIntent().getBooleanExtra(EXTRA_SHOW_GIF, true);
        ArrayList<String> names = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (c != null && c.moveToNext()) {
                if (!showGif && "image/gif".equals(c.getString(2))) continue;
                paths.add(c.getString(0));
                names.add(c.getString(1));
            }
        }

        // Rows here are plain file names in a multiple-choice list, while PickPhotoView's own
        // picker shows the images as thumbnails in a grid.
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > size) list.setItemChecked(position, false);
        });

        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> {
            ArrayList<String> picked = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < paths.size(); i++) {
                if (checked.get(i)) picked.add(paths.get(i));
            }
            setResult(RESULT_OK, new Intent().putExtra(PickConfig.INTENT_IMG_LIST_SELECT, picked));
            finish();
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done);
        root.addView(list);
        setContentView(root);
    }
}
