/*
 * Injection factory that creates a new SettingsManager on each get. It passes a Context and two
 * SettingsStore instances, mutable first and immutable second, to the static newInstance, which
 * calls the constructor directly.
 */
package app.provider;

import android.content.Context;

import di.Factory;
import inject.Provider;
import settings.SettingsStore;

public final class ServiceFactory implements Factory<SettingsManager> {
  private final Provider<Context> contextProvider;

  /**
   * Both stores have the same type, so only argument position tells them apart; swapping the two
   * constructor arguments would still compile.
   */
  private final Provider<SettingsStore> mutableSettingsProvider;

  private final Provider<SettingsStore> immutableSettingsProvider;

  public ServiceFactory(
      Provider<Context> contextProvider,
      Provider<SettingsStore> mutableSettingsProvider,
      Provider<SettingsStore> immutableSettingsProvider) {
    this.contextProvider = contextProvider;
    this.mutableSettingsProvider = mutableSettingsProvider;
    this.immutableSettingsProvider = immutableSettingsProvider;
  }

  public static ServiceFactory create(
      Provider<Context> contextProvider,
      Provider<SettingsStore> mutableSettingsProvider,
      Provider<SettingsStore> immutableSettingsProvider) {
    return new ServiceFactory(contextProvider, mutableSettingsProvider, immutableSettingsProvider);
  }

  public static SettingsManager newInstance(Context context,
      SettingsStore mutableSettings, SettingsStore immutableSettings) {
    return new SettingsManager(context, mutableSettings, immutableSettings);
  }

  @Override
  public SettingsManager get() {
    // Each call fetches from all three providers and returns a new SettingsManager.
    return newInstance(contextProvider.get(), mutableSettingsProvider.get(), immutableSettingsProvider.get());
  }
}
