package com.landanor.linkservice.people;

import android.app.Activity;
import com.landanor.linkservice.R;
import com.landanor.linkservice.ui.main.MainActivity;
import org.junit.Test;

public class ProbePeopleTest extends PeopleTest {

    void show(Activity a) {
        System.out.println("=== " + a.getClass().getSimpleName());
        dump(root(a), "");
    }

    @Test
    public void announce() {
        MainActivity main = main("13800000003", R.id.tv_homepage);
        click(main.findViewById(R.id.cl_announcement));
        Activity list = next();
        await("list", () -> shows(list, "端午节放假通知"));
        show(list);
        tap(list, "端午节放假通知");
        Activity one = next();
        await("one", () -> shows(one, "端午节放假通知"));
        show(one);
        System.out.println(server.store().reads);
    }

    @Test
    public void salary() {
        MainActivity main = main("13800000003", R.id.tv_homepage);
        click(main.findViewById(R.id.cl_salary));
        Activity slip = next();
        await("slip", () -> shows(slip, "2024年05月工资条"));
        click(slip.findViewById(R.id.fl_title_bar_menu));
        Activity history = next();
        await("history", () -> shows(history, "2024年04月工资条"));
        show(history);
        tap(history, "2024年04月工资条");
        Activity old = next();
        await("old", () -> shows(old, "2024年04月工资条"));
        show(old);
    }

    @Test
    public void policy() {
        MainActivity main = main("13800000003", R.id.tv_mine);
        click(main.findViewById(R.id.cl_policy));
        Activity policy = next();
        await("policies", () -> shows(policy, "差旅费报销办法.docx"));
        show(policy);
        click(((android.view.View) text(root(policy), "差旅费报销办法.docx").getParent().getParent()).findViewById(R.id.fpb_status));
        await("downloaded", () -> false);
    }

    @Test
    public void kpi() {
        MainActivity main = main("13800000002", R.id.tv_homepage);
        click(main.findViewById(R.id.tv_company_kpi));
        Activity kpi = next();
        await("records", () -> shows(kpi, "2024年6月考核"));
        show(kpi);
        tap(kpi, "2024年6月考核");
        Activity staff = next();
        await("staff", () -> shows(staff, "陈静") || shows(staff, "王强"));
        later(500);
        show(staff);
    }
}
