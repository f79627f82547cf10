// Plain stand-in of the analytics service's hit builders
// (com.google.android.gms.analytics.HitBuilders): each builder collects its calls into the map
// that Tracker.send logs.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each builder's map uses plain keys such as "type" and "category", while the library's builders
 * use measurement-protocol keys such as "&t" and "&ec".
 */
public final class HitBuilders {

	private HitBuilders() {
	}

	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new LinkedHashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {

		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder() {
			this.hit.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			this.hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			this.hit.put("action", action);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(this.hit);
		}
	}

	public static class TimingBuilder {

		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public TimingBuilder() {
			this.hit.put("type", "timing");
		}

		public TimingBuilder setCategory(String category) {
			this.hit.put("category", category);
			return this;
		}

		public TimingBuilder setValue(long value) {
			this.hit.put("value", Long.toString(value));
			return this;
		}

		public TimingBuilder setVariable(String variable) {
			this.hit.put("variable", variable);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(this.hit);
		}
	}
}
