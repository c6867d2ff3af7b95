package com.rendadex.voidmicrobt;

import org.junit.AssumptionViolatedException;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric's runner, which skips a test that asks for NATIVE graphics on a machine that
 * Robolectric's native runtime has no build for (Linux on Arm).
 */
public class GraphicsRunner extends RobolectricTestRunner {
    public static final boolean NATIVE_GRAPHICS = !System.getProperty("os.name").startsWith("Linux")
            || System.getProperty("os.arch").matches("amd64|x86_64");

    public GraphicsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        GraphicsMode mode = method.getAnnotation(GraphicsMode.class);
        if (mode == null) {
            mode = getTestClass().getAnnotation(GraphicsMode.class);
        }
        if (!NATIVE_GRAPHICS && mode != null && mode.value() == GraphicsMode.Mode.NATIVE) {
            Description description = describeChild(method);
            notifier.fireTestStarted(description);
            notifier.fireTestAssumptionFailed(new Failure(description, new AssumptionViolatedException(
                    "Robolectric's native graphics has no build for " + System.getProperty("os.arch") + " Linux")));
            notifier.fireTestFinished(description);
            return;
        }
        super.runChild(method, notifier);
    }
}
