/*
 * Robolectric runner for the app's tests that changes only which classes the sandbox's class
 * loader takes over.
 */
package com.jallenia.weddar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all ships a few old org.apache.http classes (conn.ssl.SSLSocketFactory,
 * params.HttpConnectionParams, ...). The sandbox prefers android-all's copy, so httpclient 4.5
 * would run against Android's ancient versions. Not acquiring org.apache.http makes the sandbox
 * delegate those classes to the normal class path, where httpclient/httpcore come first.
 */
public class WeddarTestRunner extends RobolectricTestRunner {
    public WeddarTestRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration and adds three exclusions; classes not acquired
        // are loaded once by the normal class loader and shared by every sandbox, so the server
        // package's static state lasts across test classes, which is why TestDevice.connect()
        // clears it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                // The server stand-in runs once per JVM, whichever sandbox starts it.
                .doNotAcquirePackage("com.jallenia.weddar.server")
                // InstrumentationConfiguration.equals() ignores packagesToNotAcquire, so a sandbox
                // built by a plain RobolectricTestRunner in the same JVM would be reused. Naming a
                // class too (classesToNotAcquire IS compared) gives this runner its own sandbox.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
