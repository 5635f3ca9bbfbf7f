package org.evsatix.core.modelcreation;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.emf.ecore.resource.ResourceSet;

// SKELETON: filled by the model issue.
public final class ModelFolderIO {
    public static ResourceSet load(Path dir) throws IOException { throw new IOException("TODO"); }
    public static Path findBlockchainSystemFile(Path dir) throws IOException { throw new IOException("TODO"); }
    public static void saveAll(ResourceSet resourceSet) throws IOException {}
}
