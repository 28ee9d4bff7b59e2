package com.melvavan.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

   @Test
   public void compiledResourcesResolveUnderTheFirstCommitsIds() {
      Application app = RuntimeEnvironment.getApplication();
      assertEquals(MelvaVanApplication.class, app.getClass());
      // The first commit's R.java gave app_name this id; public.xml keeps it
      assertEquals(2131492881, R.string.app_name);
      assertEquals("MelvaVan", app.getString(R.string.app_name));
   }
}
