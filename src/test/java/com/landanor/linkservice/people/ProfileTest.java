/*
 * These tests check profile screens against the stub server's store. One user is 13800000003, 王强,
 * which is user 3 in the store. The first test reads his own details. The second picks a freshly
 * written image from the gallery, crops it, and checks that the uploaded bytes equal the cropped
 * file and that the app's stored user gets the new avatar. The third turns off the company's
 * phone-number setting before login. It then checks that a colleague's profile hides the phone row
 * and the avatar arrow, while showing her timeline and leaving the user's own number visible.
 */
package com.landanor.linkservice.people;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import com.landanor.linkservice.R;
import com.landanor.linkservice.app.AuthManager;
import com.landanor.linkservice.ui.main.MainActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;
import stubserver.Store;

/** My profile and avatar, and a colleague's profile with the growth timeline. */
public class ProfileTest extends PeopleTest {

    /**
     * Logs in, taps the user summary on the Mine tab, and waits for the profile's 入职 entry so that
     * the details are loaded before assertions run.
     */
    private AppCompatActivity ownProfile() {
        MainActivity main = main("13800000003", R.id.tv_mine);
        click(main.findViewById(R.id.cl_user_summary));
        AppCompatActivity profile = next();
        await("profile", () -> shows(profile, "入职"));
        return profile;
    }

    @Test
    public void ownDetailsAndGrowth() {
        AppCompatActivity profile = ownProfile();
        assertEquals(Arrays.asList("王强"), texts(root(profile), R.id.tv_user_name));
        assertEquals(Arrays.asList("男"), texts(root(profile), R.id.tv_user_gender));
        assertEquals(Arrays.asList("销售部"), texts(root(profile), R.id.tv_user_department));
        assertEquals(Arrays.asList("销售专员"), texts(root(profile), R.id.tv_user_career));
        assertEquals(Arrays.asList("13800000003"), texts(root(profile), R.id.tv_user_phone));
        assertEquals(Arrays.asList("2020-03-01"), texts(root(profile), R.id.tv_time));
        assertEquals(Arrays.asList("销售部 / 销售专员"), texts(root(profile), R.id.tv_position));
        // The avatar arrow is shown on the user's own profile, where the avatar can be changed.
        // The colleague test checks that it is hidden there.
        assertTrue(profile.findViewById(R.id.iv_arrow_avatar).isShown());
    }

    @Test
    public void changeAvatar() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Writes a 60 by 40 black PNG into the public Pictures directory before the gallery opens,
        // so the gallery lists it as me.png.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "me.png"));
        AppCompatActivity profile = ownProfile();

        click(profile.findViewById(R.id.cl_avatar));
        later(50);
        Fragment sheet = profile.getSupportFragmentManager().findFragmentByTag("Avatar");
        click(sheet.getView().findViewById(R.id.tv_choose));
        Activity gallery = next();
        later(50);
        // The image name's parent is taken as the gallery's ListView, and a click on item 0
        // selects it. The confirm button then reads 确定(1/1).
        ListView images = (ListView) text(root(gallery), "me.png").getParent();
        images.performItemClick(text(root(gallery), "me.png"), 0, 0);
        tap(gallery, "确定(1/1)");
        // The gallery's chosen image is handed to the profile screen, which then opens the crop
        // screen that `next` returns.
        deliver(profile, gallery);

        Activity clip = next();
        later(50);
        // The crop screen's title-bar menu confirms the crop, and its result, which carries
        // `clipPath`, is handed back for upload.
        menu(clip);
        deliver(profile, clip);
        await("uploaded", () -> "成功".equals(toast()));
        String avatar;
        byte[] sent;
        // Reads the user's new avatar key and the uploaded file's bytes under the store's lock.
        // The upload must exist in `files` under that key.
        synchronized (server.store()) {
            avatar = server.store().user(3).avatar;
            Store.FileData file = server.store().files.get(avatar);
            assertNotNull(file);
            sent = file.bytes;
        }
        // The bytes sent to the server must equal the cropped file at `clipPath`, not the original
        // PNG.
        assertArrayEquals(Files.readAllBytes(new File(shadowOf(clip).getResultIntent().getStringExtra("clipPath")).toPath()), sent);
        // The app's locally stored user info catches up only after the upload, so this waits for
        // its avatar to match the server's.
        await("stored user", () -> avatar.equals(AuthManager.INSTANCE.getUserInfo(app).getAvatar()));
    }

    @Test
    public void colleagueWithoutPhoneNumbers() {
        synchronized (server.store()) {
            // The store is changed before login so that the app fetches the company settings with
            // phone numbers turned off.
            server.store().companies.get(0).addProperty("showPhoneNumber", false);
        }
        MainActivity main = main("13800000003", R.id.tv_mine);
        // Waits until the app's stored company switch reflects the setting, because the screens
        // below read it from there.
        await("company switch", () -> !AuthManager.INSTANCE.getCompanySwitch(app).getShowPhoneNumber());
        click(main.findViewById(R.id.cl_contact));
        Activity contacts = next();
        await("colleagues", () -> shows(contacts, "李娜"));
        tap(contacts, "李娜");
        Activity colleague = next();
        await("profile", () -> shows(colleague, "转岗"));
        // The colleague's timeline lists two entries, 入职 and 转岗, with their dates in the same
        // order.
        assertEquals(Arrays.asList("2016-04-01", "2019-06-01"), texts(root(colleague), R.id.tv_time));
        assertEquals(Arrays.asList("入职", "转岗"), texts(root(colleague), R.id.tv_status));
        assertFalse(colleague.findViewById(R.id.cl_phone).isShown());
        assertFalse(colleague.findViewById(R.id.iv_arrow_avatar).isShown());
        // My own number stays on my profile.
        click(main.findViewById(R.id.cl_user_summary));
        Activity own = next();
        await("own profile", () -> shows(own, "13800000003"));
    }
}
