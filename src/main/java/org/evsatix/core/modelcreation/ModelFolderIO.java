package org.evsatix.core.modelcreation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Loads and saves the model files of a model folder. The blockchain system metamodel is read
 * from the classpath (dynamic EMF) and registered, together with the {@value #EXTENSION} file
 * extension, before anything is loaded or saved.
 */
public final class ModelFolderIO {

    /** File extension of blockchain system models. */
    static final String EXTENSION = "blockchainsystem";

    private static final String METAMODEL = "/model/blockchainsystem.ecore";

    private static EPackage blockchainPackage;

    private ModelFolderIO() {}

    /**
     * Loads every {@value #EXTENSION} file of the folder into one resource set.
     *
     * @throws IOException if the folder holds no model or a file can't be read
     */
    public static ResourceSet load(Path dir) throws IOException {
        registerMetamodel();
        ResourceSet resourceSet = new ResourceSetImpl();
        for (Path file : modelFiles(dir)) {
            Resource resource = resourceSet.createResource(fileUri(file));
            try {
                resource.load(null);
            } catch (IOException | RuntimeException e) {
                throw new IOException("Could not load model file " + file + ": " + e.getMessage(), e);
            }
        }
        return resourceSet;
    }

    /**
     * Returns the {@value #EXTENSION} file of the folder (the first by name when there are more).
     *
     * @throws IOException if the folder does not exist or holds no such file
     */
    public static Path findBlockchainSystemFile(Path dir) throws IOException {
        return modelFiles(dir).get(0);
    }

    /** Saves every resource of the set to its file. */
    public static void saveAll(ResourceSet resourceSet) throws IOException {
        registerMetamodel();
        for (Resource resource : resourceSet.getResources()) {
            resource.save(null);
        }
    }

    /** The blockchain system metamodel, read from the classpath and registered on first use. */
    static synchronized EPackage registerMetamodel() throws IOException {
        if (blockchainPackage == null) {
            // Touching the Ecore package makes its data types resolvable from the metamodel file.
            EcorePackage.eINSTANCE.eClass();
            ResourceSet metaSet = new ResourceSetImpl();
            metaSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
                    .put("ecore", new EcoreResourceFactoryImpl());
            Resource metaResource = metaSet.createResource(URI.createURI("classpath:" + METAMODEL));
            try (InputStream in = ModelFolderIO.class.getResourceAsStream(METAMODEL)) {
                if (in == null) {
                    throw new IOException("Metamodel not found on the classpath: " + METAMODEL);
                }
                metaResource.load(in, null);
            }
            EPackage pkg = (EPackage) metaResource.getContents().get(0);
            EPackage.Registry.INSTANCE.put(pkg.getNsURI(), pkg);
            Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap()
                    .put(EXTENSION, new XMIResourceFactoryImpl());
            blockchainPackage = pkg;
        }
        return blockchainPackage;
    }

    static URI fileUri(Path file) {
        return URI.createFileURI(file.toAbsolutePath().toString());
    }

    /** The folder's {@value #EXTENSION} files by name; an IOException when there is none. */
    private static List<Path> modelFiles(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) {
            throw new IOException("Model folder not found: " + dir);
        }
        List<Path> files;
        try (Stream<Path> entries = Files.list(dir)) {
            files = entries.filter(p -> p.getFileName().toString().endsWith("." + EXTENSION))
                    .filter(Files::isRegularFile)
                    .sorted()
                    .collect(Collectors.toList());
        }
        if (files.isEmpty()) {
            throw new IOException("No blockchain system model (*." + EXTENSION + ") found in folder " + dir);
        }
        return files;
    }
}
