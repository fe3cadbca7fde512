package com.belvitra.shashatna.player.sync;

import java.util.List;

// Queue of proof-of-play records waiting to be sent.
public interface ProofQueue {
    /** Up to maxCount queued proofs. */
    List peek(int maxCount);

    /** Removes the given proofs from the queue. */
    void remove(List sent);
}
