/*
 * Binds each spinner to a field definition for validation, puts explanatory tooltips on the
 * labels, and copies values between the spinners and a SimulationConfig. FXML injection and
 * initialize() run first. setSimulationConfig then fills the spinners and remembers the object it
 * was given. getSimulationConfig later writes the spinner values back into that same object, or
 * into a new one if none was set. The tutorial steps and the label tooltips describe the same ten
 * parameters in two places, so a change to one text usually belongs in the other as well.
 */
package org.evsatix.desktop.controller.config;

import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

import org.evsatix.desktop.service.validation.ValidationSupport;
import org.evsatix.desktop.ui.TutorialOverlay;
import org.evsatix.desktop.ui.fields.FieldDefinitions;
import org.evsatix.desktop.ui.fields.TooltipFactory;
import org.evsatix.utils.models.SimulationConfig;

/**
 * JavaFX controller for the simulation configuration dialog.
 *
 * <p>Each parameter has a label and a spinner.
 * Validation is performed by the {@link ValidationSupport} bindings that
 * are initialised in {@link #initialize()}.</p>
 */
public class SimulationConfigDialogController {

    // ── Labels ────────────────────────────────────────────────────────────
    @FXML private Label l_configId;
    /**
     * Each label pairs with the spinner of the same suffix (l_hnode with s_hnode) and only carries
     * the tooltip installed in initTooltips; the spinner holds the value.
     */
    @FXML private Label l_hnode;
    @FXML private Label l_hlink;
    @FXML private Label l_interval;
    @FXML private Label l_hashrate;
    @FXML private Label l_validator;
    @FXML private Label l_attacker;
    @FXML private Label l_inbound;
    @FXML private Label l_outbound;
    @FXML private Label l_maxBlockSize;
    @FXML private Label l_error;

    // ── Spinners ──────────────────────────────────────────────────────────
    @FXML private Spinner<Integer> s_configId;
    /**
     * The spinner's value type must match the type of the SimulationConfig field it maps to,
     * because both directions pass values straight through setValue and getValue.
     */
    @FXML private Spinner<Double> s_hnode;
    @FXML private Spinner<Double> s_hlink;
    @FXML private Spinner<Double> s_interval;
    @FXML private Spinner<Double> s_hashrate;
    @FXML private Spinner<Integer> s_validator;
    @FXML private Spinner<Integer> s_maxBlockSize;
    @FXML private Spinner<Integer> s_inbound;
    @FXML private Spinner<Integer> s_outbound;
    @FXML private Spinner<Integer> s_attacker;

    /** Field errors keyed by field. */
    private final ObservableMap<String, String> errors = FXCollections.observableHashMap();
    /** The dialog's OK button type. */
    @FXML private ButtonType btnOk;

    /**
     * Source of the scene for showTutorial; the first tutorial step also refers to this pane by
     * its fx:id "dialogPane".
     */
    @FXML private DialogPane dialogPane;
    Button okButton;

    /**
     * This is the object passed to setSimulationConfig. getSimulationConfig writes the spinner
     * values back into it, or into a new config when it is null.
     */
    private SimulationConfig config;

    /** Combined validity of all spinners. */
    private BooleanBinding formValid;

    /**
     * JavaFX initialize callback.
     */
    @FXML
    private void initialize() {

        // These calls run in initialize, after FXMLLoader has injected the spinners, so none of
        // the fields is null here; the same pairs of spinner and definition are copied in
        // setSimulationConfig and getSimulationConfig.
        ValidationSupport.bind(s_configId, FieldDefinitions.CONFIG_ID);
        ValidationSupport.bind(s_hnode, FieldDefinitions.HNODE);
        ValidationSupport.bind(s_hlink, FieldDefinitions.HLINK);
        ValidationSupport.bind(s_interval, FieldDefinitions.INTERVAL);
        ValidationSupport.bind(s_hashrate, FieldDefinitions.HASHRATE);
        ValidationSupport.bind(s_validator, FieldDefinitions.VALIDATOR_COUNT);
        ValidationSupport.bind(s_maxBlockSize, FieldDefinitions.MAX_BLOCK_SIZE);
        ValidationSupport.bind(s_inbound, FieldDefinitions.INBOUND_CONNECTIONS);
        ValidationSupport.bind(s_outbound, FieldDefinitions.OUTBOUND_CONNECTIONS);
        ValidationSupport.bind(s_attacker, FieldDefinitions.ATTACKER_COUNT);

        // Tooltips go on the labels, not the spinners, so hovering the label name shows the
        // explanation.
        initTooltips();
    }

    /**
     * Pushes a {@link SimulationConfig} into the spinners, e.g. for editing
     * an existing simulation row. A {@code null} value leaves the dialog's
     * default spinner values untouched.
     */
    public void setSimulationConfig(SimulationConfig config) {
        // The reference is stored even when it is null. Calling setSimulationConfig(a) and then
        // setSimulationConfig(null) makes the next getSimulationConfig create a fresh object
        // instead of writing into a.
        this.config = config;
        if (config == null)
            return;
        // Values go through the value factory, so the spinner and any validation bound to its
        // value see the change just as they would for a user edit.
        s_configId.getValueFactory().setValue(config.configId);
        s_hnode.getValueFactory().setValue(config.hnode);
        s_hlink.getValueFactory().setValue(config.hlink);
        s_interval.getValueFactory().setValue(config.blockCreationInterval);
        s_hashrate.getValueFactory().setValue(config.hashrateConcentration);
        s_validator.getValueFactory().setValue(config.validatorCount);
        s_maxBlockSize.getValueFactory().setValue(config.maxBlockSize);
        s_inbound.getValueFactory().setValue(config.inboundConnections);
        s_outbound.getValueFactory().setValue(config.outboundConnections);
        s_attacker.getValueFactory().setValue(config.numberOfAttackers);
    }

    /**
     * Returns the configuration currently shown in the spinners (mutates
     * the previously set {@link SimulationConfig}, or a new one when none was set).
     */
    public SimulationConfig getSimulationConfig() {
        // Every value is written into the config given to setSimulationConfig, or into a new one
        // when that was null. The values come from getValue(), the spinners' committed values.
        if (config == null)
            config = new SimulationConfig();
        // The write happens in place. If a table row passed its config to setSimulationConfig,
        // that row's object holds these values as soon as this method runs, whether or not the
        // dialog was confirmed.
        config.configId = s_configId.getValue();
        config.hnode = s_hnode.getValue();
        config.hlink = s_hlink.getValue();
        // The dialog's "interval" spinner maps to blockCreationInterval. Likewise, hashrate maps
        // to hashrateConcentration and validator maps to validatorCount.
        config.blockCreationInterval = s_interval.getValue();
        config.hashrateConcentration = s_hashrate.getValue();
        config.validatorCount = s_validator.getValue();
        config.maxBlockSize = s_maxBlockSize.getValue();
        config.inboundConnections = s_inbound.getValue();
        config.outboundConnections = s_outbound.getValue();
        // The s_attacker spinner maps to numberOfAttackers. The order of these assignments does
        // not matter, because each field is set independently.
        config.numberOfAttackers = s_attacker.getValue();

        // The returned object is the same instance as the stored config, so repeated calls return
        // one object and overwrite its fields each time.
        return config;
    }

    // ── Tutorial ──────────────────────────────────────────────────────────

    /** The guided walkthrough of this dialog (see {@link TutorialOverlay}). */
    private static final List<TutorialOverlay.Step> TUTORIAL_STEPS = List.of(
            new TutorialOverlay.Step("dialogPane",
                    "This dialog edits one simulation of the table. The values describe the blockchain "
                            + "model that belongs to the Config ID: the simulation loads the model files of "
                            + "folder threesim-<ID>, it does not read these numbers directly. To simulate "
                            + "other values, generate the matching model with tools/generate_testmodels.py, "
                            + "or build and edit a model with New and Edit in the main window."),
            new TutorialOverlay.Step("s_configId",
                    "Config ID: the number of this simulation, unique within the table. Without a model "
                            + "path in the base configuration it selects the model folder "
                            + "data/testmodels/threesim-<ID>."),
            new TutorialOverlay.Step("s_hnode",
                    "Hnode: how unevenly the computing power is spread across the nodes. 0 means all "
                            + "nodes are equal; larger values mean a few strong and many weak nodes."),
            new TutorialOverlay.Step("s_hlink",
                    "Hlink: the same for the network links - how unevenly the bandwidth is spread across "
                            + "a node's connections."),
            new TutorialOverlay.Step("s_interval",
                    "Block Interval: the mean time between two blocks, in seconds."),
            new TutorialOverlay.Step("s_hashrate",
                    "Hashrate Concentration: the share of the total hash power held by the largest "
                            + "miner, from 0 to 1."),
            new TutorialOverlay.Step("s_validator",
                    "Validators: the number of nodes in the network. Each node runs one validator and "
                            + "one mining process."),
            new TutorialOverlay.Step("s_attacker",
                    "Attackers: how many of the nodes act as attackers in an attack simulation "
                            + "(selfish mining). 0 for a normal simulation."),
            new TutorialOverlay.Step("s_inbound",
                    "Inbound: how many incoming connections each node accepts in the peer-to-peer network."),
            new TutorialOverlay.Step("s_outbound",
                    "Outbound: how many outgoing connections each node opens."),
            new TutorialOverlay.Step("s_maxBlockSize",
                    "Maximum Block Size: the largest block the chain accepts, in megabytes."));

    /**
     * Invoked from the FXML. Each step key in TUTORIAL_STEPS is the fx:id of a node in this
     * dialog, such as "s_hnode" or "dialogPane".
     */
    @FXML
    private void showTutorial() {
        // dialogPane.getScene() returns null until the pane belongs to a shown scene, so the
        // tutorial can only open once the dialog is on screen.
        TutorialOverlay.show(dialogPane.getScene(), TUTORIAL_STEPS, null);
    }

    /**
     * The label tooltips give shorter forms of the tutorial texts. For Hnode and Hlink they add
     * the exact meaning: a target coefficient of variation, where 0 means an even distribution.
     */
    private void initTooltips() {
        // Matches the tutorial step for s_configId: the ID must be unique in the table and,
        // without a base model path, selects the folder threesim-<ID>.
        TooltipFactory.install(l_configId,
                "Number of this simulation; must be unique in the table. Without a model path in the "
                        + "base configuration it selects the model folder data/testmodels/threesim-<ID>.");
        TooltipFactory.install(l_hnode,
                "How unevenly the computing power is spread across the nodes: target coefficient of "
                        + "variation of the node resource distribution. 0 = all nodes equal, larger = a few "
                        + "strong and many weak nodes.");
        TooltipFactory.install(l_hlink,
                "How unevenly the bandwidth is spread across a node's connections: target coefficient of "
                        + "variation of the link shares. 0 = all links equal.");
        // The unit is seconds, as in the tutorial step for s_interval.
        TooltipFactory.install(l_interval,
                "Mean time between two blocks, in seconds.");
        // The valid range is 0 to 1, as stated here and in the tutorial.
        TooltipFactory.install(l_hashrate,
                "Share of the total hash power held by the largest miner, from 0 to 1.");
        TooltipFactory.install(l_validator,
                "Number of nodes in the network; each node runs one validator and one mining process.");
        // Megabytes here, matching the tutorial's "largest block the chain accepts".
        TooltipFactory.install(l_maxBlockSize,
                "Maximum block size in megabytes.");
        TooltipFactory.install(l_inbound,
                "Incoming connections each node accepts in the peer-to-peer network.");
        TooltipFactory.install(l_outbound,
                "Outgoing connections each node opens in the peer-to-peer network.");
        TooltipFactory.install(l_attacker,
                "Number of nodes acting as attackers in an attack simulation (selfish mining); "
                        + "0 for a normal simulation.");
    }
}
