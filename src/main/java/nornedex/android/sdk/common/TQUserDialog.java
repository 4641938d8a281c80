package nornedex.android.sdk.common;

/**
 * Texts of the dialog that asks the user to turn location on before geotrigger tracking starts.
 * Build one and pass it to TQ.init.
 */
public class TQUserDialog {
    private String mTitle;
    private String mMessage;
    private String mSettingsButton;
    /**
     * Used as the negative button's text. That button only closes the dialog.
     */
    private String mCancelButton;

    /**
     * @param title Dialog title
     * @param message Dialog message
     * @param settingsButton Text of the button that opens the location settings
     * @param cancelButton Text of the button that declines
     */
    public TQUserDialog(String title, String message, String settingsButton, String cancelButton) {
        // Stored as given with no checks, so a null reaches the dialog builder unchanged.
        mTitle = title;
        mMessage = message;
        mSettingsButton = settingsButton;
        mCancelButton = cancelButton;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getSettingsButton() {
        return mSettingsButton;
    }

    public String getCancelButton() {
        return mCancelButton;
    }
}
