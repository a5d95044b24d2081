// Stand-in for the analytics hit builders: builds the parameter map of a hit; nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** Key under which a built hit names its kind. */
	private static final String KEY_HIT_TYPE = "hitType";

	private HitBuilders() {
	}

	/** Builds the hit of a screen being shown. */
	public static class AppViewBuilder {

		public AppViewBuilder() {
		}

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>();
			hit.put(KEY_HIT_TYPE, "appview");
			return hit;
		}
	}
}
