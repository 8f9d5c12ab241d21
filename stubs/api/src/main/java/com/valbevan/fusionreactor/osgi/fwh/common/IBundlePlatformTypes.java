/* Stand-in for the agent host's platform type enums. */
package com.valbevan.fusionreactor.osgi.fwh.common;

/**
 * Platform, instance and edition kinds of the host's licence.
 */
public interface IBundlePlatformTypes
{
    /** Platform types, ordered: each includes the ones before it. */
    enum EPlatformType
    {
        Standard("standard"), Enterprise("enterprise"), Ultimate("ultimate");

        private final String code;

        EPlatformType(String code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return code;
        }

        public boolean isEnterprise()
        {
            return compareTo(Enterprise) >= 0;
        }

        public boolean isUltimate()
        {
            return this == Ultimate;
        }
    }

    /** Instance kinds: a monitored instance, or the FRAM manager. */
    enum EInstanceType
    {
        FR, FRAM
    }

    /** Bundle editions. */
    enum EBundleEditions
    {
        Standard("standard"), Enterprise("enterprise"), Ultimate("ultimate");

        private final String code;

        EBundleEditions(String code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return code;
        }
    }
}
