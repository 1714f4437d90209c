/*
 * Checks the home dashboard against the stub server's data. It covers the weather for the placed
 * city, banner adverts, followed colleagues with an add tile, the to-do and plan counts, and the
 * salary and announcement badges. It also checks that opening the salary slip marks every slip of
 * the user read and hides only that badge. A third test shares an article from the banner's
 * promotion page and checks that each share raises that article's forwarding count by one. Store
 * edits are made under the store's lock before the screen starts, so the first load sees them.
 */
package com.landanor.linkservice.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import com.landanor.linkservice.ui.main.PromotionActivity;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import stubserver.Store;

/** The home dashboard, and a promotion from its banner shared to WeChat. */
public class HomeTest extends LocatedTest {

    private MainActivity home(String phone) {
        login(phone);
        MainActivity main = start(MainActivity.class);
        // Adverts arrive from the server, so home() waits until the banner's pager has pages.
        until("the banner", () -> firstPager(main.findViewById(R.id.vp_advertise)).getChildCount() > 0);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsWeatherBannerFollowedAndCounts() {
        placeAt(30.2741, 120.1551, "杭州市", "浙江省杭州市西湖区文三路90号");
        JsonObject weather;
        synchronized (server.store()) {
            Store st = server.store();
            weather = st.weather.get(0);
            // Adds a plan for user 1 due in one day (86,400,000 ms) and a sick leave by user 3
            // waiting on user 1 as its only approver. With these, the counts shown should read 计划
            // 1 and 待办 1.
            Store.Plan plan = new Store.Plan();
            plan.workPlanId = 900;
            plan.userId = 1;
            plan.title = "季度总结";
            plan.planTime = System.currentTimeMillis() + 86_400_000L;
            st.plans.add(plan);
            Store.Work leave = new Store.Work();
            leave.type = "leave";
            leave.id = 901;
            leave.userId = 3;
            leave.status = "APPROVING";
            leave.createTime = leave.updateTime = System.currentTimeMillis();
            leave.fields.put("leaveType", "SICK");
            leave.fields.put("startTime", String.valueOf(leave.createTime));
            leave.fields.put("endTime", String.valueOf(leave.createTime + 86_400_000L));
            leave.fields.put("totalDay", "1");
            Store.Approver boss = new Store.Approver();
            boss.userId = 1;
            boss.order = 1;
            boss.status = "WAIT";
            leave.approvers.add(boss);
            st.works.add(leave);
        }
        MainActivity main = home("13800000001");
        // The parts load separately, so one wait covers all of them before any single value is
        // asserted.
        until("the weather, the adverts, the colleagues, the counts and the badges", () -> !text(main, R.id.tv_city).isEmpty()
                && !texts(main.findViewById(R.id.vp_advertise), R.id.tv_description).isEmpty()
                && texts(main.findViewById(R.id.rv_attention_employee), R.id.tv_title).size() == 3
                && text(main, R.id.tv_todo).equals("待办 1") && text(main, R.id.tv_plan).equals("计划 1")
                && main.findViewById(R.id.iv_salary_indicator).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.iv_announcement_indicator).getVisibility() == View.VISIBLE);

        assertTrue(text(main, R.id.tv_user_greet).endsWith("张伟"));
        assertEquals("杭州市", text(main, R.id.tv_city));
        assertEquals(weather.get("temperature").getAsString(), text(main, R.id.tv_temperature));
        assertEquals(weather.get("airCondition").getAsString(), text(main, R.id.tv_air_condition));
        assertEquals(weather.get("pollutionIndex").getAsString(), text(main, R.id.tv_pm));
        List<String> ads = texts(main.findViewById(R.id.vp_advertise), R.id.tv_description);
        assertTrue(ads.toString(), ads.containsAll(Arrays.asList("蓝岸科技2024夏季招聘", "智慧门店解决方案发布")));
        RecyclerView grid = main.findViewById(R.id.rv_attention_employee);
        assertEquals(Arrays.asList("李娜", "刘洋", "添加"), texts(grid, R.id.tv_title));
        // The add tile's department is empty.
        assertEquals(Arrays.asList("销售部", "技术部", ""), texts(grid, R.id.tv_department));
    }

    @Test
    public void readingTheSalarySlipClearsOnlyItsBadge() {
        synchronized (server.store()) {
            // Only the latest of the user's slips is still unread.
            JsonObject latest = null;
            for (JsonObject slip : server.store().salaries)
                if (slip.get("userId").getAsInt() == 3) {
                    if (latest != null && latest.get("payTime").getAsLong() > slip.get("payTime").getAsLong()) {
                        server.store().reads.add("salary:" + slip.get("salaryId") + ":3");
                        continue;
                    }
                    if (latest != null) server.store().reads.add("salary:" + latest.get("salaryId") + ":3");
                    latest = slip;
                }
        }
        login("13800000003");
        // Built through a controller so the home screen can be paused while the slip is open and
        // resumed to reload its badges.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        until("the badges", () -> main.findViewById(R.id.iv_salary_indicator).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.iv_announcement_indicator).getVisibility() == View.VISIBLE);
        // This user's empty-following view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_no_attention).getVisibility());

        click(main.findViewById(R.id.cl_salary));
        controller.pause();
        next();
        // Opening the slip screen should mark every one of user 3's slips read on the server.
        until("the slip to be read", () -> {
            synchronized (server.store()) {
                return server.store().salaries.stream().filter(slip -> slip.get("userId").getAsInt() == 3)
                        .allMatch(slip -> server.store().reads.contains("salary:" + slip.get("salaryId") + ":3"));
            }
        });
        controller.resume();
        until("the salary badge to go", () -> main.findViewById(R.id.iv_salary_indicator).getVisibility() == View.GONE);
        // The announcement badge stays.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_announcement_indicator).getVisibility());
    }

    @Test
    public void promotionSharedToChatAndMomentsCountsForwarding() throws Exception {
        MainActivity main = home("13800000002");
        // The first banner page opens the promotion screen.
        click(firstPager(main.findViewById(R.id.vp_advertise)).getChildAt(0));
        PromotionActivity promotion = next();
        WebView web = promotion.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("companyId=1"));

        // The page lists the company's articles; the second one's share link hands its values to the app.
        Matcher link = Pattern.compile("JSInterface\\.shareMiniProgram\\((.*?)\\)'").matcher(fetch(shadowOf(web).getLastLoadedUrl()));
        List<String[]> links = new ArrayList<>();
        while (link.find()) links.add(new Gson().fromJson("[" + link.group(1) + "]", String[].class));
        // Each match's arguments are wrapped in brackets and parsed as a JSON array of strings;
        // index 1 holds the title.
        assertEquals(2, links.size());
        assertEquals("智慧门店解决方案发布", links.get(1)[1]);
        Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
        // The bridge method is called through reflection, as the page would call it, with the five
        // values of the second link.
        Method share = bridge.getClass().getMethod("shareMiniProgram", String.class, String.class, String.class, String.class, String.class);
        share.setAccessible(true);
        share.invoke(bridge, (Object[]) links.get(1));
        idle();
        assertEquals("详情", ((TextView) promotion.findViewById(R.id.tv_title_bar_title)).getText().toString());

        shareVia(promotion, R.id.tv_session);
        // Article 2 goes to 4 after sharing to a chat and to 5 after sharing to moments, while
        // article 1 stays at 12.
        until("the forwarding count", () -> forwarding(2) == 4);
        Thread.sleep(600); // the bar ignores a second tap within half a second
        shareVia(promotion, R.id.tv_moment);
        until("the forwarding count", () -> forwarding(2) == 5);
        assertEquals(12, forwarding(1));
    }

    private void shareVia(PromotionActivity promotion, int option) {
        click(promotion.findViewById(R.id.fl_title_bar_menu));
        // The share sheet is found by its tag and the chosen option tapped in it.
        android.support.v4.app.Fragment sheet = promotion.getSupportFragmentManager().findFragmentByTag("share_dialog");
        click(sheet.getView().findViewById(option));
    }

    /**
     * Returns the first ViewPager found depth first, or null; the banner's pager sits inside
     * vp_advertise.
     */
    private static ViewPager firstPager(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ViewPager p = firstPager(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    /**
     * Returns -1 when no advertisement has this id, so a wait on it keeps failing instead of
     * throwing.
     */
    private int forwarding(int articleId) {
        synchronized (server.store()) {
            for (JsonObject a : server.store().advertisements)
                if (a.get("articleId").getAsInt() == articleId) return a.get("forwardingAmount").getAsInt();
        }
        return -1;
    }
}
