package org.evsatix.desktop.ui;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Shows the file dialogs; each returns the chosen file, or null when the dialog was cancelled.
 * Tests answer the dialogs through their own implementation.
 */
public interface FileDialogs {
    File open(FileChooser chooser, Window owner);

    File save(FileChooser chooser, Window owner);

    File directory(DirectoryChooser chooser, Window owner);

    /** The real, native dialogs. */
    FileDialogs NATIVE = new FileDialogs() {
        @Override public File open(FileChooser chooser, Window owner) { return chooser.showOpenDialog(owner); }
        @Override public File save(FileChooser chooser, Window owner) { return chooser.showSaveDialog(owner); }
        @Override public File directory(DirectoryChooser chooser, Window owner) { return chooser.showDialog(owner); }
    };
}
