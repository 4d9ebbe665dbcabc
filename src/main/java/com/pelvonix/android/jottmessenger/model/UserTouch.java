/*
 * One row in the "user_touch" table recording a directed pair of user ids: the user doing the
 * touching and the user being touched.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "user_touch")
public class UserTouch  extends Entity  implements Serializable {

    @Column(name = "touching_user_id")
    public String touchingUserId ;
    @Column(name = "touched_user_id")
    public String touchedUserId ;

}
