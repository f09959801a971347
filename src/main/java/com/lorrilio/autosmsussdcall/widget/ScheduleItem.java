/*
 * Holds one schedule for the picker list. WidgetActivity.readScheduleItem sets its id, code,
 * description, type and SIM slot, and the remaining fields keep their Java defaults of 0, false or
 * null there. ScheduleAdapter reads the code, description and id, and the picker reads the type
 * and SIM slot to draw the chosen widget.
 */
package com.lorrilio.autosmsussdcall.widget;

public class ScheduleItem {
    /**
     * The TSchedule id_schedule value, also returned by ScheduleAdapter.getItemId.
     */
    private long id;

    private long otherId;

    private String code;
    private String description;

    /**
     * Passed on to AutoWidget.buildWidget, where 0 selects the SMS icon.
     */
    private int type;

    /**
     * AutoWidget.buildWidget labels 0 and 1 as the two SIM slots and any other value as automatic.
     */
    private int simCard;

    private long timestamp;

    private boolean hidden;
    private boolean checked;
    private boolean canceled;

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public long getOtherId() {
        return otherId;
    }

    public void setSimCard(int simCard) {
        this.simCard = simCard;
    }

    public void setOtherId(long otherId) {
        this.otherId = otherId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCode() {
        return code;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getSimCard() {
        return simCard;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isHidden() {
        return hidden;
    }
}
