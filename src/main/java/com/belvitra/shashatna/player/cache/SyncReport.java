/*
 * Immutable result of one cache sync pass: four counts and a list of errors, with equality,
 * hashing and text output computed from every field.
 */
package com.belvitra.shashatna.player.cache;

import java.util.ArrayList;

public final class SyncReport {
    public final int downloaded;
    /**
     * Must not be null, since equals and hashCode call it directly; lists compare by content.
     */
    public final ArrayList errors;
    public final int evicted;
    public final int failed;
    public final int skippedForSpace;

    /**
     * Arguments arrive in a different order than the fields are declared.
     */
    public SyncReport(int downloaded, int failed, int evicted, int skippedForSpace, ArrayList errors) {
        this.downloaded = downloaded;
        this.failed = failed;
        this.evicted = evicted;
        this.skippedForSpace = skippedForSpace;
        this.errors = errors;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SyncReport)) {
            return false;
        }
        SyncReport syncReport = (SyncReport) obj;
        if (this.downloaded != syncReport.downloaded || this.failed != syncReport.failed || this.evicted != syncReport.evicted || this.skippedForSpace != syncReport.skippedForSpace || !this.errors.equals(syncReport.errors)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the counts in constructor order with multiplier 31, then adds the list's hash; for
        // example downloaded 1, the other counts 0 and an empty list gives 31^4 + 1 = 923522.
        return this.errors.hashCode() + (((Integer.hashCode(this.downloaded) * 31 + Integer.hashCode(this.failed)) * 31 + Integer.hashCode(this.evicted)) * 31 + Integer.hashCode(this.skippedForSpace)) * 31;
    }

    @Override
    public final String toString() {
        return "SyncReport(downloaded=" + this.downloaded + ", failed=" + this.failed + ", evicted=" + this.evicted + ", skippedForSpace=" + this.skippedForSpace + ", errors=" + this.errors + ")";
    }
}
