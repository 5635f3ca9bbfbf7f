package org.evsatix.core.modelcreation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Generic, reflective editing of EMF models: works from an object's class alone, so it serves
 * any metamodel, not only the blockchain system.
 */
public final class ModelEditingSupport {

    /** One kind of child that may be added: an instance of {@code eClass} in {@code reference}. */
    public record ChildOption(String displayName, EReference reference, EClass eClass) {}

    private ModelEditingSupport() {}

    /** The class name, followed by the value of a {@code name} attribute when there is one. */
    public static String label(EObject o) {
        EStructuralFeature nameFeature = o.eClass().getEStructuralFeature("name");
        if (nameFeature instanceof EAttribute && o.eGet(nameFeature) != null) {
            return o.eClass().getName() + " " + o.eGet(nameFeature);
        }
        return o.eClass().getName();
    }

    /**
     * Every concrete class that fits a containment reference of the object that still has room:
     * the reference's type and its subclasses in the same package.
     */
    public static List<ChildOption> childOptions(EObject o) {
        List<ChildOption> options = new ArrayList<>();
        for (EReference reference : o.eClass().getEAllContainments()) {
            if (!reference.isChangeable() || reference.isDerived() || !hasRoom(o, reference)) {
                continue;
            }
            EClass type = reference.getEReferenceType();
            for (EClassifier classifier : type.getEPackage().getEClassifiers()) {
                if (classifier instanceof EClass c && !c.isAbstract() && !c.isInterface()
                        && type.isSuperTypeOf(c)) {
                    options.add(new ChildOption(c.getName() + " (" + reference.getName() + ")", reference, c));
                }
            }
        }
        return options;
    }

    private static boolean hasRoom(EObject o, EReference reference) {
        if (!reference.isMany()) {
            return o.eGet(reference) == null;
        }
        int upper = reference.getUpperBound();
        return upper < 0 || ((List<?>) o.eGet(reference)).size() < upper;
    }

    /** Adds a new element of the option's class to the parent and returns it. */
    @SuppressWarnings("unchecked")
    public static EObject createChild(EObject parent, ChildOption option) {
        EObject child = EcoreUtil.create(option.eClass());
        if (option.reference().isMany()) {
            ((EList<EObject>) parent.eGet(option.reference())).add(child);
        } else {
            parent.eSet(option.reference(), child);
        }
        return child;
    }

    /** Removes the element with its contents, and every reference to them in its resource set. */
    public static void delete(EObject o) {
        EcoreUtil.delete(o, true);
    }

    /** Single-valued attributes that may be set. */
    public static List<EAttribute> editableAttributes(EObject o) {
        return o.eClass().getEAllAttributes().stream()
                .filter(a -> a.isChangeable() && !a.isDerived() && !a.isMany())
                .collect(Collectors.toList());
    }

    /** Single-valued cross references (not containment or container) that may be set. */
    public static List<EReference> editableReferences(EObject o) {
        return o.eClass().getEAllReferences().stream()
                .filter(r -> r.isChangeable() && !r.isDerived() && !r.isMany()
                        && !r.isContainment() && !r.isContainer())
                .collect(Collectors.toList());
    }

    public static boolean isBooleanAttribute(EAttribute a) {
        Class<?> type = a.getEAttributeType().getInstanceClass();
        return type == boolean.class || type == Boolean.class;
    }

    public static boolean isEnumAttribute(EAttribute a) {
        return a.getEAttributeType() instanceof EEnum;
    }

    /** The literals of an enum attribute, as {@link #attributeText} shows them. */
    public static List<String> enumLiterals(EAttribute a) {
        return ((EEnum) a.getEAttributeType()).getELiterals().stream()
                .map(EEnumLiteral::getLiteral)
                .collect(Collectors.toList());
    }

    /** The attribute's value as text, "" when it has none. */
    public static String attributeText(EObject o, EAttribute a) {
        Object value = o.eGet(a);
        return value == null ? "" : EcoreUtil.convertToString(a.getEAttributeType(), value);
    }

    /**
     * Sets the attribute from text (trimmed; null counts as "").
     *
     * @throws IllegalArgumentException with the reason when the text does not fit the type
     */
    public static void setAttribute(EObject o, EAttribute a, String text) {
        String trimmed = text == null ? "" : text.trim();
        Object value;
        try {
            value = EcoreUtil.createFromString(a.getEAttributeType(), trimmed);
        } catch (RuntimeException e) {
            value = null;
        }
        if (value == null) {
            throw new IllegalArgumentException("'" + trimmed + "' is not a valid "
                    + a.getEAttributeType().getName() + " for " + a.getName());
        }
        o.eSet(a, value);
    }

    /** Every element of the resource set that the reference may point to. */
    public static List<EObject> referenceCandidates(EReference r, ResourceSet rs) {
        List<EObject> candidates = new ArrayList<>();
        for (TreeIterator<Object> it = EcoreUtil.getAllContents(rs, true); it.hasNext();) {
            if (it.next() instanceof EObject candidate && r.getEReferenceType().isInstance(candidate)) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }
}
