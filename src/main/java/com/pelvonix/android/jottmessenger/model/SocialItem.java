/*
 * Stores one social profile item as a droidparts row in social_table, built by copying each field
 * from a SocialItemData. Every value, including order, the default flag and the text limit, is
 * kept as a string. Callers must therefore parse these values when they need numbers or booleans.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "social_table")
public class SocialItem extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not declared unique, so the table may hold several rows with the same socialId.
     */
    @Column(name = "social_id")
    public String socialId;

    @Column(name = "social_name", nullable = true)
    public String socialItemName;

    @Column(name = "social_hint", nullable = true)
    public String promptText;

    @Column(name = "social_order", nullable = true)
    public String orderIndex;

    @Column(name = "social_is_default", nullable = true)
    public String isDefault;

    @Column(name = "social_text_limit", nullable = true)
    public String textLimit;

    @Column(name = "social_link", nullable = true)
    public String embeddedlink;

    @Column(name = "social_unit", nullable = true)
    public String unit;

    @Column(name = "social_parent_id", nullable = true)
    public String parentId;

    @Column(name = "social_value", nullable = true)
    public String value;

    /**
     * Lists all ten stored fields, one per line, in declaration order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id:").append(socialId).append("\n");
        sb.append("name:").append(socialItemName).append("\n");
        sb.append("prompText:").append(promptText).append("\n");
        sb.append("orderIndex:").append(orderIndex).append("\n");
        sb.append("isDefault:").append(isDefault).append("\n");
        sb.append("textLimit:").append(textLimit).append("\n");
        sb.append("embeddedLink:").append(embeddedlink).append("\n");
        sb.append("unit:").append(unit).append("\n");
        sb.append("parentId:").append(parentId).append("\n");
        sb.append("value:").append(value).append("\n");
        return sb.toString();
    }

    public SocialItem() {
    }

    /**
     * Copies all ten fields one-to-one with no conversion; a null socialItemData throws when its
     * first field is read.
     */
    public SocialItem(SocialItemData socialItemData) {
        this.socialId = socialItemData.socialId;
        this.socialItemName = socialItemData.socialItemName;
        this.promptText = socialItemData.promptText;
        this.orderIndex = socialItemData.orderIndex;
        this.isDefault = socialItemData.isDefault;
        this.textLimit = socialItemData.textLimit;
        this.embeddedlink = socialItemData.embeddedlink;
        this.unit = socialItemData.unit;
        this.parentId = socialItemData.parentId;
        this.value = socialItemData.value;
    }
}
