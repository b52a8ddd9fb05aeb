// Installs the AndroidKeyStore stand-in before Robolectric creates the Application.
package ru.dalsanor.android.standin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Registered via META-INF/services: Robolectric calls it at the start of every test's
 * environment setup, before the Application is created.
 */
public final class KeyStoreLifecyclePlugin implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    FakeAndroidKeyStoreProvider.install();
    // Unlike the device keystore, keys never outlive one test.
    FakeAndroidKeyStoreProvider.clearEntries();
  }
}
