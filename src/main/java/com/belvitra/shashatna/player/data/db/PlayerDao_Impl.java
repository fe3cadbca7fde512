/*
 * Room-backed implementation of the player's storage over the proof, cached_file and manifest
 * tables. Fixed-shape statements are built once in the constructor, then acquired and released
 * around each call so they are reused; deleteProof alone compiles a new statement, because its
 * placeholder count follows the list size. Every write runs in its own transaction and every read
 * closes its cursor and releases its pooled query in a finally block. Proof rows form a queue
 * ordered by ascending id: added one at a time, read oldest first, deleted by id and trimmed to
 * the newest.
 */
package com.belvitra.shashatna.player.data.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlayerDao_Impl implements PlayerDao {
    /**
     * The database every statement compiles against and every write's transaction runs on.
     */
    private final RoomDatabase __db;
    /**
     * Binds a proof row to the five placeholders in column order; used only by addProof.
     */
    private final EntityInsertionAdapter __insertionAdapterOfProofRow;
    /**
     * Fixed-shape statements, each reused across calls through acquire and release instead of
     * being recompiled.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearManifest;
    private final SharedSQLiteStatement __preparedStmtOfDeleteCached;
    private final SharedSQLiteStatement __preparedStmtOfTouchCached;
    private final SharedSQLiteStatement __preparedStmtOfTrimProof;
    /**
     * Upsert adapters insert first and fall back to an update keyed by the primary column when the
     * insert hits a uniqueness conflict.
     */
    private final EntityUpsertionAdapter __upsertionAdapterOfCachedFileRow;
    private final EntityUpsertionAdapter __upsertionAdapterOfManifestRow;

    public PlayerDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfProofRow = new EntityInsertionAdapter(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Object obj) {
                bind(supportSQLiteStatement, (ProofRow) obj);
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, ProofRow proofRow) {
                supportSQLiteStatement.bindLong(1, proofRow.getId());
                supportSQLiteStatement.bindString(2, proofRow.getItemId());
                // mediaId is optional and stored as SQL NULL; the other text columns are bound as
                // given.
                if (proofRow.getMediaId() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, proofRow.getMediaId());
                }
                supportSQLiteStatement.bindString(4, proofRow.getStartedAt());
                supportSQLiteStatement.bindLong(5, proofRow.getDurationMs());
            }

            @Override
            public String createQuery() {
                // An id of 0 becomes NULL so SQLite assigns a new one
                return "INSERT OR REPLACE INTO `proof` (`id`,`itemId`,`mediaId`,`startedAt`,`durationMs`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        this.__preparedStmtOfClearManifest = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Removes manifest rows of every slot, not only slot 0 that manifest() reads.
                return "DELETE FROM manifest";
            }
        };
        this.__preparedStmtOfDeleteCached = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM cached_file WHERE sha256 = ?";
            }
        };
        this.__preparedStmtOfTouchCached = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE cached_file SET lastUsedAt = ? WHERE sha256 = ?";
            }
        };
        this.__preparedStmtOfTrimProof = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Keeps the keep rows with the highest ids and deletes the rest; with ids 1 to 10
                // and keep 3, rows 8, 9 and 10 remain. Keep 0 deletes every row, and a negative
                // keep means no limit in SQLite, so nothing is deleted.
                return "DELETE FROM proof WHERE id NOT IN (SELECT id FROM proof ORDER BY id DESC LIMIT ?)";
            }
        };
        // Manifest rows are keyed by slot: the insert binds five values and the update six, the
        // sixth repeating the slot for its WHERE clause.
        this.__upsertionAdapterOfManifestRow = new EntityUpsertionAdapter(new EntityInsertionAdapter(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Object obj) {
                bind(supportSQLiteStatement, (ManifestRow) obj);
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, ManifestRow manifestRow) {
                supportSQLiteStatement.bindLong(1, manifestRow.getSlot());
                supportSQLiteStatement.bindLong(2, manifestRow.getVersion());
                if (manifestRow.getEtag() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, manifestRow.getEtag());
                }
                supportSQLiteStatement.bindString(4, manifestRow.getJson());
                supportSQLiteStatement.bindLong(5, manifestRow.getSavedAt());
            }

            @Override
            public String createQuery() {
                return "INSERT INTO `manifest` (`slot`,`version`,`etag`,`json`,`savedAt`) VALUES (?,?,?,?,?)";
            }
        }, new EntityDeletionOrUpdateAdapter(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Object obj) {
                bind(supportSQLiteStatement, (ManifestRow) obj);
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, ManifestRow manifestRow) {
                supportSQLiteStatement.bindLong(1, manifestRow.getSlot());
                supportSQLiteStatement.bindLong(2, manifestRow.getVersion());
                if (manifestRow.getEtag() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, manifestRow.getEtag());
                }
                supportSQLiteStatement.bindString(4, manifestRow.getJson());
                supportSQLiteStatement.bindLong(5, manifestRow.getSavedAt());
                // Sixth value: the current slot, matched by the WHERE clause, so the update
                // rewrites the slot to itself.
                supportSQLiteStatement.bindLong(6, manifestRow.getSlot());
            }

            @Override
            public String createQuery() {
                return "UPDATE `manifest` SET `slot` = ?,`version` = ?,`etag` = ?,`json` = ?,`savedAt` = ? WHERE `slot` = ?";
            }
        });
        // Cached-file rows are keyed by sha256, which the update binds again as its fifth value to
        // pick the row.
        this.__upsertionAdapterOfCachedFileRow = new EntityUpsertionAdapter(new EntityInsertionAdapter(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Object obj) {
                bind(supportSQLiteStatement, (CachedFileRow) obj);
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, CachedFileRow cachedFileRow) {
                supportSQLiteStatement.bindString(1, cachedFileRow.getSha256());
                supportSQLiteStatement.bindLong(2, cachedFileRow.getSizeBytes());
                supportSQLiteStatement.bindLong(3, cachedFileRow.getLastUsedAt());
                // SQLite has no boolean type, so verified is stored as 1 or 0 and read back with
                // nonzero meaning true.
                supportSQLiteStatement.bindLong(4, cachedFileRow.getVerified() ? 1L : 0L);
            }

            @Override
            public String createQuery() {
                return "INSERT INTO `cached_file` (`sha256`,`sizeBytes`,`lastUsedAt`,`verified`) VALUES (?,?,?,?)";
            }
        }, new EntityDeletionOrUpdateAdapter(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Object obj) {
                bind(supportSQLiteStatement, (CachedFileRow) obj);
            }

            public void bind(SupportSQLiteStatement supportSQLiteStatement, CachedFileRow cachedFileRow) {
                supportSQLiteStatement.bindString(1, cachedFileRow.getSha256());
                supportSQLiteStatement.bindLong(2, cachedFileRow.getSizeBytes());
                supportSQLiteStatement.bindLong(3, cachedFileRow.getLastUsedAt());
                supportSQLiteStatement.bindLong(4, cachedFileRow.getVerified() ? 1L : 0L);
                supportSQLiteStatement.bindString(5, cachedFileRow.getSha256());
            }

            @Override
            public String createQuery() {
                return "UPDATE `cached_file` SET `sha256` = ?,`sizeBytes` = ?,`lastUsedAt` = ?,`verified` = ? WHERE `sha256` = ?";
            }
        });
    }

    /**
     * No type converters are needed because every column maps to a string, a long or a boolean
     * stored as an integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void addProof(ProofRow proofRow) {
        // Room's check against running this blocking call inside a suspending transaction; every
        // DAO method starts with it.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfProofRow.insert(proofRow);
            // Reached only after the insert returns normally; if it throws, endTransaction finds
            // the transaction unmarked and rolls the insert back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<CachedFileRow> cachedFiles() {
        RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire("SELECT * FROM cached_file", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursorQuery = DBUtil.query(this.__db, roomSQLiteQueryAcquire, false, null);
        try {
            // Column indexes are looked up by name once before the loop, so a missing column fails
            // before any row is read.
            int indexOfSha256 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "sha256");
            int indexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(cursorQuery, "sizeBytes");
            int indexOfLastUsedAt = CursorUtil.getColumnIndexOrThrow(cursorQuery, "lastUsedAt");
            int indexOfVerified = CursorUtil.getColumnIndexOrThrow(cursorQuery, "verified");
            // Capacity is the row count; an empty table yields an empty list, never null.
            ArrayList<CachedFileRow> arrayList = new ArrayList<>(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                arrayList.add(new CachedFileRow(cursorQuery.getString(indexOfSha256), cursorQuery.getLong(indexOfSizeBytes), cursorQuery.getLong(indexOfLastUsedAt), cursorQuery.getInt(indexOfVerified) != 0));
            }
            return arrayList;
        } finally {
            cursorQuery.close();
            // Returns the query object to Room's shared pool, so it must not be used after this.
            roomSQLiteQueryAcquire.release();
        }
    }

    @Override
    public void clearManifest() {
        this.__db.assertNotSuspendingTransaction();
        // The release sits in the outer finally so the shared statement goes back even when
        // beginning or ending the transaction throws.
        SupportSQLiteStatement supportSQLiteStatementAcquire = this.__preparedStmtOfClearManifest.acquire();
        try {
            this.__db.beginTransaction();
            try {
                supportSQLiteStatementAcquire.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfClearManifest.release(supportSQLiteStatementAcquire);
        }
    }

    @Override
    public void deleteCached(String sha256) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement supportSQLiteStatementAcquire = this.__preparedStmtOfDeleteCached.acquire();
        // The hash is bound before the transaction begins; deleting a hash with no row removes
        // nothing.
        supportSQLiteStatementAcquire.bindString(1, sha256);
        try {
            this.__db.beginTransaction();
            try {
                supportSQLiteStatementAcquire.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteCached.release(supportSQLiteStatementAcquire);
        }
    }

    @Override
    public void deleteProof(List<Long> list) {
        this.__db.assertNotSuspendingTransaction();
        // Builds one placeholder per id: for [4, 7, 9] the text becomes DELETE FROM proof WHERE id
        // IN (?,?,?) with 4, 7 and 9 bound at positions 1 to 3. An empty list yields an empty IN
        // list, which SQLite accepts and which matches no row.
        StringBuilder sql = new StringBuilder("DELETE FROM proof WHERE id IN (");
        int size = list.size();
        for (int p = 0; p < size; p++) {
            sql.append("?");
            if (p < size - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        // Compiled per call because the placeholder count changes with the list; a list longer
        // than SQLite's bound-parameter limit fails here.
        SupportSQLiteStatement supportSQLiteStatementCompileStatement = this.__db.compileStatement(sql.toString());
        int i = 1;
        // Each element is unboxed, so the list must not hold null.
        for (Long l : list) {
            supportSQLiteStatementCompileStatement.bindLong(i, l.longValue());
            i++;
        }
        this.__db.beginTransaction();
        try {
            // Runs the delete in its own transaction, so all listed ids go together or none do.
            supportSQLiteStatementCompileStatement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public ManifestRow manifest() {
        // Reads only slot 0; returns null when that slot has no row.
        RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire("SELECT * FROM manifest WHERE slot = 0", 0);
        this.__db.assertNotSuspendingTransaction();
        ManifestRow manifestRow = null;
        Cursor cursorQuery = DBUtil.query(this.__db, roomSQLiteQueryAcquire, false, null);
        try {
            int indexOfSlot = CursorUtil.getColumnIndexOrThrow(cursorQuery, "slot");
            int indexOfVersion = CursorUtil.getColumnIndexOrThrow(cursorQuery, "version");
            int indexOfEtag = CursorUtil.getColumnIndexOrThrow(cursorQuery, "etag");
            int indexOfJson = CursorUtil.getColumnIndexOrThrow(cursorQuery, "json");
            int indexOfSavedAt = CursorUtil.getColumnIndexOrThrow(cursorQuery, "savedAt");
            // moveToFirst reads at most one row, matching the single slot the WHERE clause
            // selects.
            if (cursorQuery.moveToFirst()) {
                // etag is checked for NULL because it is optional; json and the numbers are read
                // as stored.
                manifestRow = new ManifestRow(cursorQuery.getInt(indexOfSlot), cursorQuery.getLong(indexOfVersion), cursorQuery.isNull(indexOfEtag) ? null : cursorQuery.getString(indexOfEtag), cursorQuery.getString(indexOfJson), cursorQuery.getLong(indexOfSavedAt));
            }
            return manifestRow;
        } finally {
            cursorQuery.close();
            roomSQLiteQueryAcquire.release();
        }
    }

    @Override
    public List<ProofRow> peekProof(int limit) {
        // Oldest rows first, at most limit of them; limit 0 gives an empty list, and a negative
        // limit means no limit in SQLite, returning every row.
        RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire("SELECT * FROM proof ORDER BY id LIMIT ?", 1);
        roomSQLiteQueryAcquire.bindLong(1, limit);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursorQuery = DBUtil.query(this.__db, roomSQLiteQueryAcquire, false, null);
        try {
            int indexOfId = CursorUtil.getColumnIndexOrThrow(cursorQuery, "id");
            int indexOfItemId = CursorUtil.getColumnIndexOrThrow(cursorQuery, "itemId");
            int indexOfMediaId = CursorUtil.getColumnIndexOrThrow(cursorQuery, "mediaId");
            int indexOfStartedAt = CursorUtil.getColumnIndexOrThrow(cursorQuery, "startedAt");
            int indexOfDurationMs = CursorUtil.getColumnIndexOrThrow(cursorQuery, "durationMs");
            ArrayList<ProofRow> arrayList = new ArrayList<>(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                // mediaId alone is nullable; the arguments follow the proof table's column order.
                arrayList.add(new ProofRow(cursorQuery.getLong(indexOfId), cursorQuery.getString(indexOfItemId), cursorQuery.isNull(indexOfMediaId) ? null : cursorQuery.getString(indexOfMediaId), cursorQuery.getString(indexOfStartedAt), cursorQuery.getLong(indexOfDurationMs)));
            }
            return arrayList;
        } finally {
            cursorQuery.close();
            roomSQLiteQueryAcquire.release();
        }
    }

    @Override
    public int proofCount() {
        RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM proof", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursorQuery = DBUtil.query(this.__db, roomSQLiteQueryAcquire, false, null);
        try {
            // COUNT(*) always yields one row; the 0 fallback covers a cursor that cannot move to
            // it.
            return cursorQuery.moveToFirst() ? cursorQuery.getInt(0) : 0;
        } finally {
            cursorQuery.close();
            roomSQLiteQueryAcquire.release();
        }
    }

    @Override
    public void saveManifest(ManifestRow manifestRow) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Inserts the manifest, or updates the row with the same slot if one exists.
            this.__upsertionAdapterOfManifestRow.upsert(manifestRow);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void touchCached(String sha256, long lastUsedAt) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement supportSQLiteStatementAcquire = this.__preparedStmtOfTouchCached.acquire();
        // Position 1 is the new lastUsedAt in SET and position 2 the sha256 in WHERE; an unknown
        // hash updates no row and raises no error.
        supportSQLiteStatementAcquire.bindLong(1, lastUsedAt);
        supportSQLiteStatementAcquire.bindString(2, sha256);
        try {
            this.__db.beginTransaction();
            try {
                supportSQLiteStatementAcquire.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfTouchCached.release(supportSQLiteStatementAcquire);
        }
    }

    @Override
    public void trimProof(int keep) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement supportSQLiteStatementAcquire = this.__preparedStmtOfTrimProof.acquire();
        // Binds the LIMIT of the subquery that selects the rows to keep.
        supportSQLiteStatementAcquire.bindLong(1, keep);
        try {
            this.__db.beginTransaction();
            try {
                supportSQLiteStatementAcquire.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfTrimProof.release(supportSQLiteStatementAcquire);
        }
    }

    @Override
    public void upsertCached(CachedFileRow cachedFileRow) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Inserts the record, or replaces size, last-used time and verified flag of the row
            // with the same sha256.
            this.__upsertionAdapterOfCachedFileRow.upsert(cachedFileRow);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
