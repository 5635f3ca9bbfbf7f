package org.evsatix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;

/**
 * Starts Equinox from the configuration and runtime bundles that the build puts under
 * ${build.dir}/equinox, as the README's Equinox start does, without running the application.
 */
class LauncherBundleTest {

    @Test
    void bundleResolvesAndRegistersLauncherAsApplication() throws Exception {
        Path equinox = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("equinox");
        EclipseStarter.setInitialProperties(Map.of(
                "osgi.framework.useSystemProperties", "false",
                "osgi.install.area", equinox.toUri().toString(),
                "osgi.configuration.area", equinox.resolve("configuration").toUri().toString(),
                "osgi.syspath", equinox.resolve("plugins").toString()));
        BundleContext context = EclipseStarter.startup(new String[0], null);
        try {
            Bundle bundle = bundle(context, "org.evsatix.desktop");
            assertEquals(Bundle.RESOLVED, bundle.getState());
            // JavaFX through boot delegation, Gson and EMF from their own bundles.
            assertEquals("javafx.application.Application",
                    bundle.loadClass(BlockchainApp.class.getName()).getSuperclass().getName());
            assertEquals("com.google.gson", bundleOf(bundle.loadClass("com.google.gson.Gson")));
            assertEquals("org.eclipse.emf.ecore.xmi",
                    bundleOf(bundle.loadClass("org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl")));

            // The application as the application container creates it from the extension registry
            // (reached by name: the test's classpath copies of the registry types are other classes).
            Object registry = context.getService(
                    context.getAllServiceReferences("org.eclipse.core.runtime.IExtensionRegistry", null)[0]);
            Object extension = call(registry, "getExtension",
                    "org.eclipse.core.runtime.applications", "org.evsatix.desktop.app");
            assertNotNull(extension, "application org.evsatix.desktop.app");
            Object application = ((Object[]) call(extension, "getConfigurationElements"))[0];
            Object run = ((Object[]) call(application, "getChildren", "run"))[0];
            Object launcher = call(run, "createExecutableExtension", "class");
            assertEquals(Launcher.class.getName(), launcher.getClass().getName());
            assertTrue(bundle(context, "org.eclipse.equinox.app")
                    .loadClass("org.eclipse.equinox.app.IApplication").isInstance(launcher));
        } finally {
            EclipseStarter.shutdown();
        }
    }

    private static Bundle bundle(BundleContext context, String symbolicName) {
        return Arrays.stream(context.getBundles())
                .filter(b -> symbolicName.equals(b.getSymbolicName())).findFirst().orElseThrow();
    }

    private static String bundleOf(Class<?> type) {
        return ((BundleReference) type.getClassLoader()).getBundle().getSymbolicName();
    }

    /** Calls a public method by name on an object whose type lives in a bundle of the framework. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
