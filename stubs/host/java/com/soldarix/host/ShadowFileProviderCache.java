/*
 * Stand-in for the host: androidx's FileProvider keeps the roots of its paths file in a static
 * cache, which a phone builds once per process. Under Robolectric every test has a storage folder
 * of its own, so this shadow empties that cache whenever the provider is attached at a test's
 * start, as a new process would. Registered for the whole run in robolectric.properties.
 */
package com.soldarix.host;

import android.content.Context;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = FileProvider.class, isInAndroidSdk = false)
public class ShadowFileProviderCache {

	@RealObject
	private FileProvider provider;

	@Implementation
	public void attachInfo(Context context, ProviderInfo info) {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Shadow.directlyOn(provider, FileProvider.class, "attachInfo",
				ClassParameter.from(Context.class, context), ClassParameter.from(ProviderInfo.class, info));
	}
}
