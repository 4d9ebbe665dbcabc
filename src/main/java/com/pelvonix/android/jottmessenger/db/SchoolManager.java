/*
 * Stores schools through a lazily created singleton that uses the DependencyProvider database.
 * Each school is known externally by school_id and internally by the row _id. The insert-or-update
 * methods resolve one to the other per school, then either update by _id or create a row. Each
 * batch runs in one transaction, so it commits or fails as a whole. The nearby variant also clears
 * the nearby flag on stored schools missing from its list.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.School;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class SchoolManager extends EntityManager<School> {

    private static SchoolManager instance;
    private static final String[] SCHOOL_COLUMNS = {
            "_id",
            "school_id",
            "name",
            "levels",
            "nick_name",
            "city",
            "state",
            "user_limit",
            "locked",
            "active",
            "confirmed_user_count",
            "user_count",
            "topic"
    };

    private SchoolManager(Context ctx) {
        super(School.class, ctx);
    }

    public static SchoolManager getInstance() {
        if (instance == null) {
            instance = new SchoolManager(Application.getAppContext());
        }
        return instance;
    }

    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }

    public School selectSchoolWithId(String schoolId){
        return readFirst(select().where("school_id", Is.EQUAL,schoolId));
    }

    /**
     * Returns null when no school has that id.
     */
    public String getSchoolNameWithId(String schoolId) {
        School school = selectSchoolWithId(schoolId);
        return (school == null) ? null : school.name;
    }

    /**
     * Returns row ids in list order. Each school's id is first replaced by the stored one, so an
     * id set by the caller is ignored. When a list holds the same school_id twice, the first entry
     * creates the row and the second finds it and updates it, because lookups run inside the same
     * transaction.
     */
    public long[] insertOrUpdate(final List<School> schools) {
        Callable<long[]> task = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                long[] ids = new long[schools.size()];
                for(int i = 0;i<ids.length;i++) {
                    School school = schools.get(i);

                    // Assign Id
                    school.id = getIdForSchoolId(school.schoolId);

                    if(school.id > 0){
                        ContentValues cv = toContentValues(school);
                        update().whereId(school.id).setValues(cv).execute();
                    }
                    else{
                        create(school);
                    }
                    ids[i] = school.id;
                }
                return ids;
            }
        };
        return executeInTransaction(task);
    }

    /**
     * Returns -1 when no row matches; callers treat any id not above zero as a new school.
     */
    public long getIdForSchoolId(String schoolId){
        long[] ids = readIds(select().columns("_id").where("school_id", Is.EQUAL,schoolId));
        return (ids.length>0?ids[0]:-1);
    }

    /**
     * Sets locked to 0 on every row with this school id.
     */
    public void unlockSchool(String userSchoolId) {
        ContentValues cv = new ContentValues();
        cv.put("locked",0);

        update().where("school_id", Is.EQUAL,userSchoolId).setValues(cv).execute();
    }

    /**
     * Insert or update a list of schools as nearby schools; all schools not in the list get their
     * "is_nearby_school" field cleared.
     */
    public long[] insertOrUpdateNearBySchools(final List<School> nearbySchools){
        Callable<long[]> task = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                long[] ids = new long[nearbySchools.size()];
                for(int i = 0;i<ids.length;i++) {
                    School school = nearbySchools.get(i);
                    school.isNearbySchool = true;
                    school.id = getIdForSchoolId(school.schoolId);

                    if(school.id > 0){
                        ContentValues cv = toContentValues(school);
                        update().whereId(school.id).setValues(cv).execute();
                    }
                    else{
                        create(school);
                    }
                    ids[i] = school.id;
                }

                // Membership is tested with contains, that is School.equals, between the given
                // items and freshly read rows. Any row judged absent loses its nearby flag.
                ArrayList<School> allSchools = readAll(select());
                for (School school : allSchools) {
                    if(!(nearbySchools.contains(school))){
                        ContentValues cv = new ContentValues();
                        cv.put("is_nearby_school",false);
                        update().whereId(school.id).setValues(cv).execute();
                    }
                }

                return ids;
            }
        };

        return executeInTransaction(task);
    }

}
