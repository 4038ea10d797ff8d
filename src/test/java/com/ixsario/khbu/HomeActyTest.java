package com.ixsario.khbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class HomeActyTest extends AppTestBase {

    @Test
    public void startLoadsHomePageWithBridgeAndAsksPermissions() {
        startHome();
        assertEquals("http://client.shop.example/#/home", lastJs());
        assertNotNull(bridge());
        assertNotNull(shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void versionGoesToThePage() {
        startHome();
        bridge().getVersionName();
        waitJs("javascript:getVersionName('1.0')");
        bridge().getVersion();
        waitJs("javascript:getVersion(1)");
    }
}
