/*
 * Drives the configuration screen: spinners, combo boxes and a model path field edit one shared
 * BaseConfig, and a table shows an observable list of SimulationConfig rows. initialize fills the
 * choices, binds validators, loads the default base configuration, then attaches change listeners
 * and tooltips and defers the first-run tutorial to a later UI pulse. Base settings go to and from
 * JSON, and table rows go to and from CSV through ConfigManager. Two labels act as unsaved
 * markers, one for each side: edits set them and successful loads or saves clear them.
 * runSimulation collects the fields into a fresh BaseConfig and submits it with every table row to
 * a new SimulationHandler; importResults instead wraps stored results so the results view opens
 * without a run.
 */
package org.evsatix.desktop.controller.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.evsatix.core.modelcreation.BlockchainModelBuilder;
import org.evsatix.core.modelcreation.BlockchainModelSpec;
import org.evsatix.core.modelcreation.ModelFolderIO;
import org.evsatix.core.simulation.SimulationHandler;
import org.evsatix.desktop.controller.general.ErrorDialogController;
import org.evsatix.desktop.service.validation.ValidationSupport;
import org.evsatix.desktop.ui.SceneManager;
import org.evsatix.desktop.ui.TutorialOverlay;
import org.evsatix.desktop.ui.fields.FieldDefinitions;
import org.evsatix.desktop.ui.fields.TooltipFactory;
import org.evsatix.utils.models.BaseConfig;
import org.evsatix.utils.models.RunInfo;
import org.evsatix.utils.models.RunStatus;
import org.evsatix.utils.models.SimulationConfig;
import org.evsatix.utils.models.SimulationData;
import org.evsatix.utils.models.SimulationInfo;
import org.evsatix.utils.models.SimulationMode;
import org.evsatix.utils.services.ConfigManager;

/**
 * Controller of the configuration view: manages the
 * {@link BaseConfig}, the table of {@link SimulationConfig} that are
 * simulated together and hands the result to the {@link SimulationHandler}.
 */
public class ConfigController {

    /**
     * Each of these labels gets a plain-language tooltip in installTooltips; they hold no values
     * themselves.
     */
    @FXML private Label l_simulationType;
    @FXML private Label l_mode;
    @FXML private Label l_modelPath;
    @FXML private Label l_monteCarloRound;
    @FXML private Label l_blockchainLength;
    @FXML private Label l_fThroughput;
    @FXML private Label l_shanoonEentropy;
    @FXML private Label l_nakamoto;
    @FXML private Label l_reliabilityTmespan;

    @FXML private ComboBox<SimulationMode> b_simulationType; // mode
    @FXML private ComboBox<String> b_simKind; // Single / Monte-Carlo

    /**
     * Besides holding the model path, this field is the node whose scene the tutorial overlay is
     * attached to.
     */
    @FXML private TextField tf_modelPath;
    @FXML private Spinner<Integer> spin_monteCarloRound;
    @FXML private Spinner<Integer> spin_blockchainLength;

    @FXML private Spinner<Double> spin_fThroughput;
    @FXML private Spinner<Double> spin_shanoonEentropy;
    @FXML private Spinner<Double> spin_nakamoto;
    @FXML private Spinner<Double> spin_reliabilityTmespan;

    // Shows whether the base configuration still has unsaved changes
    @FXML private Label l_baseChanged;

    // All spinners of the base configuration
    List<Control> baseConfigSpinner;

    /**
     * Current base configuration. It is replaced wholesale by setBaseConfigValues and by
     * collectBaseConfig at save and run, while browseModel and newModel only overwrite its model
     * path.
     */
    private BaseConfig baseConfig = new BaseConfig();

    /**
     * Rows are the elements of simConfigs, so every add, edit, delete or load goes through that
     * list rather than the table.
     */
    @FXML private TableView<SimulationConfig> simulationTable;
    @FXML private TableColumn<SimulationConfig, Integer> c_configId;
    @FXML private TableColumn<SimulationConfig, Double> c_hnode;
    @FXML private TableColumn<SimulationConfig, Double> c_hlink;
    @FXML private TableColumn<SimulationConfig, Double> c_interval;
    @FXML private TableColumn<SimulationConfig, Double> c_hashrate;
    @FXML private TableColumn<SimulationConfig, Integer> c_validator;
    @FXML private TableColumn<SimulationConfig, Integer> c_maxBlockSize;
    @FXML private TableColumn<SimulationConfig, Integer> c_inbound;
    @FXML private TableColumn<SimulationConfig, Integer> c_outbound;
    @FXML private TableColumn<SimulationConfig, Integer> c_attacker;

    // Shows whether the simulation configuration table still has unsaved changes
    @FXML private Label l_simChanged;

    /**
     * Backing list of the table; being final and set once, it is never null, and setAll on CSV
     * load keeps the table bound to the same instance.
     */
    private final ObservableList<SimulationConfig> simConfigs =
            FXCollections.observableArrayList();

    /** Preference key recording that the first-run tutorial was completed or skipped — once is enough. */
    private static final String ONBOARDING_DONE_KEY = "onboardingDone";

    /** The steps of the first-run tutorial, in the order they are shown. */
    private static final List<TutorialOverlay.Step> TUTORIAL_STEPS = List.of(
            new TutorialOverlay.Step("baseConfigSection",
                    "Base Configuration: everything on this side applies to the whole simulation group, i.e. "
                            + "to every simulation you start together. Set it up once, then vary the individual "
                            + "simulations in the table on the right."),
            new TutorialOverlay.Step("baseConfigActions",
                    "A base configuration can be saved as a JSON file and loaded again later, so a setup can "
                            + "be reused or shared. New resets all fields to their defaults if you want to start "
                            + "from scratch."),
            new TutorialOverlay.Step("simulationSettingsPane",
                    "Simulation Settings decide how the simulation is executed: a single simulation or a "
                            + "Monte-Carlo series of many rounds, in which mode, and which blockchain model is "
                            + "simulated. Hover over a label for the precise definition of a field."),
            new TutorialOverlay.Step("b_simKind",
                    "Simulation Type: Single runs the simulation exactly once. Monte-Carlo repeats it for a "
                            + "number of rounds with fresh random draws and reports the averages - slower, but "
                            + "far more reliable. Mode below switches between the normal trilemma analysis and "
                            + "an attack simulation."),
            new TutorialOverlay.Step("modelPathRow",
                    "Blockchain Model: the location of the model file (Net.blockchainsystem) that describes "
                            + "the simulated network - nodes, links, regions, validators. Leave it empty and "
                            + "every simulation uses the model of its own Config ID (folder threesim-<ID>). "
                            + "Browse selects a model, New generates one from scratch, Edit opens it in the "
                            + "model editor."),
            new TutorialOverlay.Step("spin_monteCarloRound",
                    "Monte Carlo Rounds: how often each simulation is repeated in Monte-Carlo mode. More "
                            + "rounds give more stable averages but take longer."),
            new TutorialOverlay.Step("blockchainParametersPane",
                    "Blockchain Parameters describe the simulated chain itself. Maximum Blockchain Length is "
                            + "the number of blocks after which a simulation stops: a longer chain gives more "
                            + "data but takes longer to simulate."),
            new TutorialOverlay.Step("evaluationMetricsPane",
                    "Evaluation Metrics: the settings the metrics are calculated with. The next steps give "
                            + "the short version; the tooltips of the labels hold the precise definitions."),
            new TutorialOverlay.Step("spin_fThroughput",
                    "Failure Throughput: the number of transactions per second below which the system counts "
                            + "as failed. It is used for the availability and fault-tolerance metrics."),
            new TutorialOverlay.Step("spin_shanoonEentropy",
                    "Shannon Entropy K: Shannon entropy measures how evenly the chance to propose the next "
                            + "block is spread across the validators - the more even, the more decentralized "
                            + "the system. K is the parameter of that calculation; the default is fine for most "
                            + "experiments."),
            new TutorialOverlay.Step("spin_nakamoto",
                    "Nakamoto Threshold: a share of the total hash power in percent. The Nakamoto "
                            + "coefficient is the smallest number of validators that together control this "
                            + "share - the smaller that number, the more centralized the system."),
            new TutorialOverlay.Step("spin_reliabilityTmespan",
                    "Reliability Timespan: the observation period in hours. Reliability is the probability "
                            + "that the system keeps working without a failure during this time."),
            new TutorialOverlay.Step("simulationConfigsSection",
                    "Simulation Configurations: a simulation group consists of many individual simulations, "
                            + "one per row. The Config ID of a row selects the model folder that is simulated "
                            + "(threesim-<ID>); the other columns describe that model - block interval, hash "
                            + "rate concentration, validators, attackers, block size, connections - so you can "
                            + "compare the outcomes of different models afterwards."),
            new TutorialOverlay.Step("csvActions",
                    "The table can be saved to a CSV file and loaded again, so a whole experiment set can be "
                            + "kept, reused and shared."),
            new TutorialOverlay.Step("rowActions",
                    "Add, Edit and Delete change the individual rows: add a new simulation, adjust the "
                            + "selected one or remove it. Edit opens a dialog that has its own tutorial for "
                            + "every parameter."),
            new TutorialOverlay.Step("b_runSimulation",
                    "Run Simulation starts the whole group you prepared. You can watch the progress and "
                            + "afterwards inspect, export and Pareto-analyse the results."),
            new TutorialOverlay.Step("b_importResults",
                    "Already ran this simulation? Results exported as JSON can be imported here, which "
                            + "takes you straight to the analysis without running the same simulation again."));

    /**
     * Order matters here: the spinner list filled by initBaseConfigFields is needed by
     * watchBaseConfigChanges, and values are loaded before listeners exist.
     */
    @FXML
    public void initialize() {

        // NORMAL is listed first, so selectFirst makes it the default mode.
        b_simulationType.getItems().addAll(SimulationMode.NORMAL, SimulationMode.ATTACK);
        b_simulationType.getSelectionModel().selectFirst();


        // These two display strings are also what collectBaseConfig writes into
        // BaseConfig.simulationType, and setBaseConfigValues maps loaded values back onto exactly
        // them.
        b_simKind.getItems().addAll("Single","Monte-Carlo");
        b_simKind.getSelectionModel().select("Monte-Carlo");

        // Must run before watchBaseConfigChanges, because it is what fills baseConfigSpinner.
        initBaseConfigFields();
        initSimTable();

        // load defautlt config.
        try {
            // If loading fails, baseConfig stays the empty instance from the field initializer and
            // the spinners keep the values their factories already had.
            baseConfig = ConfigManager.loadBaseConfig(ConfigManager.DEFAULT_BASE_CONFIG_JSON);
            setBaseConfigValues(baseConfig);
        } catch (IOException e) {
            ErrorDialogController.showMessage("couldn't load default base configuration");
        }

        // Watched only after the default is loaded, so the start shows no unsaved marker.
        watchBaseConfigChanges();

        // Only the label tooltips are installed here.
        installTooltips();

        // Show the first-run tutorial later, once the scene (and therefore all FXML-injected
        // nodes) is set up.
        Platform.runLater(this::maybeShowOnboarding);
    }

    /**
     * Shows the first-run tutorial unless it was already dismissed or disabled by system property.
     * The "done" flag is stored in the user preferences, so the tutorial appears on the first start only.
     */
    private void maybeShowOnboarding() {
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other value of
        // the property, such as "no" or "1", turns the tutorial off.
        if (!Boolean.parseBoolean(System.getProperty("evsatix.onboarding.enabled", "true"))) {
            return;
        }
        // The flag lives in the user preferences node of this class's package, so it survives
        // restarts.
        Preferences prefs = Preferences.userNodeForPackage(ConfigController.class);
        if (prefs.getBoolean(ONBOARDING_DONE_KEY, false)) {
            return;
        }
        // Without a scene there is nothing to attach the overlay to; the flag stays unset, so the
        // check repeats on the next start.
        if (tf_modelPath.getScene() == null) {
            return;
        }
        // The callback sets the done flag, which makes every later start return at the check
        // above.
        TutorialOverlay.show(tf_modelPath.getScene(), TUTORIAL_STEPS,
                () -> prefs.putBoolean(ONBOARDING_DONE_KEY, true));
    }

    /** Shows the tutorial again on demand. */
    @FXML
    private void showTutorial() {
        // A null callback leaves the preference untouched, so replaying the tutorial never changes
        // whether it shows on start.
        TutorialOverlay.show(tf_modelPath.getScene(), TUTORIAL_STEPS, null);
    }

    /**
     * Binds the validators from {@link FieldDefinitions} to the base configuration spinners.
     */
    private void initBaseConfigFields() {
        // Each spinner is paired with the rule of its metric from FieldDefinitions.
        ValidationSupport.bind(spin_monteCarloRound, FieldDefinitions.MONTE_CARLO_ROUNDS);
        ValidationSupport.bind(spin_blockchainLength, FieldDefinitions.BLOCKCHAIN_LENGTH);
        ValidationSupport.bind(spin_fThroughput, FieldDefinitions.THROUGHPUT);
        ValidationSupport.bind(spin_shanoonEentropy, FieldDefinitions.SHANNON_ENTROPY);
        ValidationSupport.bind(spin_nakamoto, FieldDefinitions.NAKAMOTO_COEFFICIENT);
        ValidationSupport.bind(spin_reliabilityTmespan, FieldDefinitions.RELIABILITY_TIMESPAN);
        // Stored as Control, so watchBaseConfigChanges casts each entry back to Spinner to reach
        // its value property.
        baseConfigSpinner = List.of(spin_monteCarloRound, spin_blockchainLength, spin_fThroughput,
                spin_shanoonEentropy, spin_nakamoto, spin_reliabilityTmespan);
    }

    /** Any change of a base-configuration value shows the unsaved marker. */
    private void watchBaseConfigChanges() {
        // Every value change marks the base side dirty, including changes made by
        // setBaseConfigValues, which is why loaders call markSaved only after setting values.
        for (Control spinner : baseConfigSpinner) {
            ((Spinner<?>) spinner).valueProperty().addListener((obs, oldValue, newValue) -> markDirty(l_baseChanged));
        }
        b_simKind.valueProperty().addListener((obs, oldValue, newValue) -> markDirty(l_baseChanged));
        tf_modelPath.textProperty().addListener((obs, oldValue, newValue) -> markDirty(l_baseChanged));
    }

    /**
     * Each cell value factory copies a public field into a new, unbound property, so changing a
     * field in place does not update the visible cell until the table re-runs the factories.
     */
    private void initSimTable() {

        simulationTable.setItems(simConfigs);

        // asObject turns the primitive property into an ObservableValue of Integer or Double, the
        // type the column declares.
        c_configId.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().configId).asObject());
        c_hnode.setCellValueFactory(c -> new SimpleDoubleProperty(c.getValue().hnode).asObject());
        c_hlink.setCellValueFactory(c -> new SimpleDoubleProperty(c.getValue().hlink).asObject());
        c_interval.setCellValueFactory(c -> new SimpleDoubleProperty(c.getValue().blockCreationInterval).asObject());
        c_hashrate.setCellValueFactory(c -> new SimpleDoubleProperty(c.getValue().hashrateConcentration).asObject());
        c_validator.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().validatorCount).asObject());
        c_maxBlockSize.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().maxBlockSize).asObject());
        c_inbound.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().inboundConnections).asObject());
        c_outbound.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().outboundConnections).asObject());
        c_attacker.setCellValueFactory(c -> new SimpleIntegerProperty(c.getValue().numberOfAttackers).asObject());

        simulationTable.setEditable(true);
    }

    /**
     * Explains the technical fields in plain language, in the tooltips of their labels.
     */
    private void installTooltips() {
        // The tooltip texts describe the fields in plain words; they do not affect values or
        // validation.
        TooltipFactory.install(l_simulationType,
                "Single: the simulation runs exactly once.\n"
                        + "Monte-Carlo: it is repeated for the number of Monte Carlo Rounds with fresh "
                        + "random draws; the results are averaged and reported with their standard "
                        + "deviation.");
        TooltipFactory.install(l_mode,
                "NORMAL: the trilemma analysis (decentralization, security and scalability metrics).\n"
                        + "ATTACK: a selfish-mining attack simulation that reports how often the "
                        + "attacker and how often the honest network wins.");
        TooltipFactory.install(l_modelPath,
                "Path to the Net.blockchainsystem file of the model that is simulated.\n"
                        + "Leave it empty and every simulation uses the model folder of its own "
                        + "Config ID (data/testmodels/threesim-<ID>).");
        TooltipFactory.install(l_monteCarloRound,
                "How often each simulation is repeated in Monte-Carlo mode. Every round uses new "
                        + "random draws; more rounds give more stable averages but take longer.");
        TooltipFactory.install(l_blockchainLength,
                "Number of blocks after which a simulation stops. A longer chain yields more data "
                        + "per simulation but takes longer to simulate.");
        TooltipFactory.install(l_fThroughput,
                "Transactions per second below which the system counts as failed. Threshold for "
                        + "the availability and fault-tolerance metrics.");
        TooltipFactory.install(l_shanoonEentropy,
                "Parameter K of the Shannon entropy metric. Shannon entropy measures how evenly the "
                        + "chance to propose the next block is spread across the validators "
                        + "(higher = more decentralized). Keep the default unless your metric "
                        + "definition requires another value.");
        TooltipFactory.install(l_nakamoto,
                "Share of the total hash power in percent, e.g. 50. The Nakamoto coefficient is "
                        + "the smallest number of validators that together control this share - the "
                        + "smaller, the more centralized the system.");
        TooltipFactory.install(l_reliabilityTmespan,
                "Observation period in hours for the reliability metric: the probability that the "
                        + "system keeps working without a failure during this time.");
    }

    /** Selects the .blockchainsystem model of the simulated blockchain system. */
    @FXML
    private void browseModel() {
        // Only files ending in .blockchainsystem are offered.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select blockchain system model");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Blockchain system model", "*.blockchainsystem"));
        File file = SceneManager.fileDialogs().open(chooser, SceneManager.getStage());
        // A cancelled chooser returns null and leaves both the field and the configuration
        // unchanged.
        if (file != null) {
            // Setting the text also fires the listener from watchBaseConfigChanges, so choosing a
            // model marks the base side unsaved.
            tf_modelPath.setText(file.getAbsolutePath());
            baseConfig.blockchainSystemModelFilePath = file.getAbsolutePath();
        }
    }

    /** Creates a fresh default model in an empty folder and opens it in the model editor. */
    @FXML
    private void newModel() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose an empty folder for the new model");
        File dir = SceneManager.fileDialogs().directory(chooser, SceneManager.getStage());
        // Cancelling the folder dialog ends the action with nothing created.
        if (dir == null) {
            return;
        }
        Path modelDir = dir.toPath();
        try {
            boolean containsModel;
            // findBlockchainSystemFile is used only as a probe: returning normally means a model
            // exists, and an IOException means none was found.
            try {
                ModelFolderIO.findBlockchainSystemFile(modelDir);
                containsModel = true;
            } catch (IOException noModel) {
                containsModel = false;
            }
            if (containsModel) {
                // An existing model is never overwritten; the user is pointed to Edit instead.
                ErrorDialogController.showMessage("This folder already contains a model. Use Edit… instead.");
                return;
            }

            // build writes a default model into the chosen folder and returns the path of the
            // system file, which then becomes the model path.
            Path systemFile = BlockchainModelBuilder.build(new BlockchainModelSpec(), modelDir);
            tf_modelPath.setText(systemFile.toAbsolutePath().toString());
            baseConfig.blockchainSystemModelFilePath = systemFile.toAbsolutePath().toString();

            SceneManager.showModelEditor(modelDir);
        } catch (Exception e) {
            ErrorDialogController.showMessage("Could not create model: " + e.getMessage());
        }
    }

    /** Opens the model referenced in the model path field (or a selected folder) in the model editor. */
    @FXML
    private void editModel() {
        // The folder comes from the path field when possible: a directory is used as is, and an
        // existing file gives its parent, so "/models/a/Net.blockchainsystem" opens "/models/a".
        Path modelDir = null;
        String current = tf_modelPath.getText();
        if (current != null && !current.isBlank()) {
            Path path = Path.of(current);
            if (Files.isDirectory(path)) {
                modelDir = path;
            } else if (Files.exists(path)) {
                modelDir = path.getParent();
            }
        }
        // A blank field or a path that does not exist falls back to asking for a folder.
        if (modelDir == null) {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Select model folder");
            File dir = SceneManager.fileDialogs().directory(chooser, SceneManager.getStage());
            if (dir == null) {
                return;
            }
            modelDir = dir.toPath();
        }
        try {
            ModelFolderIO.findBlockchainSystemFile(modelDir); // fail fast with a clear message
            SceneManager.showModelEditor(modelDir);
        } catch (IOException e) {
            // The message of findBlockchainSystemFile or of the editor is shown unchanged, and the
            // editor stays closed.
            ErrorDialogController.showMessage(e.getMessage());
        }
    }


    /**
     * Resets every field to the BaseConfig defaults.
     */
    @FXML
    private void newBaseConfig() {
        baseConfig = new BaseConfig();
        setBaseConfigValues(baseConfig);
        // Cleared last, because setBaseConfigValues fires the change listeners that set the
        // marker.
        markSaved(l_baseChanged);
    }

    @FXML
    private void loadBaseConfig() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("JSON", "*.json"));

        File file = SceneManager.fileDialogs().open(chooser, SceneManager.getStage());
        if (file == null) {
            ErrorDialogController.showMessage("configuration is empty");
            return;
        }

        try {
            // On an IOException neither baseConfig nor the fields change, and the unsaved marker
            // keeps its state.
            baseConfig = ConfigManager.loadBaseConfig(file.toPath());
            setBaseConfigValues(baseConfig);
            markSaved(l_baseChanged);
        } catch (IOException e) {
            ErrorDialogController.showException(e);
        }
    }

    /**
     * Copies every field of conf into the controls and then adopts conf as the current
     * configuration.
     */
    private void setBaseConfigValues(BaseConfig conf) {
        // Only "Single", in any letter case, selects Single; every other value, null included,
        // selects Monte-Carlo. For example "SINGLE" gives Single and "MonteCarlo" gives
        // Monte-Carlo.
        b_simKind.setValue("Single".equalsIgnoreCase(conf.simulationType) ? "Single" : "Monte-Carlo");
        spin_blockchainLength.getValueFactory().setValue(conf.maxAllowedBlockchainLength);
        spin_monteCarloRound.getValueFactory().setValue(conf.numberOfMonteCarloRounds);
        tf_modelPath.setText(conf.blockchainSystemModelFilePath);

        // metriken
        spin_fThroughput.getValueFactory().setValue(conf.failureThroughputThreshold);
        spin_shanoonEentropy.getValueFactory().setValue(conf.shannonEntropyK);
        spin_nakamoto.getValueFactory().setValue(conf.nakamotoCoefficientThreshold);
        spin_reliabilityTmespan.getValueFactory().setValue(conf.reliabilityObservationTimespan);

        // The caller's instance is kept, not a copy, so later in-place edits such as browseModel's
        // path change act on that same object.
        baseConfig = conf;
    }

    /**
     * Builds a new BaseConfig from the current control values, so results always reflect what is
     * shown, unsaved edits included.
     */
    private BaseConfig collectBaseConfig() {
        BaseConfig config = new BaseConfig();

        config.simulationType = b_simKind.getValue();
        config.maxAllowedBlockchainLength = spin_blockchainLength.getValue();
        config.numberOfMonteCarloRounds = spin_monteCarloRound.getValue();
        config.blockchainSystemModelFilePath = tf_modelPath.getText();
        

        config.failureThroughputThreshold = spin_fThroughput.getValue();
        config.shannonEntropyK = spin_shanoonEentropy.getValue();
        config.nakamotoCoefficientThreshold = spin_nakamoto.getValue();
        config.reliabilityObservationTimespan = spin_reliabilityTmespan.getValue();

        return config;
    }
    
    

    @FXML
    private void saveBaseConfig() {
        // The collected configuration becomes current before the file dialog opens, so it stays
        // current even if the dialog is cancelled.
        BaseConfig config = collectBaseConfig();
        baseConfig = config;

        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("JSON", "*.json"));

        File file = SceneManager.fileDialogs().save(chooser, SceneManager.getStage());
        // The marker is cleared only after the write succeeds; a failed write leaves it set.
        if (file != null) {
            try {
                ConfigManager.saveBaseConfig(file.toPath(), config);
                markSaved(l_baseChanged);
            } catch (IOException e) {
                ErrorDialogController.showException(e);
            }
        } else {
            ErrorDialogController.showMessage("configuration is empty");
        }
    }

    @FXML
    private void loadSimulationConfigs() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV", "*.csv"));

        File file = SceneManager.fileDialogs().open(chooser, SceneManager.getStage());
        // Cancelling leaves the table and its marker unchanged.
        if (file == null) return;

        try {
            List<SimulationConfig> configs =
                    ConfigManager.loadSimulationConfigs(file.toPath());

            // setAll replaces all rows in one change, so rows loaded earlier are dropped rather
            // than appended.
            simConfigs.setAll(configs);
            markSaved(l_simChanged);

        } catch (IOException e) {
            ErrorDialogController.showException(e);
        }

    }

    @FXML
    private void saveSimulationConfigs() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV", "*.csv"));


        File file = SceneManager.fileDialogs().save(chooser, SceneManager.getStage());
        if (file == null) return;

        try {
            // The whole list is written in its current order.
            ConfigManager.saveSimulationConfigs(file.toPath(), simConfigs);
            markSaved(l_simChanged);
        } catch (IOException ex) {
            ErrorDialogController.showException(ex);
        }
    }


    /**
     * A load failure of the dialog FXML propagates out of this handler as an IOException.
     */
    @FXML
    private void addSimulation() throws IOException {
        // The new row starts with configId 1 and the SimulationConfig defaults, which the dialog
        // shows as starting values.
        SimulationConfig newConf = new SimulationConfig();
        newConf.configId = 1;

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/simulation_config_dialog.fxml"));
        DialogPane pane = loader.load();
        // The dialog controller returns the edited configuration through getSimulationConfig.
        SimulationConfigDialogController controller = loader.getController();

        controller.setSimulationConfig(newConf);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setDialogPane(pane);
        Optional<ButtonType> result = dialog.showAndWait();

        // Only a button whose data is OK_DONE counts as confirmation; closing the dialog or any
        // other button adds nothing.
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // The row is appended only on OK, so a cancelled dialog leaves the table as it was.
            simConfigs.add(controller.getSimulationConfig());
            markDirty(l_simChanged);
        }
    }


    @FXML
    private void editSimulation() throws IOException {
        // Without a selected row the action does nothing.
        SimulationConfig selected = simulationTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        //Load dialog view
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/simulation_config_dialog.fxml"));
        DialogPane pane = loader.load();

        //Get controller and inject selected config
        SimulationConfigDialogController controller = loader.getController();
        // The position is taken before the dialog opens, so the result is written back to the same
        // row.
        int index = simConfigs.indexOf(selected);

        // The selected row object itself is handed to the dialog.
        controller.setSimulationConfig(selected);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setDialogPane(pane);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // Replaces the row at its original position with whatever the dialog returns.
            simConfigs.set(index, controller.getSimulationConfig());
            // Needed because the cell values are copies of fields; refresh re-runs the factories
            // so the cells show the edited values.
            simulationTable.refresh();
            markDirty(l_simChanged);
        }
    }


    @FXML
    private void deleteSimulation() {
        // Nothing is removed and the marker is untouched when no row is selected.
        SimulationConfig selected = simulationTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // List.remove(Object) deletes the first element equal to the selection, so with equal
            // duplicates the earliest one goes.
            simConfigs.remove(selected);
            markDirty(l_simChanged);
        }
    }

    /**
     * The marker is only label text: this sets it, and an empty text in markSaved means saved.
     */
    private void markDirty(Label l) {
        l.setText("● Unsaved");
    }

    private void markSaved(Label l) {
        l.setText("");
    }


    @FXML
    private void runSimulation() {
        // An empty table stops the run with a message.
        if (simConfigs == null || simConfigs.isEmpty()) {
            ErrorDialogController.showMessage("No simulation configuration file loaded");
            return;
        }
    
        // BaseConfig aus UI-Feldern erstellen
        baseConfig = collectBaseConfig();
    
        // Writes the chosen model path, simulation type and mode to standard output.
        System.out.println("Model Path: "+baseConfig.blockchainSystemModelFilePath + " | simulationType="
                + baseConfig.simulationType
                + " | mode=" + b_simulationType.getValue() );

        // An empty, blank or non-existent path is passed on as null, so that every simulation
        // uses the model of its own configId.
        String modelPath = baseConfig.blockchainSystemModelFilePath;
        // For example a path to a deleted file counts like an empty field and becomes null.
        if (modelPath == null || modelPath.isBlank() || !new File(modelPath).exists()) {
            baseConfig.blockchainSystemModelFilePath = null;
            modelPath = null;
        }
    
        // Each run gets its own handler, and that same instance goes to the simulation view
        // together with the id submit returned.
        SimulationHandler bench = new SimulationHandler();
        int simulationId = bench.submit(simConfigs, baseConfig, modelPath, b_simulationType.getValue());
        
        try {
            // If the simulation view cannot be loaded, the error is shown and this screen stays
            // open.
            SceneManager.showSimulation(simulationId, bench);
        } catch (IOException ex) {
            ErrorDialogController.showException(ex);
        }
    }

    /**
     * Imports previously exported simulation results from a JSON file and opens them directly in
     * the results view, without re-running the simulation.
     */
    @FXML
    private void importResults() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import Simulation Results");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON files", "*.json"));

        // A cancelled dialog ends the import silently.
        File file = SceneManager.fileDialogs().open(chooser, SceneManager.getStage());
        if (file == null) {
            return;
        }

        try {
            List<SimulationData.SimulationRun> results =
                    ConfigManager.loadSimulationResults(file.toPath());

            // A file that parses to null or to an empty list is reported rather than opened as an
            // empty result set.
            if (results == null || results.isEmpty()) {
                ErrorDialogController.showMessage("The selected file contains no simulation results.");
                return;
            }

            SceneManager.showResults(SimulationResultsToSimulationInfo(results));
        } catch (Exception e) {
            ErrorDialogController.showMessage("Import failed: " + e.getMessage());
        }
    }

    /**
     * Adapts imported {@link SimulationData.SimulationRun}s into the finished {@link SimulationInfo}
     * that {@link SceneManager#showResults(SimulationInfo)} expects.
     */
    private static SimulationInfo SimulationResultsToSimulationInfo(
            List<SimulationData.SimulationRun> results) {
        List<RunInfo> runs = new ArrayList<>();
        for (SimulationData.SimulationRun run : results) {
            RunInfo runInfo = new RunInfo(run.getRunId(), run.getInputParameters());
            runInfo.status = RunStatus.FINISHED;
            runs.add(runInfo);
        }

        // The id is always 0 and the mode always NORMAL, whatever mode produced the imported
        // results.
        SimulationInfo info = new SimulationInfo(0, SimulationMode.NORMAL, runs);
        info.results.addAll(results);
        // Marking the group FINISHED lets the results view treat it as a completed simulation.
        info.status = RunStatus.FINISHED;
        return info;
    }

}
