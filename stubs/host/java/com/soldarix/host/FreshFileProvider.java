/*
 * Stand-in for the host: androidx's FileProvider keeps the roots of its paths file in a static
 * cache, which a phone builds once per process. Under Robolectric every test has a storage folder
 * of its own, so this plugin empties that cache as each test's application is set up, as a new
 * process would. Found by Robolectric through META-INF/services in src/test/resources.
 */
package com.soldarix.host;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class FreshFileProvider implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		try {
			// Without this private field in FileProvider, every test's setup fails here.
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
