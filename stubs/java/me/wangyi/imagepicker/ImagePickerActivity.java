/*
 * Reads the pick mode and max count from the intent, builds a top bar and a three-column grid in
 * code, then either asks for storage read permission or loads at once. The permission callback
 * loads whatever the answer was. loadImages walks the storage tree on its own thread and swaps the
 * list in on the UI thread. In single mode a tap finishes with that one image; in multiple mode
 * taps toggle entries of the picked list, capped at maxCount, and OK finishes with them. Finishing
 * with nothing picked sets no result.
 */
package me.wangyi.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.wangyi.imagepicker.b.b;

/**
 * Stand-in for the image-picker library's picker screen: a grid of the image files on shared
 * storage, newest first, thumbnails drawn through ImagePicker.loader. Returns RESULT_OK with the
 * picked items (in pick order) in the ArrayList extra "extra_image_list".
 */
public class ImagePickerActivity extends Activity {
    static final String EXTRA_MODE = "picker_mode";
    static final String EXTRA_MAX_COUNT = "picker_max_count";
    private static final String EXTRA_IMAGE_LIST = "extra_image_list";

    private final List<b> images = new ArrayList<>();
    private final ArrayList<b> picked = new ArrayList<>();
    private boolean multiple;
    private int maxCount;
    private TextView countView;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiple = getIntent().getIntExtra(EXTRA_MODE, 0) == 1;
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 9);
        final int dp = Math.max(1, Math.round(getResources().getDisplayMetrics().density));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(16 * dp, 0, 8 * dp, 0);
        bar.setBackgroundColor(Color.DKGRAY);
        countView = new TextView(this);
        countView.setTextColor(Color.WHITE);
        bar.addView(countView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setVisibility(multiple ? View.VISIBLE : View.GONE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(picked);
            }
        });
        bar.addView(done);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 56 * dp));

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(2 * dp);
        grid.setVerticalSpacing(2 * dp);
        grid.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    // Square cells: the height follows the column width.
                    view = new ImageView(ImagePickerActivity.this) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                        }
                    };
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                b item = images.get(position);
                // A picked image gets a coloured frame.
                boolean selected = picked.contains(item);
                int frame = selected ? 4 * dp : 0;
                view.setPadding(frame, frame, frame, frame);
                view.setBackgroundColor(selected ? 0xff2196f3 : Color.TRANSPARENT);
                if (ImagePicker.loader != null) {
                    ImagePicker.loader.display(view, item);
                }
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                b item = images.get(position);
                if (!multiple) {
                    ArrayList<b> one = new ArrayList<>();
                    one.add(item);
                    finishWith(one);
                    return;
                }
                if (!picked.remove(item) && picked.size() < maxCount) {
                    picked.add(item);
                }
                updateCount();
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateCount();

        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        loadImages();
    }

    private void updateCount() {
        countView.setText(multiple ? picked.size() + "/" + maxCount : "");
    }

    private void finishWith(ArrayList<b> items) {
        if (!items.isEmpty()) {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_IMAGE_LIST, items));
        }
        finish();
    }

    /** Lists the images off the main thread, then shows them. */
    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> files = new ArrayList<>();
                scan(Environment.getExternalStorageDirectory(), files);
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(b.lastModified(), a.lastModified());
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        images.clear();
                        for (File file : files) {
                            images.add(new b(file.getAbsolutePath()));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, "image-picker-scan").start();
    }

    /** Image files under dir, skipping hidden entries and folders marked .nomedia. */
    private static void scan(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, out);
            } else if (name.matches(".*\\.(jpe?g|png|gif|webp|bmp)")) {
                out.add(file);
            }
        }
    }
}
