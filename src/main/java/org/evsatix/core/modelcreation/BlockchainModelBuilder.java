/*
 * Builds one dynamic-EMF BlockchainSystem object from a spec and saves it as Net.blockchainsystem
 * in a folder. build first has ModelFolderIO load the metamodel and register the file extension,
 * then fills in the system, its nodes and its ring links through the reflective set and list
 * helpers. It then saves them through a new resource.
 */
package org.evsatix.core.modelcreation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Generates a blockchain system model from a {@link BlockchainModelSpec}: nodes with hash power
 * shares and regions taken in turn, attackers among the strongest nodes, and links on a ring.
 */
public final class BlockchainModelBuilder {

    /** File name of the model that {@link #build} writes. */
    private static final String FILE_NAME = "Net." + ModelFolderIO.EXTENSION;

    private BlockchainModelBuilder() {}

    /**
     * Writes the model for the spec into {@code dir} (created if missing).
     *
     * @return the path of the written {@value #FILE_NAME}
     */
    public static Path build(BlockchainModelSpec spec, Path dir) throws IOException {
        // This call must come first, because it registers the XMI factory for the file extension
        // that the save below uses. The classifier names looked up next must match the class names
        // in the metamodel file.
        EPackage pkg = ModelFolderIO.registerMetamodel();
        EClass systemClass = (EClass) pkg.getEClassifier("BlockchainSystem");
        EClass nodeClass = (EClass) pkg.getEClassifier("Node");
        EClass linkClass = (EClass) pkg.getEClassifier("Link");
        EEnum region = (EEnum) pkg.getEClassifier("Region");

        EObject system = EcoreUtil.create(systemClass);
        set(system, "name", spec.name);
        set(system, "blockCreationInterval", spec.blockCreationInterval);
        set(system, "maxBlockSize", spec.maxBlockSize);

        // These are Zipf-like weights: with nodeCount 3 and skew 1 they are 1, 0.5 and 0.333, for
        // a total of 1.833; with skew 0 every weight is 1.
        double[] weights = new double[spec.nodeCount];
        double total = 0;
        for (int i = 0; i < spec.nodeCount; i++) {
            weights[i] = 1.0 / Math.pow(i + 1, spec.hashPowerSkew);
            total += weights[i];
        }
        List<EObject> nodes = new ArrayList<>();
        // Shares are in percent, rounded to three decimals, so the first weight above gives 1 /
        // 1.833 * 100 = 54.545. Regions cycle through the enum literals in declaration order. The
        // first attackerCount nodes, which have the largest weights when skew is positive, are
        // marked as attackers.
        for (int i = 0; i < spec.nodeCount; i++) {
            EObject node = EcoreUtil.create(nodeClass);
            set(node, "name", "node-" + (i + 1));
            set(node, "hashPower", Math.round(weights[i] / total * 100 * 1000) / 1000.0);
            set(node, "region", region.getELiterals().get(i % region.getELiterals().size()).getInstance());
            set(node, "attacker", i < spec.attackerCount);
            nodes.add(node);
        }
        list(system, "nodes").addAll(nodes);

        // Each pair is linked once, also when the ring is shorter than linksPerNode.
        Set<String> linked = new HashSet<>();
        // Node i links forward to i+1 up to i+linksPerNode, modulo the node count. With no nodes
        // this loop never runs, so the modulo never divides by zero.
        for (int i = 0; i < nodes.size(); i++) {
            for (int step = 1; step <= spec.linksPerNode; step++) {
                // With 4 nodes and linksPerNode 3, node 1 reaches 2, 3 and 0, but the pair 0-1 is
                // already in the set, so it is skipped. j equals i when step is a multiple of the
                // node count.
                int j = (i + step) % nodes.size();
                if (j == i || !linked.add(Math.min(i, j) + "-" + Math.max(i, j))) {
                    continue;
                }
                EObject link = EcoreUtil.create(linkClass);
                set(link, "source", nodes.get(i));
                set(link, "target", nodes.get(j));
                set(link, "bandwidth", spec.bandwidth);
                set(link, "latency", spec.latency);
                list(system, "links").add(link);
            }
        }

        Files.createDirectories(dir);
        Path file = dir.resolve(FILE_NAME);
        // The new resource set holds only this system, and its resource factory comes from the
        // global extension registry filled in by registerMetamodel.
        Resource resource = new ResourceSetImpl().createResource(ModelFolderIO.fileUri(file));
        resource.getContents().add(system);
        // Null means the default save options.
        resource.save(null);
        return file;
    }

    private static void set(EObject object, String feature, Object value) {
        // The feature is looked up by name on the object's own class, so every name used here must
        // exist on that class in the metamodel.
        object.eSet(object.eClass().getEStructuralFeature(feature), value);
    }

    @SuppressWarnings("unchecked")
    private static EList<EObject> list(EObject object, String feature) {
        // For a many-valued feature EMF returns the live list, so adding to it changes the model
        // directly.
        return (EList<EObject>) object.eGet(object.eClass().getEStructuralFeature(feature));
    }
}
