/*
 * Builds a default model into a temporary folder, loads it back, and checks that setAttribute
 * accepts only text that fits the attribute's type.
 */
package org.evsatix.core.modelcreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelEditingSupportTest {

    private static EAttribute attribute(EObject o, String name) {
        return (EAttribute) o.eClass().getEStructuralFeature(name);
    }

    @Test
    void enumAndBooleanAttributesRejectTextThatDoesNotFit(@TempDir Path dir) throws Exception {
        BlockchainModelBuilder.build(new BlockchainModelSpec(), dir);
        EObject system = ModelFolderIO.load(dir).getResources().get(0).getContents().get(0);
        // The cast is unchecked because eGet returns Object; the test uses the first node of the
        // loaded system.
        @SuppressWarnings("unchecked")
        EObject node = ((List<EObject>) system.eGet(system.eClass().getEStructuralFeature("nodes"))).get(0);

        EAttribute region = attribute(node, "region");
        ModelEditingSupport.setAttribute(node, region, "ASIA");
        // A rejected value must leave the attribute as it was, so after MARS fails the text still
        // reads ASIA.
        assertThrows(IllegalArgumentException.class, () -> ModelEditingSupport.setAttribute(node, region, "MARS"));
        assertEquals("ASIA", ModelEditingSupport.attributeText(node, region));
        // The boolean attacker attribute likewise rejects the text maybe.
        assertThrows(IllegalArgumentException.class,
                () -> ModelEditingSupport.setAttribute(node, attribute(node, "attacker"), "maybe"));
    }
}
