/*
 * Stores a school as a droidparts row in the school table, with its counts and flags kept as ints.
 * Equality is decided by schoolId alone, ignoring case. toString shows only the name.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "school")
public class School extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Unique column, and the only field equals compares.
     */
    @Column(name = "school_id", unique = true)
    public String schoolId;

    @Column(name = "is_nearby_school")
    public boolean isNearbySchool;

    @Column(name = "city", nullable = true)
    public String city;

    @Column(name = "state", nullable = true)
    public String state;

    @Column(name = "confirmed_user_count", nullable = true)
    public int confirmedUserCount = 0;

    @Column(name = "name", nullable = true)
    public String name;

    @Column(name = "nick_name", nullable = true)
    public String nickname;

    @Column(name = "levels", nullable = true)
    public String levels;

    @Column(name = "active", nullable = true)
    public int active = 0;

    @Column(name = "locked", nullable = true)
    public int locked = 0;

    @Column(name = "topic", nullable = true)
    public String topic;

    @Column(name = "user_limit", nullable = true)
    public int limit = 0;

    @Column(name = "user_count", nullable = true)
    public int userCount = 0;

    public String profile;

    @Override
    public String toString() {
        // Returns the name alone, which may be null.
        return this.name;
    }

    /**
     * The same instance is always equal to itself. Otherwise the result is true only when this
     * schoolId is non-null and matches the other's ignoring case, so "ABC" equals "abc". Two
     * different instances that both have a null schoolId are unequal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == this) {
            result = true;
        } else if (obj instanceof School) {
            School other = (School) obj;
            if (this.schoolId != null && this.schoolId.equalsIgnoreCase(other.schoolId)) {
                result = true;
            }
        }
        return result;
    }
}
