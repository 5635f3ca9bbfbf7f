package org.evsatix.core.modelcreation;

// SKELETON: filled by the model issue.
public class BlockchainModelSpec {
}
