package org.evsatix.desktop;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.evsatix.desktop.ui.FileDialogs;
import org.evsatix.desktop.ui.SceneManager;
import org.junit.jupiter.api.AfterEach;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as BlockchainApp does, headless, with file dialogs answered from
 * {@link #answers} (null answers a cancelled dialog).
 */
public abstract class AppTestBase extends ApplicationTest {

    static {
        System.setProperty("evsatix.onboarding.enabled", "false");
    }

    protected final Deque<File> answers = new ArrayDeque<>();
    protected Stage stage;

    private final FileDialogs dialogs = new FileDialogs() {
        @Override public File open(FileChooser chooser, Window owner) { return answers.poll(); }
        @Override public File save(FileChooser chooser, Window owner) { return answers.poll(); }
        @Override public File directory(DirectoryChooser chooser, Window owner) { return answers.poll(); }
    };

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        new BlockchainApp(dialogs).start(stage);
    }

    @AfterEach
    void closeApp() throws Exception {
        interact(SceneManager::shutdown);
        FxToolkit.cleanupStages();
    }

    /** Queues the answer of the next file dialog. */
    protected void answer(File file) {
        answers.add(file);
    }

    /** The text of the label, button or other labeled node the query finds. */
    protected String text(String query) {
        return lookup(query).queryAs(Labeled.class).getText();
    }

    /** The dialog panes of every open dialog window, e.g. error alerts. */
    protected List<DialogPane> openDialogs() {
        WaitForAsyncUtils.waitForFxEvents();
        return listWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .collect(Collectors.toList());
    }

    /** Header and content of the open alerts, one line each, and closes them. */
    protected String takeAlerts() {
        List<DialogPane> panes = openDialogs();
        String text = panes.stream().map(p -> p.getHeaderText() + ": " + p.getContentText())
                .collect(Collectors.joining("\n"));
        interact(() -> panes.forEach(p -> p.getScene().getWindow().hide()));
        return text;
    }
}
