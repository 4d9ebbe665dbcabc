/*
 * Stores one row of message_details, keyed by message guid and user id, holding that user's recent
 * time, status and heart flag; the user field is not persisted.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "message_details")
public class MessageDetail extends Entity implements Serializable {

    @Column(name = "message_guid")
    public String messageGuid;

    @Column(name = "user_id")
    public String userId;

    @Column(name = "recent_time")
    public long recentTime;

    @Column(name = "message_status")
    public int messageStatus;

    @Column(name = "is_hearted")
    public boolean isHearted;


    public User user;
}
