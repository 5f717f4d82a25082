/*
 * Checks that City's ids and indexes line up with the lists it returns, that unknown or null ids
 * fall back to index 0, and that an unknown district name gives a null id.
 */
package com.solvonex.jiajumap.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The province and city lookups that the shop form's spinners rely on. */
@RunWith(RobolectricTestRunner.class)
public class CityTest {

    private final City city = City.getInstance();

    @Test
    public void positionsMatchTheSpinnerLists() {
        List<String> provinces = city.getProvinceKey();
        assertEquals(provinces.indexOf("北京市"), city.getProvinceId());
        // The id passed is a district id: "44" is the id of 海淀区, as the last assertion shows, and
        // it resolves to its province's position.
        assertEquals(provinces.indexOf("北京市"), city.getProvinceId("44"));
        assertEquals(provinces.indexOf("山东省"), city.getProvinceId("224"));
        assertEquals("海淀区", city.getCityValue("北京市").get(city.getCityIndex("北京市", "44")));
        assertEquals("44", city.getCityId("北京市", "海淀区"));
    }

    @Test
    public void unknownIdFallsToFirst() {
        assertEquals(0, city.getProvinceId("9999"));
        assertEquals(0, city.getCityIndex("山东省", "9999"));
        assertEquals(0, city.getCityIndex("北京市", null));
        assertNull(city.getCityId("北京市", "无此区"));
    }
}
