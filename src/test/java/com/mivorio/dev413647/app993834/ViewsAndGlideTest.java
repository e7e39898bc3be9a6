/*
 * Tests three view and image setups under Robolectric: AspectRatioImageView sizing driven by XML
 * attributes, DetachingRecyclerView dropping its adapter when it leaves the window, and the decode
 * format Glide gets from the app's manifest setup.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    /**
     * Builds the view from attributes as XML would: both adjust flags, a width ratio, and a ratio
     * parent naming the id that the first check gives its FrameLayout. The 600 by 400 bitmap sets
     * a 3:2 drawable aspect.
     */
    private AspectRatioImageView imageView(String adjust, String widthRatio) {
        AttributeSet set = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioParentId, "@id/audio_download_notification").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void ratioParentLimitsTheWidthAndWithoutItTheRatiosAreIgnored() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.audio_download_notification);
        // Worked example: the parent's layout params give a width of 400, and 400 times 0.5 is
        // 200. The height follows the 3:2 drawable, 200 times 400 / 600 = 133.3, which truncates
        // to 133, regardless of the 1000 by 1000 specs.
        AspectRatioImageView view = imageView("heightFromWidth|widthFromHeight", "0.5");
        parent.addView(view);
        // The expected 200 is half of this 400, so the width limit comes from the ancestor's
        // layout params, set here before measuring, not from a measured size.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        view.measure(exactly(1000), exactly(1000));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(133, view.getMeasuredHeight());

        // Without that ancestor the ratios are ignored.
        AspectRatioImageView alone = imageView("heightFromWidth|widthFromHeight", "0.5");
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(alone);
        alone.measure(exactly(600), exactly(1000));
        // With no ancestor carrying that id, the view just takes the exact 600 it was given.
        assertEquals(600, alone.getMeasuredWidth());
    }

    @Test
    public void recyclerViewLetsGoOfItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // It starts detached; the adapter survives until the list is removed from an attached
        // hierarchy.
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Adding the list to the activity's content attaches it to the window.
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing it detaches it, and this is the point where the adapter must be cleared.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideIsSetUpFromTheManifestToDecodeArgb8888() throws Exception {
        // Glide.get builds the singleton on first use, which is when the manifest setup is read.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection; renaming it in Glide
        // breaks this check.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
