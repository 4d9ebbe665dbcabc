/*
 * Stores social items through a lazily created singleton on the DependencyProvider database, keyed
 * by social_id. addSocial creates an item or rewrites its descriptive fields.
 * createOrupdateSocialValue sets only the value, creating a bare item if none exists. Readers
 * return all items or the first match, and clear deletes every row.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.SocialItem;

import java.util.ArrayList;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;

public class SocialManager extends EntityManager<SocialItem> {

    private static SocialManager instance;

    private SocialManager(Context ctx){
        super(SocialItem.class, ctx);
        instance = this;
    }

    public static SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager(Application.getAppContext());
        }
        return instance;
    }

    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }

    /**
     * Null is ignored. For an existing social_id, updateSocialData rewrites the descriptive
     * columns but not social_value, so a value set earlier survives a metadata refresh.
     */
    public void addSocial(SocialItem social) {
        if (social != null) {
            Log.d("DataManager"," add to :" + social);
            SocialItem pM = readFirst(select().where(new Where("social_id", Is.EQUAL, social.socialId)));
            if (pM == null) {
                Log.d("DataManager"," create(SocialItem) from addSocialItem(SocialItem item) from SocialItemMananger");
                create(social);
            }
            else {
                Log.d("DataManager", " updateSocialItem(group) from addSocialItem(SocialItem media) from SocialItemMananger");
                updateSocialData(social);
            }
        }
    }

    public void updateSocialData(SocialItem data) {
        ContentValues cv = new ContentValues();
        cv.put("social_id",data.socialId);
        cv.put("social_hint",data.promptText);
        cv.put("social_name",data.socialItemName);
        cv.put("social_is_default",data.isDefault);
        cv.put("social_link",data.embeddedlink);
        cv.put("social_order",data.orderIndex);
        cv.put("social_unit",data.unit);
        cv.put("social_parent_id",data.parentId);
        cv.put("social_text_limit",data.textLimit);

        update().where("social_id",Is.EQUAL,data.socialId).setValues(cv).execute();
    }


    /**
     * When no item has this id, a new one is created holding only the id and value. Otherwise only
     * social_value changes, on every row with that id, and the other fields are kept.
     */
    public void createOrupdateSocialValue(String socialId,String value) {

        ContentValues cv = new ContentValues();
        cv.put("social_value",value);

        ArrayList<SocialItem> socialItems = readAll(
                select().where("social_id", Is.EQUAL, socialId)
        );
        if (socialItems.size() == 0)
        {
            Log.d("dataTest", "create new socialItem");
            SocialItem socialItem = new SocialItem();
            socialItem.socialId = socialId;
            socialItem.value = value;
            create(socialItem);
        }
        else
        {
            Log.d("dataTest", "update old socialItem");
            update().where("social_id",Is.EQUAL,socialId).setValues(cv).execute();
        }
    }
    public ArrayList<SocialItem> getSocialData() {
        return readAll(select());
    };
    /**
     * Returns null when no item has that id.
     */
    public SocialItem getScocialItemBySocialId(String socialId) {
        return readFirst(select().where("social_id",Is.EQUAL,socialId));
    }
    /**
     * Deletes every item, stored values included.
     */
    public void clear() {
        delete().execute();
    }

}
