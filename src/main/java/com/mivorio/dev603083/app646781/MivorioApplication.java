/*
 * Application that installs multidex when attached, then in onCreate stores its Resources and
 * Context in static fields and creates helper singletons and the ad loader.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
  static Context appContext;

  private static Resources appResources;

  private RefWatcher watcher;

  @Override
  protected void attachBaseContext(final Context base) {
    super.attachBaseContext(base);
    // MultiDex.install must run here, before code from secondary dex files is loaded.
    android.support.multidex.MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    watcher = RefWatcher.DISABLED;

    appResources = getResources();
    appContext = getApplicationContext();

    // Touch the singletons so they are created at startup
    CustomTabsIntentHelper customTabsIntentHelper = CustomTabsIntentHelper.Holder.INSTANCE;

    AdLoader.initialize(this);

    CacheContainer cacheContainer = CacheContainer.Holder.INSTANCE;
  }
}
