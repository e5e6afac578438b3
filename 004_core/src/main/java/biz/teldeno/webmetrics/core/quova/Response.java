package biz.teldeno.webmetrics.core.quova;

/**
 * The geo-IP lookup result filled in by {@link Quova#lookup(String)}.
 */
public class Response
{
    private String ip;
    /**
     * Stays false until set. It is not derived from network or location, which exist either way.
     */
    private boolean mapped;
    /**
     * Network and Location start as empty objects and have no setters. Their getters therefore
     * never return null, and callers fill them in place.
     */
    private Network network = new Network();
    private Location location = new Location();

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public boolean isMapped()
    {
        return mapped;
    }

    public void setMapped(boolean mapped)
    {
        this.mapped = mapped;
    }

    public Network getNetwork()
    {
        return network;
    }

    public Location getLocation()
    {
        return location;
    }

    @Override
    public String toString()
    {
        // Includes the nested toString output, so one line shows the whole lookup; null fields
        // print as null.
        return "Response{ip=" + ip + ", mapped=" + mapped + ", network=" + network + ", location=" + location + "}";
    }

    public static class Network
    {
        private String organization;
        private String carrier;
        /**
         * 0 when never set, since an int cannot be null.
         */
        private int asn;

        public String getOrganization()
        {
            return organization;
        }

        public void setOrganization(String organization)
        {
            this.organization = organization;
        }

        public String getCarrier()
        {
            return carrier;
        }

        public void setCarrier(String carrier)
        {
            this.carrier = carrier;
        }

        public int getAsn()
        {
            return asn;
        }

        public void setAsn(int asn)
        {
            this.asn = asn;
        }

        @Override
        public String toString()
        {
            return "{organization=" + organization + ", carrier=" + carrier + ", asn=" + asn + "}";
        }
    }

    /**
     * A different class from the monitoring Location of the same simple name, so imports must pick
     * the right one.
     */
    public static class Location
    {
        private Continent continent;
        /**
         * Country name and code are separate fields and are never checked against each other.
         */
        private String country;
        private String countryCode;
        private String state;
        private String stateCode;
        private String postalCode;
        /**
         * Timezone and area code are kept as plain text; nothing here parses them.
         */
        private String timezone;
        private String areaCode;

        public Continent getContinent()
        {
            return continent;
        }

        public void setContinent(Continent continent)
        {
            this.continent = continent;
        }

        public String getCountry()
        {
            return country;
        }

        public void setCountry(String country)
        {
            this.country = country;
        }

        public String getCountryCode()
        {
            return countryCode;
        }

        public void setCountryCode(String countryCode)
        {
            this.countryCode = countryCode;
        }

        public String getState()
        {
            return state;
        }

        public void setState(String state)
        {
            this.state = state;
        }

        public String getStateCode()
        {
            return stateCode;
        }

        public void setStateCode(String stateCode)
        {
            this.stateCode = stateCode;
        }

        public String getPostalCode()
        {
            return postalCode;
        }

        public void setPostalCode(String postalCode)
        {
            this.postalCode = postalCode;
        }

        public String getTimezone()
        {
            return timezone;
        }

        public void setTimezone(String timezone)
        {
            this.timezone = timezone;
        }

        public String getAreaCode()
        {
            return areaCode;
        }

        public void setAreaCode(String areaCode)
        {
            this.areaCode = areaCode;
        }

        @Override
        public String toString()
        {
            return "{continent=" + continent + ", country=" + country + ", countryCode=" + countryCode + ", state=" + state
                    + ", stateCode=" + stateCode + ", postalCode=" + postalCode + ", timezone=" + timezone
                    + ", areaCode=" + areaCode + "}";
        }
    }
}
