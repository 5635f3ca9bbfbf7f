/*
 * Starts the desktop JavaFX application. main launches it, and start sets the window title and an
 * icon loaded from a path relative to the working directory. It then hands the stage and the
 * file-dialog strategy to SceneManager and shows the configuration scene. stop asks SceneManager
 * to shut down when the application exits.
 */
package org.evsatix.desktop;

import java.util.Objects;

import javafx.application.Application;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.evsatix.desktop.ui.FileDialogs;
import org.evsatix.desktop.ui.SceneManager;

public class BlockchainApp extends Application {

    private final FileDialogs fileDialogs;

    private TextArea logArea;

    public BlockchainApp() {
        this(FileDialogs.NATIVE);
    }

    public BlockchainApp(FileDialogs fileDialogs) {
        // A null strategy fails here with a NullPointerException instead of surfacing later when a
        // dialog is opened.
        this.fileDialogs = Objects.requireNonNull(fileDialogs);
    }

    private void log(String msg) {
        logArea.appendText(msg + "\n");
    }

    public static void main(String[] args) {
        launch(BlockchainApp.class, args);
    }

    @Override
    public void start(Stage stage) {
        stage.setTitle("EvsaTix");
        stage.getIcons().add(new Image("file:res/icon.png"));

        SceneManager.init(stage, fileDialogs);
        SceneManager.showConfig();
    }

    @Override
    public void stop() {
        SceneManager.shutdown();
    }

}
