package com.landanor.linkservice.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.ViewModelProviders;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.contact.ContactActivity;
import com.landanor.linkservice.ui.contact.ContactViewModel;
import com.landanor.linkservice.ui.main.MainActivity;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import stubserver.Store;

/** The contacts, browsed by pinyin index and by department, and picking colleagues. */
public class ContactTest extends PeopleTest {

    private ContactActivity contacts(String phone) {
        MainActivity main = main(phone, R.id.tv_mine);
        click(main.findViewById(R.id.cl_contact));
        ContactActivity contacts = next();
        await("colleagues", () -> shows(contacts, "陈静"));
        return contacts;
    }

    /** More colleagues in the technical department, named so that the list is longer than the screen. */
    private void hire(String... names) {
        Store st = server.store();
        synchronized (st) {
            for (String name : names) {
                Store.User u = new Store.User();
                u.userId = 200 + st.users.size();
                u.username = "139000000" + u.userId;
                u.password = "123456";
                u.name = name;
                u.gender = "MALE";
                u.position = "工程师";
                u.birth = "1990-01-01";
                u.level = "STAFF";
                u.departmentId = 3;
                u.companyId = 1;
                st.users.add(u);
            }
        }
    }

    @Test
    public void browseByIndexAndDepartment() {
        hire("周一", "朱二", "赵三", "郑四", "钟五", "庄六");
        ContactActivity contacts = contacts("13800000003");
        assertEquals(Arrays.asList("陈静", "李娜", "刘洋", "王强"), texts(root(contacts), R.id.tv_name).subList(0, 4));
        assertEquals(Arrays.asList("C", "L", "W", "Z"), texts(root(contacts), R.id.tv_character).subList(0, 4));

        // Touching the index's "L" puts the L header at the top of the list.
        View index = contacts.findViewById(R.id.asb_index);
        touch(index, MotionEvent.ACTION_DOWN, index.getHeight() * 1.5f / 4);
        touch(index, MotionEvent.ACTION_UP, index.getHeight() * 1.5f / 4);
        later(50);
        RecyclerView list = contacts.findViewById(R.id.rv_contact);
        int top = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("L", ((android.widget.TextView) list.getLayoutManager().findViewByPosition(top).findViewById(R.id.tv_character)).getText());

        // Typing searches the names.
        ((EditText) contacts.findViewById(R.id.et_search)).setText("刘");
        later(50);
        assertEquals(Arrays.asList("刘洋"), texts(root(contacts), R.id.tv_name));
        ((EditText) contacts.findViewById(R.id.et_search)).setText("");

        // By department: the sales department lists its two members only.
        tap(contacts, "部门");
        settle(contacts);
        awaitDepartments(contacts);
        assertEquals(Arrays.asList("技术部", "销售部", "总经办"), texts(root(contacts), R.id.tv_name));
        tap(contacts, "销售部");
        await("members", () -> shows(contacts, "王强"));
        assertEquals(Arrays.asList("李娜", "王强"), texts(root(contacts), R.id.tv_name));

        // Without a picking mode a colleague opens the colleague's profile.
        tap(contacts, "李娜");
        android.app.Activity profile = next();
        await("profile", () -> shows(profile, "销售经理"));
        assertTrue(shows(profile, "13800000002"));
    }

    @Test
    public void pickColleaguesToFollow() {
        MainActivity main = main("13800000003", R.id.tv_homepage);
        await("empty grid", () -> main.findViewById(R.id.iv_no_attention).isShown());
        click(main.findViewById(R.id.iv_no_attention));
        ContactActivity contacts = next();
        // Whom I may follow comes by a request of its own, beside the colleagues: waits for both.
        await("colleagues and whom I may follow", () -> shows(contacts, "陈静") && followable(contacts) != null
                && !followable(contacts).contains(3));

        // Nobody may follow himself, nor pick a department he belongs to.
        tap(contacts, "王强");
        assertEquals("暂无关注权限", toast());
        tap(contacts, "李娜");
        tap(contacts, "部门");
        settle(contacts);
        awaitDepartments(contacts);
        click(row(contacts, "销售部").findViewById(R.id.rl_check));
        assertEquals("暂无关注权限", toast());
        // A department is picked with all its members.
        click(row(contacts, "技术部").findViewById(R.id.rl_check));
        assertEquals("已选择 3 人", ((android.widget.TextView) contacts.findViewById(R.id.tv_chosen)).getText().toString());
        click(contacts.findViewById(R.id.tv_enter));
        deliver(main, contacts);
        await("followed", () -> homeShows(main, "陈静"));
        synchronized (server.store()) {
            assertEquals(new HashSet<>(Arrays.asList(2, 4, 5)), server.store().user(3).follows);
        }
        assertTrue(homeShows(main, "李娜") && homeShows(main, "刘洋"));
        assertFalse(main.findViewById(R.id.iv_no_attention).isShown());
    }

    @Test
    public void pickEveryoneWithSelectAll() {
        MainActivity main = main("13800000003", R.id.tv_work);
        click(main.findViewById(R.id.iv_add));
        android.app.Activity add = next();
        click(add.findViewById(R.id.tv_journal));
        android.app.Activity journal = next();
        click(journal.findViewById(R.id.visible_range));
        ContactActivity contacts = next();
        await("colleagues", () -> shows(contacts, "陈静"));

        menu(contacts);
        assertEquals("已选择 5 人", ((android.widget.TextView) contacts.findViewById(R.id.tv_chosen)).getText().toString());
        assertEquals(Arrays.asList("取消全选"), texts(root(contacts), R.id.tv_title_bar_menu));
        menu(contacts);
        assertEquals("已选择 0 人", ((android.widget.TextView) contacts.findViewById(R.id.tv_chosen)).getText().toString());
        // Picking the last one by hand also makes the page all picked.
        for (String name : new String[]{"陈静", "李娜", "刘洋", "王强"}) tap(contacts, name);
        assertEquals(Arrays.asList("全选"), texts(root(contacts), R.id.tv_title_bar_menu));
        ((RecyclerView) contacts.findViewById(R.id.rv_contact)).scrollToPosition(8);
        later(50);
        tap(contacts, "张伟");
        assertEquals(Arrays.asList("取消全选"), texts(root(contacts), R.id.tv_title_bar_menu));
        click(contacts.findViewById(R.id.tv_enter));
        deliver(journal, contacts);
        assertEquals(Arrays.asList("5位同事"), texts(root(journal), R.id.visible_range));
    }

    /** The departments page loads by a request of its own, beside the colleagues: waits for it once turned to. */
    private void awaitDepartments(ContactActivity contacts) {
        await("departments", () -> shows(contacts, "销售部"));
    }

    /** Whom the picker lets me follow: the server's list, which leaves me out; before it comes, none or everyone loaded. */
    private static List<Integer> followable(ContactActivity contacts) {
        return ViewModelProviders.of(contacts).get(ContactViewModel.class).getAvailableUserIds().getValue();
    }

    private View row(ContactActivity contacts, String name) {
        View v = text(root(contacts), name);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0));
    }
}
