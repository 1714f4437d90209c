/*
 * Tests the image preview opened from a colleague's journal. It pages from the first photo to the
 * second with a swipe, then saves the shown photo with a long press. `journalWithPhotos` posts a
 * journal with two photos through the app's API client before the UI is opened, then `main` logs
 * in as the follower. The helpers build touch events by hand: `swipeLeft` drags the pager,
 * `shownPage` finds the page lined up with the screen's left edge, and `longPress` holds a touch
 * long enough to open the save sheet.
 */
package com.landanor.linkservice.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.landanor.common.imagepreviewer.ImageDetailFragment;
import com.landanor.linkservice.R;
import com.landanor.linkservice.retrofit.AppClient;
import com.landanor.linkservice.ui.main.MainActivity;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import okhttp3.MultipartBody;
import org.junit.Test;

/** Paging through a record's images, and saving one with a long press. */
public class ImageTest extends PeopleTest {

    /** 王强 writes today's journal with two photos, as the journal screen sends it. */
    private void journalWithPhotos() throws Exception {
        // Writes two solid-colour 80×60 PNGs to the app's cache directory as the photos to upload.
        File dir = app.getCacheDir();
        File red = new File(dir, "red.png"), blue = new File(dir, "blue.png");
        ImageIO.write(image(Color.RED), "png", red);
        ImageIO.write(image(Color.BLUE), "png", blue);
        // Logs in as 王强 so the journal is posted under his account.
        login("13800000003");
        // Sends the same multipart parts as the journal screen, with both files under one repeated
        // field name. `blockingGet` makes sure the journal exists before the follower opens his
        // day.
        AppClient.INSTANCE.getApiStore().addDiary(MultipartBody.Part.createFormData("diaryType", "DAILY"),
                MultipartBody.Part.createFormData("content", "今天拜访了两家客户。"),
                AppClient.INSTANCE.prepareFilePart("imageFiles[]", red.getPath()),
                AppClient.INSTANCE.prepareFilePart("imageFiles[]", blue.getPath())).blockingGet();
    }

    private static BufferedImage image(Color color) {
        // An 80×60 RGB image filled with a single colour; the two colours keep the two photos
        // apart.
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 80, 60);
        return image;
    }

    @Test
    public void swipeThroughAndSaveOne() throws Exception {
        journalWithPhotos();
        // Logs in as 李娜, who follows 王强, so his cell appears on her home grid.
        MainActivity main = main("13800000002", R.id.tv_homepage);
        await("followed colleague", () -> homeShows(main, "王强"));
        tap(main, "王强");
        Activity status = next();
        await("journal", () -> shows(status, "今天拜访了两家客户。"));
        RecyclerView thumbnails = status.findViewById(R.id.igv_images);
        // Waits until both thumbnails are laid out as children before tapping the first one.
        await("thumbnails", () -> thumbnails.getChildCount() == 2);
        click(thumbnails.getChildAt(0));

        FragmentActivity preview = next();
        TextView counter = preview.findViewById(R.id.indicator);
        // The counter shows the current page and the page count, so it starts at 1/2 and moves to
        // 2/2 after the swipe.
        assertEquals("1/2", counter.getText().toString());
        swipeLeft(preview.findViewById(R.id.pager));
        settle(preview);
        assertEquals("2/2", counter.getText().toString());

        // Saved photos are looked for as .jpg files in the public Pictures directory; the test
        // expects exactly one, and it must not be empty.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Fragment page = shownPage(preview);
        View photo = page.getView().findViewById(R.id.image);
        // The photo can be saved once it has come.
        await("photo", () -> !page.getView().findViewById(R.id.loading).isShown());
        longPress(photo);
        Fragment sheet = page.getChildFragmentManager().findFragmentByTag(
                com.landanor.common.imagepreviewer.SaveHintBottomSheetFragment.Companion.getTAG());
        click(sheet.getView().findViewById(R.id.tv_save));
        assertEquals("文件已保存", toast());
        File[] saved = pictures.listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    private Fragment shownPage(FragmentActivity preview) {
        // The pager keeps neighbouring pages attached, so the shown page is the image fragment
        // whose view starts at x = 0; a neighbour sits one page width to the side.
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ImageDetailFragment)) continue;
            int[] at = new int[2];
            f.getView().getLocationOnScreen(at);
            if (at[0] == 0) return f;
        }
        // If no page lines up with the left edge, this fails the test instead of returning an
        // off-screen page.
        throw new AssertionError("no page shown");
    }

    private void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        // Presses the centre of the view and holds for 800 ms, longer than Android's default
        // long-press timeout, before releasing. The up event reuses the down time `t` so both
        // belong to one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        later(800);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        later(50);
    }

    private void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at 90% of the width and ends at 10%. Example: on a 1000 px pager it
        // moves from 900 to 100, an 800 px drag made of eight 100 px moves 10 ms apart.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() * 0.1f, y, 0));
        // The release comes after the last move at `t + 90`, at the same 80% distance, so the
        // pager settles on the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
    }
}
