/*
 * A shared static map that links each form control to its FieldMetadata definition.
 */
package org.evsatix.desktop.ui.fields;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Control;

public final class UIFieldRegistry {
 public static final Map<Control, FieldMetadata> fields = new HashMap<Control, FieldMetadata>();
}
