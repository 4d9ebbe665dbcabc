/*
 * Reads and writes sticker rows through the droidparts EntityManager base, using the database
 * handed out by DependencyProvider. Stickers are looked up by pack_id for pack listings and by
 * sticker_id for single lookups. getIdForStickerId turns a sticker_id into the row's _id;
 * useSticker uses it to stamp recent_time, and getRecentStickers reads those stamps back newest
 * first. insertOrUpdate merges a downloaded list into one pack by matching sticker_id against that
 * pack's stored rows, and insertOrUpdateCallable runs the same merge inside one transaction.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.Sticker;
import com.pelvonix.android.jottmessenger.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.util.L;

/**
 * Sticker manager for DB operations.
 *
 */
public class StickerManager extends EntityManager<Sticker> {

    private static final String[] STICKER_PACK_COLUMNS = new String[]{
            "sticker_id",
            "pack_id",
            "tags",
            "from_date",
            "to_date",
            "image_updated_time",
            "meta_updated_time",
            "order_by"
    };

    private static StickerManager stickerManager;

    public StickerManager(Context ctx) {
        super(Sticker.class, ctx);
    }

    /**
     * Lazily creates one shared instance with the application context on first call; the
     * constructor is public, so other instances can still be made directly.
     */
    public static StickerManager getInstance() {
        if (stickerManager == null) {
            stickerManager = new StickerManager(Application.getAppContext());
        }
        return stickerManager;
    }

    // Get pack params of all the packs
    public List<Sticker> getAllStickers() {
        // Grouping by pack_id yields one row per pack rather than every sticker, ordered ascending
        // by order_by.
        return readAll(select().columns().groupBy("pack_id").orderBy("order_by", true));
    }

    // Get stickers from pack
    public List<Sticker> getStickersFromPack(String packId) {
        // Ascending order_by gives the display order of stickers within the pack.
        return readAll(select().columns()
                .where("pack_id", Is.EQUAL, packId).orderBy("order_by", true));
    }

    public void cleanUpStickersFromPack(String packId) {
        // Removes every sticker row of this pack in one statement; rows of other packs are
        // untouched.
        delete().where("pack_id", Is.EQUAL, packId).execute();
    }

    public Sticker getStickerForId(String stickerId) {
        return readFirst(select().columns().where("sticker_id", Is.EQUAL, stickerId));
    }

    public void useSticker(String stickerId) {
        L.i("update sticker - " + stickerId);
        ContentValues cv = new ContentValues();
        // Only recent_time changes; getRecentStickers selects rows where it is non-zero, so this
        // call is what puts a sticker on the recent list.
        cv.put("recent_time", TimeUtil.getCurrentGMTTime());
        // When no row has this sticker_id the id is -1, and the update below is aimed at _id -1.
        long id = getIdForStickerId(stickerId);
        update().whereId(id).setValues(cv).execute();
    }

    public List<Sticker> getRecentStickers() {
        long ids[] = null;
        
        try {
            // Reads only ids, newest recent_time first; each sticker is then loaded by id in the
            // loop below, one read per id.
            ids = readIds(select()
                    .columns()
                    .where("recent_time", Is.NOT_EQUAL, 0)
                    .orderBy("recent_time", false));
            
            L.i("number of ids = " + ids);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        List<Sticker> stickers;
        
        if (ids == null || ids.length == 0) {
            stickers = new ArrayList<Sticker>();   

        } else {
            stickers = new ArrayList<Sticker>();            
            
            for (long id: ids) {
                stickers.add(read(id));
            }
        }      
        
        return stickers;
    }
    

    // in transaction
    public long[] insertOrUpdateCallable(final List<Sticker> stickers, final String packId) {
        // Wrapping the merge in a Callable lets executeInTransaction run all of its reads and
        // writes as one transaction, so the updates and creates commit together.
        Callable<long[]> callable = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                return insertOrUpdate(stickers, packId);
            }
        };
        return executeInTransaction(callable);
    }

    /**
     * Opens no transaction of its own; callers that need the merge to be atomic go through
     * insertOrUpdateCallable.
     */
    public long[] insertOrUpdate(List<Sticker> stickers, String packId) {
        long[] ids = new long[stickers.size()];
        // Check against DB for existing stickers
        List<Sticker> localStickers = getStickersFromPack(packId);
        // Maps sticker_id to _id for rows already stored under this pack only; a sticker with the
        // same sticker_id in another pack is not matched and is created here.
        HashMap<String, Long> stickerIds = new HashMap<String, Long>();
        for (Sticker localSticker : localStickers) {
            stickerIds.put(localSticker.stickerId, localSticker.id);
        }
        for (int i = 0; i < ids.length; ++i) {
            Sticker sticker = stickers.get(i);
            // Every incoming sticker is reassigned to packId before it is written.
            sticker.packId = packId;
            // Example: stored rows A (_id 5) and B (_id 6), input [B, C]: B is updated in place
            // and keeps 6, C is created; A is left as is, since nothing here deletes rows.
            if (stickerIds.containsKey(sticker.stickerId)) {
                sticker.id = stickerIds.get(sticker.stickerId);
                // Update
                ContentValues cv = toContentValues(sticker);
                update().whereId(sticker.id).setValues(cv).execute();
            } else {
                // Create
                L.i("create sticker " + i);
                create(sticker);
            }
            // On the update path the id came from the map, on the create path it is read after
            // create, so ids[i] lines up with stickers.get(i).
            ids[i] = sticker.id;
        }
        return ids;
    }

    public long getIdForStickerId(String stickerId) {
        long[] ids = readIds(select().columns("_id").where("sticker_id", Is.EQUAL, stickerId));
        // Returns the first matching _id, or -1 when the sticker_id is not stored.
        return ids.length > 0 ? ids[0] : -1;
    }

    @Override
    protected SQLiteDatabase getDB() {
        // Every manager in this package obtains its database through this same DependencyProvider
        // call.
        return DependencyProvider.getInstance().getDB();
    }
}
