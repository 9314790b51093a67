/*
 * Stand-in for the phone's mock location service, which Robolectric leaves out: a location set
 * on a test provider becomes that provider's last known location, as on a phone. Robolectric's
 * own ShadowLocationManager does the rest.
 */
package com.obdetia.xgps150.stubs;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Only the names of test providers are kept here. addTestProvider ignores its other arguments,
 * which Android keeps as the provider's properties. Unlike Android, this stub rejects neither an
 * incomplete location nor a name that is not a test provider when enabling.
 */
@Implements(LocationManager.class)
public class ShadowMockLocationService extends ShadowLocationManager {
	private final Set<String> testProviders = new HashSet<String>();

	@Implementation
	protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite,
			boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
			boolean supportsBearing, int powerUsage, int accuracy) {
		testProviders.add(name);
	}

	@Implementation
	protected void setTestProviderEnabled(String name, boolean enabled) {
		setProviderEnabled(name, enabled);
	}

	@Implementation
	protected void setTestProviderLocation(String name, Location location) {
		if (!testProviders.contains(name)) {
			throw new IllegalArgumentException("provider " + name + " is not a test provider");
		}
		simulateLocation(location);
	}

	@Implementation
	protected void removeTestProvider(String name) {
		testProviders.remove(name);
	}
}
