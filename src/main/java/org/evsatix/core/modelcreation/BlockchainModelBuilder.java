package org.evsatix.core.modelcreation;

import java.io.IOException;
import java.nio.file.Path;

// SKELETON: filled by the model issue.
public final class BlockchainModelBuilder {
    public static Path build(BlockchainModelSpec spec, Path dir) throws IOException { throw new IOException("TODO"); }
}
