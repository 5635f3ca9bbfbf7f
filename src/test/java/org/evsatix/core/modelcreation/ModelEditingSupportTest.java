package org.evsatix.core.modelcreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelEditingSupportTest {

    @TempDir Path dir;
    ResourceSet resourceSet;
    EObject system;

    @BeforeEach
    void loadModel() throws Exception {
        BlockchainModelSpec spec = new BlockchainModelSpec();
        spec.nodeCount = 3;
        spec.linksPerNode = 1;
        BlockchainModelBuilder.build(spec, dir);
        resourceSet = ModelFolderIO.load(dir);
        system = resourceSet.getResources().get(0).getContents().get(0);
    }

    private List<EObject> list(EObject o, String feature) {
        @SuppressWarnings("unchecked")
        List<EObject> values = (List<EObject>) o.eGet(o.eClass().getEStructuralFeature(feature));
        return values;
    }

    private EAttribute attribute(EObject o, String name) {
        return (EAttribute) o.eClass().getEStructuralFeature(name);
    }

    @Test
    void childOptionsOfferConcreteKindsWithRoomLeft() {
        assertEquals(List.of("Node (nodes)", "Link (links)"), ModelEditingSupport.childOptions(system).stream()
                .map(ModelEditingSupport.ChildOption::displayName).collect(Collectors.toList()));
        assertTrue(ModelEditingSupport.childOptions(list(system, "nodes").get(0)).isEmpty());

        // Any metamodel: an abstract type offers its concrete subclasses, a full single slot nothing.
        EcoreFactory f = EcoreFactory.eINSTANCE;
        EPackage pkg = f.createEPackage();
        EClass item = f.createEClass();
        item.setName("Item");
        item.setAbstract(true);
        EClass apple = f.createEClass();
        apple.setName("Apple");
        apple.getESuperTypes().add(item);
        EClass box = f.createEClass();
        box.setName("Box");
        EReference slot = f.createEReference();
        slot.setName("slot");
        slot.setEType(item);
        slot.setContainment(true);
        box.getEStructuralFeatures().add(slot);
        pkg.getEClassifiers().addAll(List.of(item, apple, box));

        EObject aBox = EcoreUtil.create(box);
        List<ModelEditingSupport.ChildOption> options = ModelEditingSupport.childOptions(aBox);
        assertEquals(List.of("Apple (slot)"), options.stream()
                .map(ModelEditingSupport.ChildOption::displayName).collect(Collectors.toList()));
        EObject child = ModelEditingSupport.createChild(aBox, options.get(0));
        assertEquals(child, aBox.eGet(slot));
        assertTrue(ModelEditingSupport.childOptions(aBox).isEmpty());
    }

    @Test
    void attributesParseByTypeAndRejectTextThatDoesNotFit() {
        EObject node = list(system, "nodes").get(0);
        EAttribute hashPower = attribute(node, "hashPower");
        ModelEditingSupport.setAttribute(node, hashPower, " 12.5 ");
        assertEquals("12.5", ModelEditingSupport.attributeText(node, hashPower));

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ModelEditingSupport.setAttribute(node, hashPower, "much"));
        assertTrue(e.getMessage().contains("hashPower"), e.getMessage());
        assertEquals(12.5, node.eGet(hashPower));

        EAttribute region = attribute(node, "region");
        assertTrue(ModelEditingSupport.isEnumAttribute(region));
        ModelEditingSupport.setAttribute(node, region, "ASIA");
        assertEquals("ASIA", ModelEditingSupport.attributeText(node, region));
        assertThrows(IllegalArgumentException.class, () -> ModelEditingSupport.setAttribute(node, region, "MARS"));
        assertThrows(IllegalArgumentException.class,
                () -> ModelEditingSupport.setAttribute(node, attribute(node, "attacker"), "maybe"));
    }

    @Test
    void referenceCandidatesAreTheFittingElementsOfTheSet() {
        EObject link = list(system, "links").get(0);
        List<EReference> references = ModelEditingSupport.editableReferences(link);
        assertEquals(List.of("source", "target"),
                references.stream().map(EReference::getName).collect(Collectors.toList()));
        assertEquals(list(system, "nodes"), ModelEditingSupport.referenceCandidates(references.get(0), resourceSet));
    }

    @Test
    void deleteRemovesTheElementAndReferencesToIt() {
        EObject first = list(system, "nodes").get(0);
        EObject link = list(system, "links").get(0);
        EReference source = (EReference) link.eClass().getEStructuralFeature("source");
        assertEquals(first, link.eGet(source));

        ModelEditingSupport.delete(first);

        assertEquals(2, list(system, "nodes").size());
        assertNull(link.eGet(source));
        assertTrue(ModelEditingSupport.referenceCandidates(source, resourceSet).stream().noneMatch(first::equals));
    }
}
