/*
 * Checks that the app's generated resource ids resolve in a Robolectric context: colours carry the
 * expected ARGB values, drawables load, each theme's window background points at the expected
 * resource, and the application uses the launch theme and launcher icon.
 */
package io.flutter.plugins.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.TypedArray;

import ng.com.belemagroup.belema_portal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Reads the theme's windowBackground as a resource id, which is 0 when unset, and recycles the
   * TypedArray after use.
   */
  private int windowBackground(int theme) {
    TypedArray array =
        context.obtainStyledAttributes(theme, new int[] {android.R.attr.windowBackground});
    int id = array.getResourceId(0, 0);
    array.recycle();
    return id;
  }

  @Test
  public void eachIdOfRResolvesInTheApp() {
    assertEquals(0xFFF5F5F5, context.getColor(R.color.portal_background));
    assertEquals(0xFFC62828, context.getColor(R.color.portal_red));
    assertNotNull(context.getDrawable(R.drawable.launch_background));
    assertNotNull(context.getDrawable(R.mipmap.ic_launcher));
    assertEquals(R.drawable.launch_background, windowBackground(R.style.LaunchTheme));
    assertEquals(R.color.portal_background, windowBackground(R.style.NormalTheme));
    assertEquals(R.style.LaunchTheme, context.getApplicationInfo().theme);
    assertEquals(R.mipmap.ic_launcher, context.getApplicationInfo().icon);
  }
}
