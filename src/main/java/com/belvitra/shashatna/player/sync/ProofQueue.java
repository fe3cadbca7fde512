package com.belvitra.shashatna.player.sync;

import com.belvitra.shashatna.player.api.model.ProofItem;

import java.util.List;

import kotlin.Pair;

// Queue of proof-of-play records waiting to be sent.
public interface ProofQueue {
    /** Up to maxCount queued proofs. */
    List<Pair<Long, ProofItem>> peek(int maxCount);

    /** Removes the given proofs from the queue. */
    void remove(List<Long> sent);

    /** Queues one proof. */
    void add(ProofItem item);

    /** How many proofs are queued. */
    int size();
}
