package com.valbevan.fusionreactor.fac;

/**
 * Encapsulates the results of attempting to connect to a target during discovery.
 *
 */
public class DetectionResult
{

    /**
     * The string we received as the 'hello'.
     */
    private String hello;
    /**
     * The error raised while detecting, if any.
     */
    private Throwable throwable;

    /**
     * Whether the detection result is good.
     */
    private boolean ok = true;
    /**
     * The realm of this instance of FA.
     */
    private String realm;

    /**
     * The constant for an FRAM target.
     */
    public static final int TYPE_FRREST = 1;

    /**
     * The constant for a Datacollector
     */
    public static final int TYPE_FADC = 2;

    /**
     * The constant for an unidentified target type.
     */
    public static final int TYPE_UNDEFINED = 0;

    public String getRealm() {

        return realm;
    }

    public void setRealm(String realm) {

        this.realm = realm;
    }

    public void setHello(String s)
    {
        hello = s;
    }

    public String getHello()
    {
        return hello;
    }


    public Throwable getThrowable()
    {
        return throwable;
    }

    public void setThrowable(Throwable throwable)
    {
        this.throwable = throwable;
    }

    /**
     * Starts out true and changes only through setOk, whatever the throwable holds.
     */
    public boolean isOk()
    {
        return ok;
    }

    public void setOk(boolean ok) {

        this.ok = ok;
    }

    /**
     * Calculates the kind of target we are connecting to.
     */
    public int getTypeOfSystem()
    {
        // Without a hello the target type stays undefined.
        if (getHello() != null)
        {
            // The check is case-sensitive; any other non-null hello counts as a data collector.
            if (getHello().startsWith("FRREST"))
            {
                return TYPE_FRREST;
            }
            else
            {
                return TYPE_FADC;
            }
        }
        return TYPE_UNDEFINED;
    }

    /**
     * Gives an user friendly string to represent the target type.
     */
    public String decodeType()
    {
        // Follows getTypeOfSystem, so a null hello gives Unknown and any non-FRREST hello gives
        // the data collector label.
        switch (getTypeOfSystem())
        {
            case TYPE_FADC:
                return "FusionAnalytics DataCollector";
            case TYPE_FRREST:
                return "FusionReactor REST (FRAM) Interface";
            default:
                return "Unknown";
        }
    }
}
