/*
 * Full-screen, immersive gallery screen. It reads the item list, start position and callback flag
 * from the intent and sets up a blurred background. It then hands everything to GalleryListAdapter
 * through a ViewPager2. The page-change callback keeps the shared position field, the "n/total"
 * indicator and the caption panel in step with the visible item. It then asks the adapter to
 * rebind that page. showMore and hideMore expand and collapse the caption between a fixed 100dp
 * panel and full height. showOrHideAll toggles the panel unless there is nothing to show.
 */
package com.f2p.face2place.classes.gallery_list;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalActivity;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

public class GalleryListViewActivity extends UniversalActivity {
    ViewPager2 pager;
    private ImageView blure_background;
    private RelativeLayout blure_background_container;
    private BlurView blurView;
    private GalleryListAdapter adapter;
    ArrayList<GetGalleryListResult> result = new ArrayList<>();
    TextView indicator, info;
    int position = 0, callback;
    boolean isShowMore = false;
    RelativeLayout info_layout;
    private Button show_more;
    private ImageView text_background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_list);

        // On API 30 and later, the system bars are hidden through the insets controller and come
        // back only briefly when the user swipes from an edge.
        if (Build.VERSION.SDK_INT >= 30) {
            if (getWindow().getInsetsController() != null) {
                getWindow().setDecorFitsSystemWindows(false);
                getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.systemBars());
                getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older releases use the deprecated visibility flags for the same sticky immersive
            // full-screen effect.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(uiOptions);
        }

        if (Build.VERSION.SDK_INT >= 28) {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On API 28 and later, content may extend into a display cutout on the short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Without extras the start position stays 0 and the list stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("position", 0);
            callback = extras.getInt("callback", 0);
            result = extras.getParcelableArrayList("result");
        }

        pager = findViewById(R.id.pager);
        blure_background = findViewById(R.id.blure_background);
        blure_background_container = findViewById(R.id.blure_background_container);
        blurView = findViewById(R.id.blurView);
        indicator = findViewById(R.id.indicator);
        info = findViewById(R.id.info);
        info_layout = findViewById(R.id.info_layout);
        show_more = findViewById(R.id.show_more);
        text_background = findViewById(R.id.text_background);

        // Blurs whatever the container draws, including the background image the adapter updates.
        // A radius of 20 is used, with a mostly opaque black overlay (alpha 210 of 255) that
        // darkens the result.
        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(blure_background_container.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(GalleryListViewActivity.this))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(210, 0, 0, 0))
                .setHasFixedTransformationMatrix(true);

        initial();
    }

    public void showMore(View view) {
        // Expands the caption panel to full height with unlimited lines. A tap on the panel then
        // collapses it through hideMore.
        ViewGroup.LayoutParams layoutParams = info_layout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        info_layout.setLayoutParams(layoutParams);
        info.setMaxLines(Integer.MAX_VALUE);
        show_more.setVisibility(View.GONE);
        text_background.setAlpha(.6f);
        isShowMore = true;

        info_layout.setOnClickListener(this::hideMore);
    }

    public void hideMore(View view) {
        // Does nothing unless the caption is expanded, so the page-change callback can call it on
        // every page.
        if (isShowMore) {
            ViewGroup.LayoutParams layoutParams = info_layout.getLayoutParams();
            // Restores the 100dp panel height, two lines and the show-more button, and removes the
            // tap-to-collapse listener.
            layoutParams.height = convertDpToPixel(100);
            info_layout.setLayoutParams(layoutParams);
            info.setLines(2);
            show_more.setVisibility(View.VISIBLE);
            text_background.setAlpha(.3f);
            isShowMore = false;

            info_layout.setOnClickListener(null);
        }
    }

    public void showOrHideAll() {
        // Returns without toggling when the comment is blank and the gallery has only one item,
        // because the panel would be empty. Otherwise it flips the panel's visibility.
        if (result.get(position).getComment() != null) {
            if (result.get(position).getComment().trim().isEmpty()) {
                if (result.size() > 1) {

                } else {
                    return;
                }
            }
        } else {
            if (result.size() > 1) {

            } else {
                return;
            }
        }

        if (info_layout.getVisibility() == View.VISIBLE) {
            info_layout.setVisibility(View.GONE);
        } else {
            info_layout.setVisibility(View.VISIBLE);
        }
    }

    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // The scale is densityDpi over 160; for example, 100dp at 480 dpi gives 3.0 × 100 = 300
        // px.
        float fpixels = metrics.densityDpi / 160f;
        return (int) (dp * fpixels);
    }

    public void initial() {
        adapter = new GalleryListAdapter();
        pager.setAdapter(adapter);
        // Keeps five pages built on each side of the current one, so neighbouring video thumbnails
        // are ready before the user swipes to them.
        pager.setOffscreenPageLimit(5);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int positon) {
                super.onPageSelected(positon);
                // The shared field is what showOrHideAll and the lookups below read.
                position = positon;
                info_layout.setVisibility(View.VISIBLE);
                // Each new page starts with the panel visible and collapsed.
                hideMore(info_layout);

                if (result.size() > 1) {
                    indicator.setVisibility(View.VISIBLE);
                    // Shows the 1-based page over the total; for example, index 2 of five items
                    // shows "3/5".
                    indicator.setText(String.format("%d/%d", positon + 1, result.size()));
                } else {
                    indicator.setVisibility(View.GONE);
                }

                if (result.get(position).getComment() != null) {
                    text_background.setVisibility(View.VISIBLE);
                    info.setText(result.get(position).getComment());
                    info.setLines(3);
                    isShowMore = false;

                    // Posted so the line count is read after the three-line text has been laid
                    // out. More than two lines reveals the show-more button and clamps the text to
                    // two.
                    info.post(new Runnable() {
                        @Override
                        public void run() {
                            if (info.getLineCount() > 2) {
                                show_more.setVisibility(View.VISIBLE);
                                info.setLines(2);
                            } else {
                                show_more.setVisibility(View.GONE);
                            }
                        }
                    });

                    // A blank comment hides the text backdrop. The panel itself is hidden only
                    // when there is a single item, because otherwise it still carries the
                    // indicator.
                    if (result.get(position).getComment().trim().isEmpty()) {
                        text_background.setVisibility(View.INVISIBLE);
                        info.setText("");
                        if (result.size() > 1) {

                        } else {
                            info_layout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    text_background.setVisibility(View.INVISIBLE);
                    info.setText("");
                    show_more.setVisibility(View.GONE);
                    if (result.size() > 1) {

                    } else {
                        info_layout.setVisibility(View.GONE);
                    }
                }

                // Rebinds the newly selected page, because the adapter binds image pages only when
                // they are current.
                adapter.notifyItemChanged(position);
            }
        });

        // Called after the callback is registered and the adapter is attached, so the starting
        // position is applied to a pager that is already wired up.
        adapter.setItems(result, pager, position, blure_background, this);
    }
}
