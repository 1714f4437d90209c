package com.landanor.linkservice;

import static org.junit.Assert.*;
import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.landanor.linkservice.utils.SharedPreferencesUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PipelineTest {
    @Test public void firstIn() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(SharedPreferencesUtils.getIsAppFirstIn(app));
        SharedPreferencesUtils.setIsAppFirstIn(app, false);
        assertFalse(SharedPreferencesUtils.getIsAppFirstIn(app));
        assertEquals("LinkService", app.getString(R.string.app_name));
    }
}
