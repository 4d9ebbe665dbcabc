/*
 * Stores sticker pack rows through the droidparts EntityManager base. Packs are read with a fixed
 * column list, either all in order_by order or one by pack_id. insertOrUpdate resolves each
 * pack_id to its _id with getIdForPackId, then updates or creates the row, all inside one
 * transaction. The one-argument insertOrUpdate and a null base URL both fall back to the same
 * default base URL.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.StickerPack;

import java.util.List;
import java.util.concurrent.Callable;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

/**
 * Sticker pack manager for DB operations.
 *
 */
public class StickerPackManager extends EntityManager<StickerPack> {

    /**
     * Both read methods load only these columns.
     */
    private static final String[] STICKER_PACK_COLUMNS = new String[]{
            "pack_id",
            "name",
            "attribution",
            "price",
            "thumbnail_id",
            "expiry",
            "updated_time",
            "order_by",
            "base_url",
    };

    private static StickerPackManager stickerPackManager;

    public StickerPackManager(Context ctx) {
        super(StickerPack.class, ctx);
    }

    /**
     * Lazily creates one shared instance with the application context on first call; the public
     * constructor still allows other instances.
     */
    public static StickerPackManager getInstance() {
        if (stickerPackManager == null) {
            stickerPackManager = new StickerPackManager(Application.getAppContext());
        }
        return stickerPackManager;
    }

    public List<StickerPack> getAllStickerPacks() {
        return readAll(select().columns(STICKER_PACK_COLUMNS).orderBy("order_by", true));
    }

    public StickerPack getStickerPackForId(String packId) {
        return readFirst(select()
                .columns(STICKER_PACK_COLUMNS).where("pack_id", Is.EQUAL, packId));
    }

    public long[] insertOrUpdate(List<StickerPack> packs) {
        return insertOrUpdate(packs, "https://assets.example/stickers/");
    }

    /**
     * Deletes every pack row, with no filter.
     */
    public void cleanUp() {
        delete().execute();
    }
    
    public void updateTimeStamp(StickerPack pack) {
        // Writes only updated_time, keyed by the pack's _id, so pack.id must already be set, as it
        // is after insertOrUpdate.
        ContentValues cv = new ContentValues();
        cv.put("updated_time", pack.updatedTime);
        update().whereId(pack.id).setValues(cv).execute();
    }

    // Under a single write transaction.
    public long[] insertOrUpdate(final List<StickerPack> packs, final String baseURL) {
        Callable<long[]> callable = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                // Create or update packs
                long[] ids = new long[packs.size()];
                for (int i = 0; i < ids.length; ++i) {
                    StickerPack pack = packs.get(i);
                    // Every pack gets a base URL, so a null argument stores the default rather
                    // than null.
                    pack.baseURL = baseURL == null ? "https://assets.example/stickers/" : baseURL;
                    // Example: if pack_id p1 is stored as _id 4, the pack is updated in place and
                    // ids[i] is 4; an unknown pack_id gives -1, which fails the > 0 check and
                    // leads to create.
                    pack.id = getIdForPackId(pack.packId);
                    if (pack.id > 0) {
                        // Update
                        ContentValues cv = toContentValues(pack);
                        update().whereId(pack.id).setValues(cv).execute();
                    } else {
                    	create(pack);
                    }
                    ids[i] = pack.id;
                }
                return ids;
            }
        };
        // executeInTransaction runs the whole loop as one transaction, so the updates and creates
        // commit together.
        return executeInTransaction(callable);
    }
    
    public long getIdForPackId(String packId) {
        long[] ids = readIds(select().columns("_id").where("pack_id", Is.EQUAL, packId));
        return ids.length > 0 ? ids[0] : -1;
    }

    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
