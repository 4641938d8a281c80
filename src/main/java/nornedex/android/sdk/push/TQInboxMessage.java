/*
 * Holds one inbox row as read by TQInbox. All nine values are set once through the constructor,
 * since every setter is private, and are read through getters. The custom sent status string,
 * which TQInbox.addCustomStatus builds as comma-joined values, is split on demand into a list for
 * lookups.
 */
package nornedex.android.sdk.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TQInboxMessage {
    private String mId;
    private String mAlert;
    private String mContent;
    private TQInbox.TQInboxMessageType mType;
    private TQInbox.TQInboxMessageStatus mStatus;
    private Boolean mComplete;
    private String mTimestamp;
    private String mCustomSentStatus;
    private String mCustomAction;

    public String getId() {
        return mId;
    }

    public String getAlert() {
        return mAlert;
    }

    public String getContent() {
        return mContent;
    }

    public TQInbox.TQInboxMessageType getType() {
        return mType;
    }

    public TQInbox.TQInboxMessageStatus getStatus() {
        return mStatus;
    }

    public Boolean getComplete() {
        return mComplete;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getCustomSentStatus() {
        return mCustomSentStatus;
    }

    public String getCustomAction() {
        return mCustomAction;
    }

    private void setId(String id) {
        mId = id;
    }

    private void setAlert(String alert) {
        mAlert = alert;
    }

    private void setContent(String content) {
        mContent = content;
    }

    private void setType(TQInbox.TQInboxMessageType type) {
        mType = type;
    }

    private void setStatus(TQInbox.TQInboxMessageStatus status) {
        mStatus = status;
    }

    private void setComplete(Boolean complete) {
        mComplete = complete;
    }

    private void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    private void setCustomSentStatus(String status) {
        mCustomSentStatus = status;
    }

    private void setCustomAction(String action) {
        mCustomAction = action;
    }

    public TQInboxMessage(String id, String alert, String content,
                          TQInbox.TQInboxMessageType type,
                          TQInbox.TQInboxMessageStatus status,
                          Boolean complete, String timestamp,
                          String customSentStatus, String customAction) {

        this.setId(id);
        this.setAlert(alert);
        this.setContent(content);
        this.setType(type);
        this.setStatus(status);
        this.setComplete(complete);
        this.setTimestamp(timestamp);
        this.setCustomSentStatus(customSentStatus);
        this.setCustomAction(customAction);
    }

    /**
     * The leading comma makes the split start with "", which is removed.
     */
    public List<String> getCustomSentStatusList() {
        // Returns a new list on each call, empty when no status is stored.
        List<String> statusList = new ArrayList<String>();

        if (mCustomSentStatus != null && !mCustomSentStatus.isEmpty()) {
            // ",a,b" splits into "", "a" and "b", and split drops trailing empty strings.
            // remove("") drops only the first empty entry, so ",a,,b" still yields "a", "" and
            // "b".
            statusList = new ArrayList<String>(Arrays.asList(mCustomSentStatus.split(",")));
            statusList.remove("");
        }

        return statusList;
    }

    /**
     * Compares whole statuses, so "ab" does not count as sent when the stored value is ",abc".
     */
    public boolean isCustomStatusSent(String status) {
        // False when nothing is stored. Otherwise every lookup rebuilds the list, so the cost
        // grows with the stored string.
        boolean wasSent = false;

        if (mCustomSentStatus != null && !mCustomSentStatus.isEmpty()) {
            wasSent = getCustomSentStatusList().contains(status);
        }

        return wasSent;
    }
}
