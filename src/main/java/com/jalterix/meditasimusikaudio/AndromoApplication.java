package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

	private RefWatcher watcherHolder;

	private static Context appContext;
	private static Resources resources;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so that classes in secondary dex files
		// can load.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		watcherHolder = RefWatcher.DISABLED;

		// Static copies let code without a Context reach resources. They are set once per process,
		// in onCreate.
		resources = getResources();
		appContext = getApplicationContext();

		// touch the singletons so that they are created at startup
		SettingsHolder settings1 = SettingsHolder.Holder.INSTANCE;
		SettingsHolder settings2 = SettingsHolder.Holder.INSTANCE;
		SettingsHolder settings3 = SettingsHolder.Holder.INSTANCE;
		SettingsHolder settings4 = SettingsHolder.Holder.INSTANCE;

		// Runs after the settings singleton exists and before the service singleton is created.
		AppInitializer.initialize();

		ServiceHolder services1 = ServiceHolder.Holder.INSTANCE;
		ServiceHolder services2 = ServiceHolder.Holder.INSTANCE;
	}
	/** The application context kept in onCreate, for static utility classes that have no Context (CacheSettings, AudioCacheMap). */
	static Context getAppContext() {
		return appContext;
	}
}
