// Plain stand-in of the ad network's ad request (com.google.android.gms.ads.AdRequest): an empty
// request built by its Builder, as AdEngine asks for one.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
