package nornedex.android.sdk;

/** Version class for TQ SDK */
public class TQVersion {
    /** Version number of this SDK */
    public static final String Version = "2.7.2-robin";
}
