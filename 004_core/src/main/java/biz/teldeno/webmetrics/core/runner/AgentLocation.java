/*
 * Describes the places test agents run from, with a fixed table of ten known locations. Each
 * carries a display name, a colour and flags for signup, instant tests, validation, beta and fixed
 * use. Lookups resolve a string by value or display name and fall back to an ad hoc location for
 * unknown strings. Identity, ordering and hashing all rest on the value string, which toString
 * also returns and the region lookup matches against.
 */
package biz.teldeno.webmetrics.core.runner;

import biz.teldeno.webmetrics.core.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AgentLocation implements Serializable, Comparable {
	private static final Log LOG = new Log();

	private String	value;
	private String	name;
	private String	color;
	private boolean	preferredForSignup;
	private boolean	useForInstantTest;
	private boolean	useForValidation;
	private boolean		beta;
	private boolean		fixed;

	public AgentLocation() {
	};

	/**
	 * A location built from a single string uses it as both value and name, with every flag false
	 * and no colour.
	 */
	public AgentLocation( String value ) {
		setValue( value );
		setName( value );
	}

	/**
	 * Arguments map in order onto the fields, and the known locations below depend on that order;
	 * for example AMS passes beta true and all three usage flags false.
	 */
	public AgentLocation( String value, String name, String color, boolean preferredForSignup, boolean useForInstantTest, boolean useForValidation, boolean beta, boolean fixed ) {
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

	public String name() {
		return name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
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

	public static String DefaultRegion() {
		return "us-east-1";
	}

	/**
	 * Maps a location value to a region string: "SJ" and "SF" give "us-west-1", "AMS" gives
	 * "eu-west-1", and "DC", "NY", null or an unknown string fall through to the default
	 * "us-east-1".
	 */
	public static String FindRegion(String location) {
		String region = DefaultRegion();

		if (AMS.toString().equals(location) || DUBLIN.toString().equals(location)) {
			region = "eu-west-1";
		} else if (SF.toString().equals(location) || SJ.toString().equals(location)) {
			region = "us-west-1";
		} else if (SING.toString().equals(location)) {
			region = "ap-southeast-1";
		} else if (TOKYO.toString().equals(location)) {
			region = "ap-northeast-1";
		}

		return region;
	}

	/**
	 * Goes through toString, that is the value, so a location built from an unknown string gets
	 * the default region.
	 */
	public String findRegion() {
		return FindRegion(this.toString());
	}

	public static final AgentLocation LOCAL = new AgentLocation("LOCAL", "Local (Dev)", "#666", true, true, true, false, true);

	public static final AgentLocation DC = new AgentLocation("DC", "Washington, DC", "#09c", true, true, true, false, true);

	public static final AgentLocation DUBLIN = new AgentLocation("DUBLIN", "Dublin, Ireland", "#0c6", false, true, true, false, true);

	public static final AgentLocation DALLAS = new AgentLocation("DALLAS", "Dallas, TX", "#90c", false, true, false, false, true);

	public static final AgentLocation SF = new AgentLocation("SF", "SF Bay Area, CA", "#f60", false, true, true, false, true);

	public static final AgentLocation SJ = new AgentLocation("SJ", "San Jose, CA", "#c09", false, false, true, false, true);

	public static final AgentLocation AMS = new AgentLocation("AMS", "Amsterdam", "#c90", false, false, false, true, true);

	public static final AgentLocation SING = new AgentLocation("SING", "Singapore", "#c3f", false, false, false, true, true);

	public static final AgentLocation NY = new AgentLocation("NY", "New York City", "#9f3", false, false, false, true, true);

	public static final AgentLocation TOKYO = new AgentLocation("TOKYO", "Tokyo", "#93f", false, false, false, true, true);

	/**
	 * This order sets the search order of valueOf and the order of the lists built from it.
	 */
	public static final AgentLocation[] KNOWN_LOCATIONS = new AgentLocation[] { LOCAL, DC, DUBLIN, DALLAS, SF, SJ, AMS, SING, NY, TOKYO };

	/**
	 * Returns null for null input. Otherwise it returns the first known location whose value or
	 * display name matches exactly, so "Tokyo" and "TOKYO" both give TOKYO. Any other string gives
	 * a new location that is not added to the table.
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
	 * Returns the shared array itself, so writes to it change what valueOf and the list methods
	 * see.
	 */
	public static AgentLocation[] values() {
		return KNOWN_LOCATIONS;
	}

	public static List<AgentLocation> valuesList() {
		final List<AgentLocation> list = new ArrayList<AgentLocation>();
		for (int i = 0; i < KNOWN_LOCATIONS.length; i++) {
			final AgentLocation al = KNOWN_LOCATIONS[i];
			list.add(al);
		}
		return list;
	}

	/**
	 * With the current table every location passes the fixed check, so this returns all ten.
	 */
	public static List<AgentLocation> fixedLocationsList() {
		final List<AgentLocation> list = new ArrayList<AgentLocation>();
		for (int i = 0; i < KNOWN_LOCATIONS.length; i++) {
			final AgentLocation al = KNOWN_LOCATIONS[i];
			if (al.getFixed())
				list.add(al);
		}
		return list;
	}

	public String toString() {
		return getValue();
	}

	/**
	 * Equal means compareTo returns 0, that is the same value string. Two locations with null
	 * values are equal, and a non-AgentLocation argument is never equal.
	 */
	public boolean equals(Object other) {
		return (compareTo(other) == 0);
	}
	
	public boolean equals(AgentLocation other) {
		return (compareTo(other) == 0);
	}

	/**
	 * Orders AgentLocations by value; anything that is not an AgentLocation sorts before this one.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object other) {
		int ret = 1;
		if (null != other && other instanceof AgentLocation) {
			ret = compareTo((AgentLocation)other);
		}
		return ret;
	}
	
	/**
	 * Orders AgentLocations by value.
	 */
	public int compareTo(AgentLocation other) {
		int ret = 1;
		if (null != other) {
			if (other != this) {
				if (null != getValue()) {
					// When other's value is null it sorts before this one.
					ret = other.getValue() == null ? 1 : getValue().compareTo(other.getValue());
				} else if (null != other.getValue()) {
					ret = -1;
				} else {
					// they're both null
					ret = 0;
				}
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Equal values share a hash; a null value, or a value whose hash is 0, falls back to the
	 * identity hash.
	 */
	public int hashCode() {
		int hashcode = 0;
		if (null != getValue())
			hashcode = getValue().hashCode();
		if (hashcode == 0) {
			hashcode = System.identityHashCode(this);
		}
		return hashcode;
	}

	/**
	 * Get the values of the given locations.
	 */
	public static List<String> stringList(List<AgentLocation> list) {
		final List<String> sList = new ArrayList<String>();
		if (null != list) {
			for (final AgentLocation loc : list) {
				// The assert runs only with assertions enabled; otherwise a null value is added as
				// is.
				assert (null != loc.getValue());
				sList.add(loc.getValue());
			}
		}
		return sList;
	}

	/**
	 * Comparator class for sorting lists.
	 * 
	 * <pre>
	 * AgentLocation.AgentLocationComparator comp = new AgentLocation.AgentLocationComparator( );
	 * List&lt;AgentLocation&gt; listAgentLocation = ..;
	 * Collections.sort(listAgentLocation, comp);
	 * </pre>
	 */
	public static class AgentLocationComparator implements Comparator<AgentLocation> {

		/**
		 * When true, only the comparison of two non-null values is reversed; null handling stays
		 * the same.
		 */
		public boolean	descending;

		/**
		 * Nulls sort first: a null location or null value gives -1 against a non-null one and 1
		 * the other way round, and two nulls compare as 0.
		 */
		public int compare(AgentLocation al1, AgentLocation al2) {
			int ret = -1;

			if (null != al1) {
				if (null != al2) {
					String name1 = al1.getValue();
					String name2 = al2.getValue();
					if (null != name1) {
						if (null != name2) {
							if (descending) {
								// reverse order
								ret = name2.compareTo(name1);
							} else {
								ret = name1.compareTo(name2);
							}
						} else {
							// first value is not null and second is null
							ret = 1;
						}
					} else if (name2 == null) {
						// both are null -> equals -> 0
						ret = 0;
					}
				} else {
					// second location is null and first is not
					ret = 1;
				}
			} else if (al2 == null) {
				// they're both null -> equals -> 0
				ret = 0;
			}
			return ret;
		}

		public boolean equals(Object other) {
			// Two comparators are equal when they share the same descending flag, matching
			// hashCode.
			return (other != null && (other instanceof AgentLocationComparator && ((AgentLocationComparator) other).descending == descending));
		}

		public int hashCode() {
			return Boolean.valueOf(descending).hashCode();
		}

	}
}
