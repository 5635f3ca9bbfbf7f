package org.evsatix.core.modelcreation;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.ResourceSet;

// SKELETON: filled by the model issue.
public final class ModelEditingSupport {
    public record ChildOption(String displayName) {}
    public static String label(EObject o) { return ""; }
    public static List<ChildOption> childOptions(EObject o) { return List.of(); }
    public static EObject createChild(EObject parent, ChildOption option) { return null; }
    public static void delete(EObject o) {}
    public static List<EAttribute> editableAttributes(EObject o) { return List.of(); }
    public static List<EReference> editableReferences(EObject o) { return List.of(); }
    public static boolean isBooleanAttribute(EAttribute a) { return false; }
    public static boolean isEnumAttribute(EAttribute a) { return false; }
    public static List<String> enumLiterals(EAttribute a) { return List.of(); }
    public static String attributeText(EObject o, EAttribute a) { return ""; }
    public static void setAttribute(EObject o, EAttribute a, String text) {}
    public static List<EObject> referenceCandidates(EReference r, ResourceSet rs) { return List.of(); }
}
