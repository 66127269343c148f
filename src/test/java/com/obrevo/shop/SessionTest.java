package com.obrevo.shop;

import android.app.Application;

import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How SPUtil keeps the two kinds of session, which the start's routing and every request read. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void supplierSessionOutlivesTheProcessAndSwitchesTheFunctionType() {
        Application app = RuntimeEnvironment.getApplication();
        SPUtil.saveNewLoginInfo(app, "{\"code\":0,\"data\":{\"phone\":\"13800000001\",\"token\":\"t-1\",\"merchId\":\"1001\"}}");
        assertEquals(1, SPUtil.getFunctionType(app));
        // A new process starts with empty statics; reading the stored session fills them again.
        MyApplication.phone = MyApplication.token = MyApplication.userId = null;
        assertTrue(SPUtil.isNewLogin(app));
        assertEquals("t-1", MyApplication.token);
        assertEquals("1001", MyApplication.userId);

        SPUtil.clearNewLoginInfo(app);
        assertFalse(SPUtil.isNewLogin(app));
        assertNull(MyApplication.token);
    }

    @Test
    public void merchantSessionIsKeptApartFromTheSupplierOne() {
        Application app = RuntimeEnvironment.getApplication();
        SPUtil.saveLoginInfo(app, "{\"status\":200,\"data\":{\"token\":\"m-1\"}}");
        assertEquals(0, SPUtil.getFunctionType(app));
        assertTrue(SPUtil.isLogin(app));
        assertFalse(SPUtil.isNewLogin(app));
        assertEquals("m-1", MyApplication.token);

        SPUtil.clearLoginInfo(app);
        assertFalse(SPUtil.isLogin(app));
        assertFalse(MyApplication.isLogin);
    }
}
