package com.zendavio.basebookingapp.jobs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's Android jar still carries a few of the platform's old Apache HTTP classes, which a
 * device does not give an app that targets SDK 28 or later: there the app's own httpclient, which
 * Cloudinary's uploader uses, is loaded whole. This runner takes org.apache.http from the class
 * path in the same way (the pom puts android-all after httpclient there).
 */
public class DeviceHttpRunner extends RobolectricTestRunner {

    public DeviceHttpRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The class is named as well: runners share a sandbox when their settings compare equal, and
        // packages do not count there.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
    }
}
