/*
 * Injection factory that builds a new Helper on each get from a Context provider and a
 * SettingsManager provider. The static newInstance does the construction itself, so callers can
 * create a Helper without providers.
 */
package app.provider;

import android.content.Context;

import di.Factory;
import inject.Provider;

public final class HelperFactory implements Factory<Helper> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsManager> settingsProvider;

  public HelperFactory(
      Provider<Context> contextProvider, Provider<SettingsManager> settingsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  public static HelperFactory create(
      Provider<Context> contextProvider, Provider<SettingsManager> settingsProvider) {
    return new HelperFactory(contextProvider, settingsProvider);
  }

  /**
   * settings is typed Object and cast, so anything other than a SettingsManager throws
   * ClassCastException.
   */
  public static Helper newInstance(Context context, Object settings) {
    return new Helper(context, (SettingsManager) settings);
  }

  @Override
  public Helper get() {
    // Both providers are queried on every call, and each call returns a new Helper.
    return newInstance(contextProvider.get(), settingsProvider.get());
  }
}
