/*
 * Stores tracking stat rows through the droidparts EntityManager base. insertTrackingStats writes
 * a batch inside one transaction by calling insertTrackingStat for each stat. insertTrackingStat
 * skips a stat already stored with the same type, timestamp and category. updateTrackingStatStatus
 * later rewrites a stat found by message GUID, and getTop100TrackingStats returns up to 100 rows
 * whose status column is false.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.TrackingStat;
import com.pelvonix.android.jottmessenger.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;

/**
 * Handles database actions on {@link TrackingStat}.
 */
public class TrackingStatManager extends EntityManager<TrackingStat> {
    private static TrackingStatManager instance;

    /**
     * Lazily creates the single instance with the application context; the constructor is private,
     * so this is the only way to get one.
     */
    public static TrackingStatManager getInstance() {
        if (instance == null) {
            instance = new TrackingStatManager(TrackingStat.class, Application
                    .getAppContext());
        }
        return instance;
    }

    private TrackingStatManager(Class<TrackingStat> cls, Context ctx) {
        super(cls, ctx);
    }

    public long[] insertTrackingStats(final List<TrackingStat> stats) {
        Callable<long[]> callable = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                // Ids follow input order; a stat matched to an existing row contributes that row's
                // id instead of a new one.
                long [] insertedIds = new long[stats.size()];
                for(int i = 0; i < stats.size(); i++){
                    long insertedId = insertTrackingStat(stats.get(i));
                    insertedIds[i] = insertedId;
                }
                return insertedIds;
            }
        };

       return executeInTransaction(callable);
    }

    public TrackingStat findTrackingStat(String messageGuid, String category){
        Log.d("newNetworkCall", "find stat for Airchat");
        // Both conditions must hold; the first matching row is returned, or null when none
        // matches.
        Where conditions = new Where("message_guid", Is.EQUAL, messageGuid)
                .and("category", Is.EQUAL, category);

        TrackingStat trackingStat = readFirst(select().where(conditions));
        return trackingStat;
        
    }

    public long insertTrackingStat(TrackingStat stat){
        Log.d("newNetworkCall", "add stat for Airchat");
        Where conditions = new Where("type", Is.EQUAL, stat.type)
                .and("timestamp", Is.EQUAL, stat.time)
                .and("category", Is.EQUAL, stat.category);

        TrackingStat existingStat = readFirst(select().where(conditions));

        long statId;
        // A stat with time 0 is always created, even when a row with the same type, category and
        // zero timestamp exists; a non-zero time reuses the existing row. Example: two stats typed
        // X, category C, time 1000 get the same id, while with time 0 each gets its own row.
        if(existingStat != null && stat.time != 0) {
            Log.d("newNetworkCall", "old stat for Airchat");
            statId = existingStat.id;
        } else {
            Log.d("newNetworkCall", "create stat for Airchat");
            create(stat);
            statId = stat.id;
        }

        return statId;
    }

    public void updateTrackingStatStatus(String messageGuid, boolean status){
        // Only a row whose status column is true is picked up; when none matches, nothing is
        // written.
        Where conditions = new Where("message_guid", Is.EQUAL, messageGuid)
                .and("status", Is.EQUAL, true);
        TrackingStat trackingStat = readFirst(select().where(conditions));
        Log.d("newNetworkCall", "updateTrackingStatStatus:find the stat:" + trackingStat);
        if (trackingStat != null) {
            Log.d("newNetworkCall", "updateTrackingStatStatus:update the stat:" + trackingStat);
            // Keeps the type up to the first underscore. Example: "send_pending" becomes "send",
            // or "send_failed" when status is false; a type with no underscore stays whole.
            String newActionType = trackingStat.type.split("_")[0];
            trackingStat.pending = false;
            if (!status) {
                newActionType = newActionType + "_failed";
            }
            trackingStat.type = newActionType;
            // The stored time is replaced at this point, so it records when the status was settled
            // rather than when the stat was created.
            trackingStat.time = TimeUtil.getCurrentGMTTime()/1000;
            update(trackingStat);
        }
    }

    public List<TrackingStat> getTop100TrackingStats(){
        // No ordering is given, so which 100 rows come back is left to SQLite; a null result
        // becomes an empty list so callers can iterate without a null check.
        List<TrackingStat> trackingStats = readAll(select().where("status", Is.EQUAL, false).limit(100));
        if (trackingStats == null) {
            trackingStats = new ArrayList<TrackingStat>();
        }
        return trackingStats;
    }

    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
