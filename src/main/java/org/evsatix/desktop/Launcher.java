package org.evsatix.desktop;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Eclipse-application entry point that starts {@link BlockchainApp}.
 */
public class Launcher implements IApplication {

    @Override
    public Object start(IApplicationContext context) {
        // Use this bundle's class loader as the thread context class loader.
        Thread.currentThread().setContextClassLoader(Launcher.class.getClassLoader());
        // Launching blocks until the JavaFX application exits, so EXIT_OK is returned only after
        // the window has closed.
        BlockchainApp.main(new String[0]);
        return IApplication.EXIT_OK;
    }

    @Override
    public void stop() {}
    
}
