/*
 * Copies the area database bundled as a raw resource into the area directory as area.db. It then
 * asks AreaInfoWapper for a province name and for full addresses built from country, province and
 * city ids.
 */
package com.dramero.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cytenix.chatoa4government.R;
import com.dramero.util.FileUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AreaInfoWapperTest {

    @Test
    public void namesProvinceAndCityFromTheShippedAreaDatabase() throws Exception {
        // What SplashActivity does on the first start: the raw area database becomes area.db in
        // the area directory (the application has already started the chat core with its context).
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getResources().openRawResource(R.raw.area)) {
            // REPLACE_EXISTING lets the copy succeed even when an earlier run left an area.db
            // behind.
            Files.copy(in, Paths.get(FileUtils.getExistOrCreateAreaDir() + "area.db"),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        AreaInfoWapper areas = AreaInfoWapper.getInstance();
        assertEquals("河北省", areas.getProvinceInfo("3").areaName);
        // getAddress joins the names of the three levels with spaces, starting from the country.
        assertEquals("中国 河北省 石家庄市", areas.getAddress("0", "3", "3"));
        // Beijing has no city level: the "city" it is given is one of its districts.
        assertEquals("中国 北京市 朝阳区", areas.getAddress("0", "1", "3"));
    }
}
