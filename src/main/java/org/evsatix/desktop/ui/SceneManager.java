package org.evsatix.desktop.ui;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.evsatix.core.analysis.ParetoPoint;
import org.evsatix.core.simulation.IEvsaTix;
import org.evsatix.desktop.controller.SimulationController;
import org.evsatix.desktop.controller.config.ModelEditorController;
import org.evsatix.desktop.controller.general.ErrorDialogController;
import org.evsatix.desktop.controller.results.ParetoViewController;
import org.evsatix.desktop.controller.results.ResultsController;
import org.evsatix.desktop.controller.results.RunDetailsController;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.models.SimulationInfo;

/**
 * Holds the primary stage plus the bench and simulation controller last started by showSimulation,
 * all static. Call init before show, showSimulation or showResults; they use the stage without a
 * null check, while the secondary windows only skip setting an owner when it is null.
 */
public class SceneManager {
    private static Stage stage;
    private static IEvsaTix activeBench;
    private static SimulationController activeSimulationController;
    private static FileDialogs fileDialogs = FileDialogs.NATIVE;

    /**
     * Disposes the controller before shutting down the bench it was initialized with. Each field
     * is nulled, so a second call does nothing.
     */
    public static void shutdown() {
        if (activeSimulationController != null) {
            activeSimulationController.dispose();
            activeSimulationController = null;
        }
        if (activeBench != null) {
            activeBench.shutdown();
            activeBench = null;
        }
        // Later sessions that skip init(stage, dialogs) still get native dialogs.
        fileDialogs = FileDialogs.NATIVE;
    }

    /**
     * File dialogs in use for the current session.
     * @return the file dialogs implementation
     * */
    public static FileDialogs fileDialogs() { return fileDialogs; }

    /**
     * Initializes the SceneManager with the given Stage, using native file dialogs.
     *
     * @param primaryStage the primary stage used throughout the application
     */
    public static void init(Stage primaryStage) {
        init(primaryStage, FileDialogs.NATIVE);
    }

    /**
     * Initializes the SceneManager with the given Stage and file-dialog implementation.
     *
     * @param primaryStage the primary stage used throughout the application
     * @param dialogs      the file-dialog implementation
     */
    public static void init(Stage primaryStage, FileDialogs dialogs) {
        stage = primaryStage;
        // A null dialogs argument fails here rather than at a later fileDialogs() call. The stage
        // is not checked.
        fileDialogs = Objects.requireNonNull(dialogs);
    }

    /**
     * Shows the given FXML file on the primary stage.
     *
     * @param fxml the name of the FXML file to show (e.g., "main.fxml")
     * @throws IOException if the FXML file cannot be loaded
     */
    public static void show(String fxml) throws IOException {
        // Build the resource path for the FXML file
        URL url = SceneManager.class.getResource("/views/" + fxml);

        // Validate FXML exists
        if (url == null) {
            // A missing view is an unchecked IllegalArgumentException, not an IOException, so
            // callers that catch only IOException will not catch it.
            throw new IllegalArgumentException("FXML not found: src/views/" + fxml);
        }

        // Load FXML
        FXMLLoader loader = new FXMLLoader(url);
        // Loading happens before the stage is touched, so a load failure leaves the current scene
        // in place.
        Parent root = loader.load();

        // Set scene
        stage.setScene(new Scene(root));
        stage.show();
    }

    /**
     * Shows the configuration screen, handling any IOException that might occur during loading.
     */
    public static void showConfig() {
        try {
            // Only IOException is turned into a dialog; a missing config.fxml still propagates as
            // IllegalArgumentException.
            show("config.fxml");
        } catch (IOException e) {
            ErrorDialogController.showException(e);
        }
    }

    /** Opens the model editor for a model directory in its own window. */
    public static void showModelEditor(Path modelDir) {
        // Catches Exception, so a missing view or a failure in controller.init is also shown as a
        // dialog.
        try {
            // Build the resource path for the FXML file
            URL url = SceneManager.class.getResource("/views/model_editor.fxml");

            // Validate FXML exists
            if (url == null) {
                throw new IllegalArgumentException("FXML not found: src/views/model_editor.fxml");
            }

            FXMLLoader loader = new FXMLLoader(url);
            Parent root = loader.load();
            ModelEditorController controller = loader.getController();
            // The controller gets the directory before the window is shown.
            controller.init(modelDir);

            Stage editorStage = new Stage();
            editorStage.setTitle("Model Editor - " + modelDir.getFileName());
            if (stage != null) {
                editorStage.initOwner(stage);
            }
            // Veto the close request while the editor refuses to close.
            editorStage.setOnCloseRequest(event -> {
                // Consuming the event keeps the window open; the close proceeds only when
                // canClose() is true.
                if (!controller.canClose()) event.consume();
            });
            editorStage.setScene(new Scene(root));
            editorStage.show();
        } catch (Exception e) {
            ErrorDialogController.showException(e);
        }
    }

    /**
     * Transitions to the simulation running screen.
     *
     * @param id             simulation ID
     * @param bench IEvsaTix instance
     * @throws IOException if scene loading fails
     */
    public static void showSimulation(int id, IEvsaTix bench) throws IOException {
        // The bench is recorded before loading, so shutdown() still shuts it down if loading or
        // init throws.
        activeBench = bench;
        URL url = SceneManager.class.getResource("/views/simulation.fxml");
        if (url == null) {
            throw new IllegalArgumentException("FXML not found: src/views/simulation.fxml");
        }

        FXMLLoader loader = new FXMLLoader(url);
        // SimulationController is built directly. Any other controller, for example of an included
        // view, needs a no-arg constructor; reflection failures are rethrown unchecked and fail
        // load().
        loader.setControllerFactory(type -> {
            if (type == SimulationController.class) {
                return new SimulationController();
            }
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Parent root = loader.load();
        SimulationController controller = loader.getController();
        // Stored before init, so shutdown() disposes it even if init throws.
        activeSimulationController = controller;
        controller.init(id, bench);

        stage.setScene(new Scene(root));
        stage.show();
    }

    /**
     * Transitions to the results screen.
     * @param info the simulation info to be displayed
     * @throws IOException if scene loading fails
     */
    public static void showResults(SimulationInfo info) throws IOException {
        URL url = SceneManager.class.getResource("/views/result.fxml");
        if (url == null) {
            throw new IllegalArgumentException("FXML not found: src/views/result.fxml");
        }
        FXMLLoader loader = new FXMLLoader(url);
        Parent root = loader.load();

        ResultsController controller = loader.getController();
        controller.initializeData(info);

        stage.setScene(new Scene(root));
        stage.show();
    }

     /*
        Transitions to the results screen.
        @param info the simulation info to be displayed
        @param bench the bench that produced the results
        @throws IOException if scene loading fails
    */
    public static void showResults(SimulationInfo info, IEvsaTix bench) throws IOException {
        URL url = SceneManager.class.getResource("/views/result.fxml");
        if (url == null) {
            throw new IllegalArgumentException("FXML not found: src/views/result.fxml");
        }
        FXMLLoader loader = new FXMLLoader(url);
        loader.setControllerFactory(type -> {
            if (type == ResultsController.class) {
                return new ResultsController();
            }
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Parent root = loader.load();

        ResultsController controller = loader.getController();
        // This overload passes the bench to the controller; the single-argument one only calls
        // initializeData(info).
        controller.init(info, bench);

        stage.setScene(new Scene(root));
        stage.show();
    }

    /** Opens the detail window for one run of the given results. */
    public static void showRunDetails(List<SimulationData.SimulationRun> results,
                                      SimulationData.SimulationRun run) {
        try {
            URL url = SceneManager.class.getResource("/views/run_details.fxml");
            if (url == null) {
                throw new IllegalArgumentException("FXML not found: src/views/run_details.fxml");
            }
            FXMLLoader loader = new FXMLLoader(url);
            Parent root = loader.load();

            RunDetailsController controller = loader.getController();
            controller.init(results, run);

            Stage detailStage = new Stage();
            detailStage.setTitle("EvsaTix");
            if (stage != null) {
                detailStage.initOwner(stage);
                // The icons are copied only when a primary stage exists.
                detailStage.getIcons().setAll(stage.getIcons());
            }
            detailStage.setScene(new Scene(root));
            detailStage.show();
        } catch (IOException e) {
            // Only IOException is caught; a missing run_details.fxml propagates.
            ErrorDialogController.showException(e);
        }
    }

    /** Opens the Pareto analysis view in its own window. */
    public static void showParetoView(List<ParetoPoint> points,
                                      Map<Integer, Integer> configIdByRunId) {
        try {
            URL url = SceneManager.class.getResource("/views/pareto_view.fxml");
            if (url == null) {
                throw new IllegalArgumentException("FXML not found: src/views/pareto_view.fxml");
            }
            FXMLLoader loader = new FXMLLoader(url);
            Parent root = loader.load();
            ParetoViewController controller = loader.getController();
            controller.init(points, configIdByRunId);

            Stage paretoStage = new Stage();
            paretoStage.setTitle("Pareto Analysis");
            if (stage != null) {
                paretoStage.initOwner(stage);
            }
            paretoStage.setScene(new Scene(root));
            paretoStage.show();
        } catch (IOException e) {
            ErrorDialogController.showException(e);
        }
    }

    /** Embeds the Pareto view into the given pane; returns null if loading fails. */
    public static ParetoViewController loadParetoView(
            StackPane paretoCube,
            List<ParetoPoint> points,
            Map<Integer, Integer> configIdByRunId) {
        try {
            URL url = SceneManager.class.getResource("/views/pareto_view.fxml");
            if (url == null) {
                throw new IllegalArgumentException("FXML not found: src/views/pareto_view.fxml");
            }
            FXMLLoader loader = new FXMLLoader(url);
            Parent paretoView = loader.load();
            // setAll replaces whatever the pane held. It runs only after a successful load, so a
            // failure leaves the pane unchanged.
            paretoCube.getChildren().setAll(paretoView);
            StackPane.setAlignment(paretoView, Pos.CENTER);

            ParetoViewController paretoController = loader.getController();
            paretoController.init(points, configIdByRunId);
            return paretoController;
        } catch (IOException e) {
            // No dialog here; callers must handle the null return. A missing view throws instead
            // of returning null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows an error dialog with the exception details.
     * @param t the exception to show
     */
    public static void showError(Throwable t) {
        ErrorDialogController.showException(t);
    }

    /**
     * Retrieves the primary stage used by the application.
     * @return the primary stage
     */
    public static Window getStage() {
        // Null until init is called.
        return stage;
    }
}
