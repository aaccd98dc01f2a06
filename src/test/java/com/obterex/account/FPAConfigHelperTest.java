/*
 * Checks that FPAConfigHelper.loadConfig hands back the set registered with ConfigService for a
 * known game, and reports invalid response data with no set for an unregistered one.
 */
package com.obterex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ConfigService;
import testsupport.Loopers;

@RunWith(RobolectricTestRunner.class)
public class FPAConfigHelperTest {
    private int error = -1;
    private JSONObject config;

    private void load(String gameId) {
        // Resetting error to -1 makes Loopers.until wait for this call's callback, not the
        // previous one's.
        error = -1;
        FPAConfigHelper.sharedInstance().loadConfig(gameId, "sandbox", "1.0", (errorCode, set) -> {
            error = errorCode;
            config = set;
        });
        Loopers.until(() -> error != -1);
    }

    @Test
    public void loadsTheRegisteredSetAndRefusesAnUnknownGame() throws Exception {
        ConfigService.start().register("game-7", "account", "sandbox", new JSONObject().put("vk", true));

        load("game-7");
        assertEquals(FPAConfigHelper.FPCONFIG_ERR_NONE, error);
        assertEquals("{\"vk\":true}", config.toString());

        load("game-unknown");
        assertEquals(FPAConfigHelper.FPCONFIG_ERR_INVALID_RESPONSE_DATA, error);
        // load never resets config, so this shows that the callback itself passed null.
        assertNull(config);
    }
}
