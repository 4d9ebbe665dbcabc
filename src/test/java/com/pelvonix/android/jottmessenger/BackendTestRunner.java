/*
 * Inherits everything from the Robolectric runner except the class loader configuration, which is
 * built again for each test method.
 */
package com.pelvonix.android.jottmessenger;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, leaving the local backend and its embedded broker to the JVM's own class loader. */
public class BackendTestRunner extends RobolectricTestRunner {

    public BackendTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // This starts from Robolectric's default configuration for the method and only adds the
        // two package prefixes, whose classes are then loaded without instrumentation.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("localbackend")
                .doNotAcquirePackage("com.hivemq")
                .build();
    }
}
