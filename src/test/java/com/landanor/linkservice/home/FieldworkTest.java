/*
 * Drives the check-in screen from home: it waits for the located address, picks a label on the
 * label screen, fills the label's fields found by their row names, and submits through the
 * title-bar menu. It then reads what the stub server stored. One test fills a customer from the
 * picker, adds a photo written into the pictures directory and limits visibility to one colleague.
 * A second walks the validation toasts and a 500 failure saved as a draft. A third edits a
 * customer while the picker is paused and sees the list reload. Results from every picker reach
 * the check-in screen only through deliver().
 */
package com.landanor.linkservice.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.landanor.common.imagepreviewer.ImageSelector;
import com.landanor.linkservice.R;
import com.landanor.linkservice.pojo.db.FieldworkDb;
import com.landanor.linkservice.ui.fieldwork.CreateFieldworkActivity;
import com.landanor.linkservice.ui.main.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.android.controller.ActivityController;
import stubserver.Store;

/** A field visit check-in with its label, customer, photo, note and visibility; a failed one kept as a draft. */
public class FieldworkTest extends LocatedTest {

    /** Home, then the check-in screen once it has located the device. */
    private CreateFieldworkActivity openCheckIn() {
        // The placed address is the one the screen must show before openCheckIn() returns.
        placeAt(30.2592, 120.1720, "杭州市", "杭州市上城区解放路18号");
        login("13800000003");
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.tv_fieldwork));
        CreateFieldworkActivity visit = next();
        until("the address", () -> ((TextView) visit.findViewById(R.id.tv_location)).getText().toString().equals("杭州市上城区解放路18号"));
        return visit;
    }

    /**
     * group is the id of the container holding the label, default or self-defined. The label's
     * name is waited for because labels load from the server; it is then tapped, confirmed with
     * the menu and handed back to the visit.
     */
    private void pickLabel(Activity visit, String name, int group) {
        click(visit.findViewById(R.id.ctv_add_tag));
        Activity tags = next();
        until("the labels", () -> shown(tags.findViewById(group), name) != null);
        click(shown(tags.findViewById(group), name));
        menu(tags);
        deliver(visit, tags);
    }

    /** The value field of the label's row with this name. */
    private static EditText field(Activity visit, String key) {
        // Rows are matched by their key text rather than by position. If no row has that key, the
        // test fails with an AssertionError naming it.
        ViewGroup rows = visit.findViewById(R.id.ll_specific_tag_info_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView k = row.findViewById(R.id.tv_key);
            if (k != null && key.equals(k.getText().toString())) return row.findViewById(R.id.et_value);
        }
        throw new AssertionError("no field " + key);
    }

    private Activity openCustomerPicker(Activity visit) {
        // The second row of the label's fields opens the customer picker, which the test expects
        // to list three customers.
        click(((ViewGroup) visit.findViewById(R.id.ll_specific_tag_info_container)).getChildAt(1));
        Activity picker = next();
        until("the customers", () -> ((RecyclerView) picker.findViewById(R.id.rv_customers)).getChildCount() == 3);
        return picker;
    }

    @Test
    public void checkInAtACustomerWithPhotoNoteAndVisibility() throws Exception {
        // Writes a small file named shopfront.png into the public pictures directory so the
        // gallery has an image to list. The name is looked for later in the imagesData sent.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "shopfront.png"))) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3});
        }
        CreateFieldworkActivity visit = openCheckIn();
        pickLabel(visit, "拜访客户", R.id.fbl_default_tags_container);
        assertEquals("拜访客户", ((TextView) visit.findViewById(R.id.ctv_add_tag)).getText().toString());

        Activity picker = openCustomerPicker(visit);
        ((EditText) picker.findViewById(R.id.et_customer_search)).setText("1390000");
        until("the customer found by part of its phone", () -> ((RecyclerView) picker.findViewById(R.id.rv_customers)).getChildCount() == 1);
        click(rowWith(picker.findViewById(R.id.rv_customers), R.id.tv_customer_name, "西湖茶业合作社"));
        menu(picker);
        deliver(visit, picker);
        // The three fields are filled from the chosen customer.
        assertEquals("西湖茶业合作社", field(visit, "客户名称").getText().toString());
        assertEquals("13900001111", field(visit, "联系电话").getText().toString());
        assertEquals("杭州市西湖区龙井路1号", field(visit, "客户地址").getText().toString());

        GridView photos = visit.findViewById(R.id.gv_pic);
        // The last grid cell is the add cell, so after one photo the count becomes 2: the photo
        // plus the add cell.
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        idle();
        // The image sheet is tagged with ImageSelector's class name; tv_choose leads to the
        // gallery.
        Fragment sheet = visit.getSupportFragmentManager().findFragmentByTag(ImageSelector.class.getName());
        click(sheet.getView().findViewById(R.id.tv_choose));
        Activity gallery = next();
        // The gallery's list and its button are each found as the first view of their type under
        // the content view.
        ListView images = find(gallery.findViewById(android.R.id.content), ListView.class);
        images.performItemClick(null, 0, 0);
        click(find(gallery.findViewById(android.R.id.content), Button.class));
        deliver(visit, gallery);
        until("the photo", () -> photos.getAdapter().getCount() == 2);

        ((EditText) visit.findViewById(R.id.et_remarks)).setText("  谈妥春茶订单 ");
        click(visit.findViewById(R.id.tv_visible_range));
        Activity contacts = next();
        // One colleague is chosen: the range text counts them and the server receives user id 2 in
        // visibles.
        tap(contacts, "李娜");
        click(contacts.findViewById(R.id.tv_enter));
        deliver(visit, contacts);
        assertEquals("1位同事", ((TextView) visit.findViewById(R.id.tv_visible_range)).getText().toString());

        menu(visit);
        until("the check-in", () -> "签到成功".equals(toast()));
        // A successful check-in closes the screen.
        assertTrue(visit.isFinishing());
        assertEquals(1, visits().size());
        Store.Work w = visits().get(0);
        // The label picked, 拜访客户, arrives as label id 1.
        assertEquals("1", w.field("labelId"));
        assertEquals("杭州市上城区解放路18号", w.field("location"));
        assertEquals(30.2592, Double.parseDouble(w.field("latitude")), 1e-6);
        assertEquals("谈妥春茶订单", w.field("note"));
        assertEquals(Arrays.asList(2), w.visibles);
        assertTrue(w.field("labelData"), w.field("labelData").contains("\"labelDetailContent\":\"西湖茶业合作社\""));
        assertTrue(w.field("labelData"), w.field("labelData").contains("\"labelDetailContent\":\"13900001111\""));
        assertTrue(w.imagesData, w.imagesData.contains("shopfront.png"));
    }

    @Test
    public void anEmptyFieldStopsItAndAFailedSubmitKeepsADraft() {
        CreateFieldworkActivity visit = openCheckIn();
        // With no label chosen, a toast stops the submit.
        menu(visit);
        assertEquals("请选择标签", toast());

        pickLabel(visit, "市场调研", R.id.fbl_self_define_tags_container);
        field(visit, "调研对象").setText("龙井茶农");
        menu(visit);
        // With one of the two fields filled, the toast names the empty one.
        assertEquals("请输入调研内容", toast());

        field(visit, "调研内容").setText("春茶收购价");
        ((EditText) visit.findViewById(R.id.et_remarks)).setText("明日再访");
        // The next add call returns HTTP 500; the toast shows that status in parentheses.
        server.failNextHttp("front/fieldwork/add", 500);
        menu(visit);
        until("the failure", () -> "服务器异常，请稍后再试(500)".equals(toast()));
        // After the failure a dialog tagged "draft" is offered. Confirming saves the visit locally
        // and closes the screen, with nothing posted to the server.
        Fragment ask = visit.getSupportFragmentManager().findFragmentByTag("draft");
        click(ask.getView().findViewById(R.id.tv_sure));
        assertEquals("成功存至草稿箱", toast());
        assertTrue(visit.isFinishing());
        assertEquals(0, visits().size());

        // The saved draft keeps the location, the note, the label definition and the field
        // contents.
        List<FieldworkDb> drafts = DataSupport.where("userId = ?", "3").find(FieldworkDb.class);
        assertEquals(1, drafts.size());
        FieldworkDb draft = drafts.get(0);
        assertEquals("杭州市上城区解放路18号", draft.getLocation());
        assertEquals("明日再访", draft.getNote());
        assertTrue(draft.getFieldworkLabel().contains("市场调研"));
        assertTrue(draft.getLabelData(), draft.getLabelData().contains("春茶收购价"));
    }

    @Test
    public void aCustomerEditedWhilePicking() throws Exception {
        CreateFieldworkActivity visit = openCheckIn();
        pickLabel(visit, "拜访客户", R.id.fbl_default_tags_container);
        // The picker is built through a controller so it can be paused while the edit screen is on
        // top and resumed afterwards.
        click(((ViewGroup) visit.findViewById(R.id.ll_specific_tag_info_container)).getChildAt(1));
        ActivityController<Activity> pickerScreen = nextController();
        Activity picker = pickerScreen.get();
        until("the customers", () -> ((RecyclerView) picker.findViewById(R.id.rv_customers)).getChildCount() == 3);

        click(rowWith(picker.findViewById(R.id.rv_customers), R.id.tv_customer_name, "杭州明远贸易有限公司").findViewById(R.id.tv_edit));
        pickerScreen.pause();
        Activity edit = next();
        // The phone field takes eleven characters.
        assertEquals("0571-880011", ((EditText) edit.findViewById(R.id.et_customer_phone)).getText().toString());
        // Saving with the cut-off number is refused with the 请输入电话 toast.
        menu(edit);
        assertEquals("请输入电话", toast());
        ((EditText) edit.findViewById(R.id.et_customer_name)).setText("杭州明远贸易集团");
        ((EditText) edit.findViewById(R.id.et_customer_phone)).setText("13912345678");
        menu(edit);
        until("the saved customer", () -> edit.isFinishing());
        // The store is read under its lock, as everywhere in these tests; the first customer is
        // the one edited.
        synchronized (server.store()) {
            JsonObject c = server.store().customers.get(0);
            assertEquals("杭州明远贸易集团", c.get("customerName").getAsString());
            assertEquals("13912345678", c.get("customerPhone").getAsString());
        }

        // Resuming reloads the picker's list, so the old name must be gone and the new one picked.
        pickerScreen.resume();
        until("the reloaded list", () -> shown(picker.findViewById(R.id.rv_customers), "杭州明远贸易集团") != null);
        assertNull(shown(picker.findViewById(R.id.rv_customers), "杭州明远贸易有限公司"));
        click(rowWith(picker.findViewById(R.id.rv_customers), R.id.tv_customer_name, "杭州明远贸易集团"));
        menu(picker);
        deliver(visit, picker);
        assertEquals("13912345678", field(visit, "联系电话").getText().toString());
    }

    /**
     * Searches depth first, returning root itself if it is of the type, else the first match among
     * its children in order, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
