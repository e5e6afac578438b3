/*
 * Describes a place where agents run, identified by a short value string plus a display name,
 * color and capability flags. The known places sit in KNOWN_LOCATIONS, which valueOf searches by
 * value or name before building an ad hoc location for anything else. FindRegion maps a location
 * value to a region string, defaulting to us-east-1. Equality, ordering and hashing rest on the
 * value alone, so two instances with the same value count as equal whatever their other fields.
 */
package biz.teldeno.webmetrics.runner.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AgentLocation implements Serializable,Comparable {

	/**
	 * Identity of the location: toString, equals, compareTo, hashCode and FindRegion all use this
	 * string, never name.
	 */
	private String value;
	private String name;
	private String color;
	private boolean preferredForSignup;
	private boolean useForInstantTest;
	private boolean useForValidation;
	private boolean beta; 
	private boolean fixed;
	
	public AgentLocation() {
	}
	
	/**
	 * Builds an ad hoc location whose name repeats the value, with color null and every flag
	 * false; valueOf uses this for unmatched input.
	 */
	public AgentLocation(String value) {
		setValue(value);
		setName(value);
	}

	public AgentLocation(String value, String name, String color,
			boolean preferredForSignup,
			boolean useForInstantTest,
			boolean useForValidation, boolean beta, boolean fixed) {
		this.value = value;
		this.name = name;
		this.color = color;
		this.preferredForSignup = preferredForSignup;
		this.useForInstantTest = useForInstantTest;
		this.useForValidation = useForValidation;
		this.beta = beta;
		this.fixed = fixed;
	}

	public boolean isPreferredForSignup() {
		return preferredForSignup;
	}

	public boolean useForInstantTest() {
		return useForInstantTest;
	}

	public boolean isBeta() {
		return beta;
	}

	public boolean useForValidation() {
		return useForValidation;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String getColor() {
		return color;
	}
	
	public boolean getFixed() {
		return fixed;
	}
	
	/**
	 * Arguments run value, name, color, preferredForSignup, useForInstantTest, useForValidation,
	 * beta, fixed; every constant here passes true for fixed.
	 */
	public static final AgentLocation LOCAL = new AgentLocation(
			"LOCAL", "Local (Dev)", "#666", true, true, true, false, true); 
	
	public static final AgentLocation DC = new AgentLocation("DC",
			"Washington, DC", "#09c", true, true, true, false, true);
	
	public static final AgentLocation DUBLIN = new AgentLocation(
			"DUBLIN", "Dublin, Ireland", "#0c6", false, true, true, false, true);
	
	public static final AgentLocation DALLAS = new AgentLocation(
			"DALLAS", "Dallas, TX", "#90c", false, true, false, false, true);
	
	public static final AgentLocation SF = new AgentLocation("SF",
			"SF Bay Area, CA", "#f60", false, true, true, false, true);
	
	public static final AgentLocation SJ = new AgentLocation("SJ",
			"San Jose, CA", "#c09", false, false, true, false, true);
	
	public static final AgentLocation AMS = new AgentLocation("AMS",
			"Amsterdam", "#c90", false, false, false, true, true);
	
	public static final AgentLocation SING = new AgentLocation(
			"SING", "Singapore", "#c3f", false, false, false, true, true);
	
	public static final AgentLocation NY = new AgentLocation("NY",
			"New York City", "#9f3", false, false, false, true, true);
	
	public static final AgentLocation TOKYO = new AgentLocation(
			"TOKYO", "Tokyo", "#93f", false, false, false, true, true);
	

	/**
	 * Array order decides which entry valueOf returns first and the order of valuesList and
	 * fixedLocationsList.
	 */
	public static final AgentLocation[] KNOWN_LOCATIONS = new AgentLocation[] {LOCAL, DC, DUBLIN, DALLAS,
                SF, SJ, AMS, SING, NY, TOKYO};
	
	
	public static String DefaultRegion(){
		return "us-east-1";
	}
	
	/**
	 * Matches only constant values, not names: "DUBLIN" gives eu-west-1, but "Dublin, Ireland",
	 * "DC", null or any unknown string fall through to us-east-1.
	 */
	public static String FindRegion(String location){
		
		String region = DefaultRegion();
		
		if(AMS.toString().equals(location) || DUBLIN.toString().equals(location) ) {
			region = "eu-west-1";
		} else if(SF.toString().equals(location) || SJ.toString().equals(location) )  {
			region = "us-west-1";
		} else if(SING.toString().equals(location)) {
			region = "ap-southeast-1";
		} else if(TOKYO.toString().equals(location)) {
			region = "ap-northeast-1";
		}
		
		return region;
		
	}
	
	/**
	 * Uses this instance's own value, so a location built directly from "SJ" still maps to
	 * us-west-1.
	 */
	public String findRegion() {
	    return FindRegion(toString());
	}
	
    /**
     * Null input returns null. Otherwise the first known entry whose value or name matches exactly
     * wins, so "Tokyo" and "TOKYO" both give the TOKYO constant; an unmatched string such as
     * "PARIS" yields a fresh location on each call, equal to any other built from the same string.
     */
    public static AgentLocation valueOf(String value) {
        AgentLocation loc = null;
        if (value != null) {
            for (int i = 0; i < KNOWN_LOCATIONS.length; i++) {
                if (KNOWN_LOCATIONS[i].value.equals(value) || KNOWN_LOCATIONS[i].name.equals(value)) {
                    loc = KNOWN_LOCATIONS[i];
                    break;
                }
            }
            if (loc == null) {
                loc = new AgentLocation(value);
            }
        }
        return loc;
    }
    
    /**
     * Returns the KNOWN_LOCATIONS array itself, not a copy, so writes to it change what valueOf
     * and the list methods see.
     */
    public static AgentLocation[] values() {
    	return KNOWN_LOCATIONS;
    }
    
    /**
     * Builds a new list on each call, so callers may change it without touching KNOWN_LOCATIONS.
     */
    public static List<AgentLocation> valuesList() {
    	List<AgentLocation> list = new ArrayList<AgentLocation>();
    	for(int i=0;i<KNOWN_LOCATIONS.length;i++) {
    		AgentLocation al = KNOWN_LOCATIONS[i];
    		list.add(al);
    	}
    	return list;
    }
    
    /**
     * Filters on getFixed; since every known constant is fixed, this returns all ten in array
     * order.
     */
    public static List<AgentLocation> fixedLocationsList() {
    	List<AgentLocation> list = new ArrayList<AgentLocation>();
    	for(int i=0;i<KNOWN_LOCATIONS.length;i++) {
    		AgentLocation al = KNOWN_LOCATIONS[i];
    		if(al.getFixed()){
    			list.add(al);
    		}
    	}
    	return list;
    }
	
    @Override
    public String toString() {
    	return getValue();
    }
    
    @Override
    public boolean equals(Object other) {
    	// True exactly when compareTo gives 0: the same instance, the same value, or two null
    	// values.
    	return (this.compareTo(other) == 0);
    }
    
    public boolean equals(AgentLocation other) {
    	return (this.compareTo(other) == 0);
    }
    
	@Override
	public int compareTo(Object other) {
		// A null or non-AgentLocation argument returns 1, which makes equals false for it.
		int ret = 1;
		if(other != null && other instanceof AgentLocation) {
			ret = this.compareTo((AgentLocation) other);
		}
		return ret;
	}
	
	public int compareTo(AgentLocation other) {
		// A null other also returns 1. A null value sorts before any non-null one, so a location
		// with a null value compared to DC gives -1.
		int ret = 1;
		if(other != null) {
			if(other != this) {
				if(this.getValue() != null) {
					// When other's value is null it sorts before this one.
					if(other.getValue() == null) {
						ret = 1;
					} else {
						ret = this.getValue().compareTo(other.getValue());
					}
				} else if(other.getValue() != null) {
					ret = -1;
				} else {
					// Both values are null
					ret = 0;
				}
			} else {
				ret = 0;
			}
		}
		return ret;
	}
   
	@Override
	public int hashCode() {
		// Hashes the value so equal values share a hash; when the value is null or its hash is 0,
		// it uses the identity hash instead.
		int hashcode = 0;
		if (this.getValue() != null) {
			hashcode = this.getValue().hashCode();
		}
		if (hashcode == 0) {
			hashcode = System.identityHashCode(this);
		}
		return hashcode;
	}
	
	public static List<String> stringList(List<AgentLocation> list) {
		List<String> sList = new ArrayList<String>();
		// A null list gives an empty result; otherwise values are copied in list order, and a null
		// value trips the assert only when assertions are enabled, being added as null otherwise.
		if (list != null) {
			for (AgentLocation loc : list) {
				assert(loc.getValue() != null);
				sList.add(loc.getValue());
			}
		}
		return sList;
	}
	
	/**
	 * Sorts by value, ascending unless descending is set. Null locations and null values sort
	 * first.
	 */
	public static class AgentLocationComparator implements Comparator<AgentLocation> {

        public boolean descending;

        public int compare(AgentLocation al1, AgentLocation al2) {
            int ret = -1;
            if (al1 != null) {
                if (al2 != null) {
                    String name1 = al1.getValue();
                    String name2 = al2.getValue();
                    if (name1 != null) {
                        if (name2 != null) {
                            // Descending swaps the operands: comparing DC to SF evaluates
                            // "SF".compareTo("DC"), a positive result, so SF sorts ahead of DC.
                            if (descending) {
                                ret = name2.compareTo(name1);
                            } else {
                                ret = name1.compareTo(name2);
                            }
                        } else {
                            ret = 1;
                        }
                    } else {
                        if (name2 != null) {
                            ret = -1;
                        } else {
                            ret = 0;
                        }
                    }
                } else {
                    ret = 1;
                }
            } else {
                if (al2 != null) {
                    ret = -1;
                } else {
                    ret = 0;
                }
            }
            return ret;
        }

        /**
         * Comparators with the same descending flag are equal and, through the flag-only hashCode,
         * hash alike.
         */
        public boolean equals(Object other) {
            return (other != null && other instanceof AgentLocationComparator && ((AgentLocationComparator) other).descending == descending);
        }

        public int hashCode() {
            return Boolean.valueOf(descending).hashCode();
        }
    }
}
