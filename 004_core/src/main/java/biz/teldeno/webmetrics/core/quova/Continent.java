/*
 * Maps continent names and one-byte codes to constants. parse turns text into a constant, and
 * fromByte and toByte form a round trip using codes 1 to 8 in declaration order.
 */
package biz.teldeno.webmetrics.core.quova;

public enum Continent
{
    AFRICA,
    ANTARTICA,
    ASIA,
    AUSTRALIA,
    EUROPE,
    NORTH_AMERICA,
    OCEANIA,
    SOUTH_AMERICA;

    public static Continent parse(String s)
    {
        // Spaces become underscores and letters are upper-cased, so "North America" matches
        // NORTH_AMERICA; a name with no matching constant yields null instead of an exception.
        s = s.replace(' ', '_').toUpperCase();
        try
        {
            return Continent.valueOf(s);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    public static Continent fromByte(byte b)
    {
        switch (b)
        {
            case 0x1:
                return AFRICA;
            case 0x2:
                return ANTARTICA;
            case 0x3:
                return ASIA;
            case 0x4:
                return AUSTRALIA;
            case 0x5:
                return EUROPE;
            case 0x6:
                return NORTH_AMERICA;
            case 0x7:
                return OCEANIA;
            case 0x8:
                return SOUTH_AMERICA;
        }
        
        // Any other byte, including 0, has no continent.
        return null;
    }
    
    public byte toByte()
    {
        switch (this)
        {
            case AFRICA:
                return 0x1;
            case ANTARTICA:
                return 0x2;
            case ASIA:
                return 0x3;
            case AUSTRALIA:
                return 0x4;
            case EUROPE:
                return 0x5;
            case NORTH_AMERICA:
                return 0x6;
            case OCEANIA:
                return 0x7;
            case SOUTH_AMERICA:
                return 0x8;
        }

        // Reached only if no case matches; fromByte maps 0 back to null.
        return 0;
    }
}
