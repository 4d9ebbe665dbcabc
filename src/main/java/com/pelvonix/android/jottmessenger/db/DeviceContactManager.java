/*
 * Keeps a local table of device contact rows, where each row holds one phone number or one email
 * and rows are grouped by record id, and marks some of those rows as invite suggestions. A
 * SyncContacsEvent starts a background thread. That thread reads the stored rows, folds them into
 * DeviceContact objects through getDeviceContacts, and creates only the incoming rows whose phone
 * or email is not already known, then posts DeviceContactsUpdateCompleted. Suggestions are stored
 * on rows through the isSuggestion and count columns. setInviteSuggestions clears every flag
 * before adding the new ones, and getInviteSuggestions returns flagged rows that have no invite or
 * ignore action yet.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.ContactsResult;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.DeviceContactsUpdateCompleted;
import com.pelvonix.android.jottmessenger.model.InviteSuggestion;
import com.pelvonix.android.jottmessenger.model.Phone;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.SyncContacsEvent;
import com.pelvonix.android.jottmessenger.util.ContactsUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;

public class DeviceContactManager extends EntityManager<SingleDeviceContact> {

    private static final String[] USER_COLUMNS = new String[] { "record_id",
            "name", "phone", "type", "email", "isSuggestion", "count" };

    /**
     * Single shared instance, created on the first getInstance call with the application context.
     */
    private static DeviceContactManager instance = null;

    private DeviceContactManager(Context ctx) {
        super(SingleDeviceContact.class, ctx);
        // Registers on the default EventBus with priority 2 so that onEvent(SyncContacsEvent)
        // receives posted contact syncs.
        EventBus.getDefault().register(this, 2);
    }

    public static DeviceContactManager getInstance() {
        if (instance == null) {
            instance = new DeviceContactManager(Application.getAppContext());
        }
        return instance;
    }

    /**
     * The insert runs on a new thread, so the posting thread does not wait for the database reads
     * and writes.
     */
    public void onEvent(final SyncContacsEvent contacsEvent) {

        new Thread(new Runnable() {
            public void run() {
                insertDeviceContact(contacsEvent.contacts);
            }
        }).start();

    }

    /**
     * Stores the contacts whose phone number or email is not yet known.
     *
     * @param contacts
     */
    public void insertDeviceContact(ArrayList<SingleDeviceContact> contacts) {

        Log.d("newNetworkCall", "trigger insertDeviceContact:");
        // Builds a lookup of every known email and phone number. Each key maps to its grouped
        // contact, but only key membership is used below, so an overwritten duplicate key does no
        // harm.
        ArrayList<DeviceContact> deviceContacts = getDeviceContacts();
        HashMap<String, DeviceContact> table = new HashMap<String, DeviceContact>();

        for (DeviceContact contact : deviceContacts) {
            if (contact.emails != null) {
                for (String email : contact.emails) {
                    if (!TextUtils.isEmpty(email)) {
                        table.put(email, contact);
                    }
                }
            }

            if (contact.phones != null) {
                for (Phone phone : contact.phones) {
                    if (phone != null) {
                        if (!TextUtils.isEmpty(phone.number)) {
                            table.put(phone.number, contact);
                        }
                    }
                }
            }
        }

        // Each incoming contact is checked by phone if it has one, and otherwise by email. A
        // contact with a phone is never checked by email, and a contact with neither is skipped.
        // The table is not extended with newly created rows, so two incoming entries with the same
        // new phone are both created.
        for (SingleDeviceContact contact : contacts) {
            if (!TextUtils.isEmpty(contact.phone)) {
                if (!table.containsKey(contact.phone))
                    Log.d("newNetworkCall", "create DeviceContact:"
                            + create(contact));
            } else if (!TextUtils.isEmpty(contact.email)) {
                if (!table.containsKey(contact.email))
                    Log.d("newNetworkCall", "create DeviceContact:"
                            + create(contact));
            }
        }

        // Posted only after every create has finished; when reached from onEvent, it is posted
        // from the worker thread.
        EventBus.getDefault().post(new DeviceContactsUpdateCompleted());
    }

    /**
     * Single-row variant that queries the database directly instead of building a lookup. If both
     * phone and email are empty, contactExist stays null and the row is created anyway.
     */
    public void insertDeviceContact(SingleDeviceContact deviceContact) {

        boolean isPhone = !ViewUtil.isEmpty(deviceContact.phone);
        boolean isEmail = !ViewUtil.isEmpty(deviceContact.email);
        SingleDeviceContact contactExist = null;

        if (isPhone) {
            contactExist = readFirst(select().where("phone", Is.EQUAL,
                    deviceContact.phone));
        } else if (isEmail) {
            contactExist = readFirst(select().where("email", Is.EQUAL,
                    deviceContact.email));
        }

        if (contactExist == null) {
            create(deviceContact);
        }
    }

    /**
     * Reads all rows, sorts them by record id, and merges rows that share a recordId into one
     * DeviceContact. Its phones and emails lists collect each row's value, while its name and
     * selected flag come from the first row seen for that id.
     */
    public ArrayList<DeviceContact> getDeviceContacts() {

        Log.d("newNetworkCall", "getDeviceContacts:");
        ArrayList<SingleDeviceContact> singleDeviceContacts = readAll(select());
        HashMap<String, DeviceContact> devices = new HashMap<String, DeviceContact>();

        Collections.sort(singleDeviceContacts,
                SingleDeviceContact.getRecordIdComparator());
        for (SingleDeviceContact singleDeviceContact : singleDeviceContacts) {
            Log.d("newNetworkCall", "singleDeviceContact:");
            if (devices.containsKey(singleDeviceContact.recordId)) {
                DeviceContact deviceContact = devices
                        .get(singleDeviceContact.recordId);

                // A row adds a phone if isPhone holds, otherwise an email if isEmail holds; a row
                // that is neither adds nothing.
                if (singleDeviceContact.isPhone()) {
                    deviceContact.phones.add(new Phone(
                            singleDeviceContact.type, singleDeviceContact.phone));
                } else {
                    if (singleDeviceContact.isEmail())
                        deviceContact.emails.add(singleDeviceContact.email);
                }

                Log.d("newNetworkCall", "update singleDeviceContact");
                devices.put(singleDeviceContact.recordId, deviceContact);
            } else {
                DeviceContact deviceContact = new DeviceContact();
                deviceContact.recordId = singleDeviceContact.recordId;
                deviceContact.name = singleDeviceContact.name;
                deviceContact.selected = singleDeviceContact.selected;

                deviceContact.phones = new ArrayList<Phone>();
                deviceContact.emails = new ArrayList<String>();

                if (singleDeviceContact.isPhone()) {
                    deviceContact.phones.add(new Phone(
                            singleDeviceContact.type, singleDeviceContact.phone));
                } else {
                    if (singleDeviceContact.isEmail())
                        deviceContact.emails.add(singleDeviceContact.email);
                }
                Log.d("newNetworkCall", "found singleDeviceContact");
                devices.put(singleDeviceContact.recordId, deviceContact);
            }

        }

        // HashMap values have no defined order, so the name sort that follows is what fixes the
        // order of the result.
        ArrayList<DeviceContact> deviceContacts = new ArrayList<DeviceContact>(
                devices.values());
        Collections.sort(deviceContacts, DeviceContact.getNameComparator());

        // move contacts whose name does not start with a letter to the end
        int size = deviceContacts.size();
        // i is the position under inspection and checked counts the inspections, so each of the
        // size entries is inspected exactly once even after moved entries are appended. Example:
        // with ["#x","Ann","Bob"], "#x" is moved to give ["Ann","Bob","#x"] and i stays 0; Ann and
        // Bob then advance i to 2, and the loop stops after three checks.
        int i = 0;
        for (int checked = 0; checked < size; checked++) {
            DeviceContact mContact = deviceContacts.get(i);
            // Null or empty names stay where the sort put them.
            if (!TextUtil.isEmptyOrNull(mContact.name)) {
                Character c = mContact.name.toLowerCase().charAt(0);
                // Only a to z counts as a letter after lowercasing, so a name starting with a
                // digit, a symbol or an accented letter goes to the end. Moved names keep their
                // relative sorted order.
                if ((c < 'a') || (c > 'z')) {
                    deviceContacts.remove(i);
                    deviceContacts.add(mContact);
                    continue;
                }
            }
            i++;
        }

        return deviceContacts;
    }

    /**
     * Looks for an existing row by email or by phone, according to the suggestion type. When none
     * exists, it asks the device contacts for the record id and name. It does nothing if that
     * lookup fails, and that includes a type that is neither EMAIL nor PHONE.
     */
    public void addInviteSuggestion(InviteSuggestion suggestion) {

        if (suggestion != null) {
            SingleDeviceContact deviceContact = null;
            boolean isPhone = true;

            if (suggestion.getInviteType() == InviteSuggestion.InviteType.EMAIL) {
                deviceContact = readFirst(select().where("email", Is.EQUAL,
                        suggestion.getValue()));
                isPhone = false;
            } else {
                deviceContact = readFirst(select().where("phone", Is.EQUAL,
                        suggestion.getValue()));
            }

            if (deviceContact == null) {

                Pair<String, String> idNamePair = null;
                if (suggestion.getInviteType() == InviteSuggestion.InviteType.EMAIL)
                    idNamePair = ContactsUtil.getContactFromEmail(suggestion
                            .getValue());
                else if (suggestion.getInviteType() == InviteSuggestion.InviteType.PHONE)
                    idNamePair = ContactsUtil
                            .getContactFromPhoneNumber(suggestion.getValue());

                if (idNamePair == null)
                    return;

                deviceContact = new SingleDeviceContact();

                deviceContact.name = idNamePair.second;
                deviceContact.recordId = idNamePair.first;
                deviceContact.type = suggestion.type;
                if (isPhone)
                    deviceContact.phone = suggestion.getValue();
                else
                    deviceContact.email = suggestion.getValue();
            }
            if (deviceContact != null) {
                deviceContact.isSuggestion = true;
                deviceContact.count = suggestion.getIntCount();
                // createOrUpdate stores the flag and the suggestion's own count on either an
                // existing row or a newly built one.
                createOrUpdate(deviceContact);
            }

        }

    }

    /**
     * Builds two maps keyed by SingleDeviceContact.asHashMap, one from stored rows and one from
     * the device contacts provider. Each suggestion value is looked up in the stored map first,
     * then in the provider map, and skipped if it is in neither.
     */
    public void addInviteSuggestions(List<InviteSuggestion> suggestions) {
        ArrayList<SingleDeviceContact> singleDeviceContactsFromDb = readAll(select());
        HashMap<String, SingleDeviceContact> singleDeviceContactsMapFromDb = SingleDeviceContact
                .asHashMap(singleDeviceContactsFromDb);

        ContactsResult contactsResult = ContactsUtil.getContacts(
                Application.getAppContext(), false);
        HashMap<String, SingleDeviceContact> singleDeviceContactsMapFromContentProvider = SingleDeviceContact
                .asHashMap(contactsResult.deviceContacts);

        for (InviteSuggestion suggestion : suggestions) {
            if (suggestion != null) {

                SingleDeviceContact deviceContacFromDb = singleDeviceContactsMapFromDb
                        .get(suggestion.getValue());
                SingleDeviceContact deviceContactFromContentProvider = singleDeviceContactsMapFromContentProvider
                        .get(suggestion.getValue());

                if (deviceContacFromDb == null) {
                    if (deviceContactFromContentProvider == null)
                        continue;
                    else
                        deviceContacFromDb = deviceContactFromContentProvider;
                }

                if (deviceContacFromDb != null) {
                    deviceContacFromDb.isSuggestion = true;
                    // Unlike addInviteSuggestion, this path always stores a count of 1 and ignores
                    // the suggestion's own count.
                    deviceContacFromDb.count = 1;
                    createOrUpdate(deviceContacFromDb);
                }
            }

        }

    }

    /**
     * Clearing first leaves only the new list flagged; a null list just clears every suggestion.
     */
    public void setInviteSuggestions(List<InviteSuggestion> suggestions) {

        clearSuggestions();

        if (suggestions != null) {
            addInviteSuggestions(suggestions);
        }

    }

    public SingleDeviceContact getContactDetails(String key) {

        SingleDeviceContact deviceContact = null;
        if (key == null) {
            return deviceContact;
        }
        // Any key containing "@" is matched against email; every other key is matched against
        // phone.
        boolean isEmail = key.contains("@");
        deviceContact = readFirst(select().where(isEmail ? "email" : "phone",
                Is.EQUAL, key));
        return deviceContact;
    }

    /**
     * Collects the ids of flagged rows and resets both the flag and the action to NONE in one
     * update by id, so earlier invite or ignore choices are also forgotten.
     */
    public void clearSuggestions() {
        long[] deviceContactIds = readIds(select().where("isSuggestion",
                Is.EQUAL, true));
        if (deviceContactIds != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("isSuggestion", false);
            contentValues.put("suggestion_action",
                    SingleDeviceContact.SuggestionAction.NONE.ordinal());

            update().setValues(contentValues).whereId(deviceContactIds)
                    .execute();
        }
    }

    /**
     * Only flagged rows that are still at action NONE are returned, ordered by the count column
     * with ascending set to false, so the highest count comes first.
     */
    public ArrayList<SingleDeviceContact> getInviteSuggestions() {
        Where whereClause = new Where("isSuggestion", Is.EQUAL, true).and(
                "suggestion_action", Is.EQUAL,
                SingleDeviceContact.SuggestionAction.NONE.ordinal());
        ArrayList<SingleDeviceContact> singleDeviceContacts = readAll(select()
                .where(whereClause).orderBy("count", false));
        // A null read is replaced by an empty list so that callers can iterate without checking.
        if (singleDeviceContacts == null) {
            singleDeviceContacts = new ArrayList<SingleDeviceContact>();
        }
        return singleDeviceContacts;
    }

    public void inviteContact(SingleDeviceContact contact) {
        // The enum ordinal is what gets stored, so reordering SuggestionAction would change the
        // meaning of rows already saved. An invited row drops out of getInviteSuggestions until
        // clearSuggestions resets it.
        contact.suggestionAction = SingleDeviceContact.SuggestionAction.INVITE
                .ordinal();
        update(contact);
    }

    public void ignoreContact(SingleDeviceContact contact) {
        // An ignored row likewise drops out of getInviteSuggestions until clearSuggestions resets
        // its action.
        contact.suggestionAction = SingleDeviceContact.SuggestionAction.IGNORE
                .ordinal();
        update(contact);
    }

    /**
     * Every query in this manager runs on the database handed out by DependencyProvider.
     */
    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
