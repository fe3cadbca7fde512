/*
 * Storage operations for a proof queue read in batches and trimmed by count, cached-file records
 * addressed by SHA-256 hash and touched with a last-used time, and a saved manifest row.
 */
package com.belvitra.shashatna.player.data.db;

import java.util.List;

public interface PlayerDao {
    void addProof(ProofRow proofRow);

    List<CachedFileRow> cachedFiles();

    void clearManifest();

    void deleteCached(String sha256);

    void deleteProof(List<Long> list);

    ManifestRow manifest();

    List<ProofRow> peekProof(int limit);

    int proofCount();

    void saveManifest(ManifestRow manifestRow);

    void touchCached(String sha256, long lastUsedAt);

    void trimProof(int keep);

    void upsertCached(CachedFileRow cachedFileRow);
}
