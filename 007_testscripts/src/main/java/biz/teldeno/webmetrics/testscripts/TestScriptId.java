/*
 * Identifies one version of one script as a value pair of scriptId and versionId. equals and
 * hashCode both use exactly these two fields, so equal ids hash alike and can serve as keys.
 * compareTo orders by scriptId first and versionId second, comparing each as a string.
 */
package biz.teldeno.webmetrics.testscripts;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class TestScriptId implements Comparable<TestScriptId>, Serializable {
	private String scriptId;
	private String versionId;
	
	/**
	 * Leaves both fields null; callers fill them through the setters before using hashCode, equals
	 * or compareTo.
	 */
	public TestScriptId() {
	}
	
	public TestScriptId(String scriptId, String versionId) {
		this.scriptId = scriptId;
		this.versionId = versionId;
	}

	@Override
	public int hashCode() {
		// The seeds 7 and 31 fix the hash values, so changing them changes the hash of every id.
		return(new HashCodeBuilder(7, 31).append(
				this.scriptId).append(this.versionId).toHashCode());
	}
	
	@Override
	public boolean equals(Object o) {
		// Make sure the other object is of the same type
		if(!(o instanceof TestScriptId)) {
			return false;
		}
		
		// The same reference is always equal
		if(o == this) {
			return true;
		}
		
		// Perform type cast
		TestScriptId rhs = (TestScriptId) o;
		
		// Perform the comparison
		return(
			new EqualsBuilder().
				append(this.scriptId, rhs.scriptId).
				append(this.versionId, rhs.versionId).
				isEquals()
		);
	}
	
	@Override
	public String toString() {
		return(
			new ToStringBuilder(this).
				append("scriptId", this.scriptId).
				append("versionId", this.versionId).
				toString()
		);
	}
	
	public String getScriptId() {
		return(this.scriptId);
	}
	
	/**
	 * Both fields feed hashCode, so changing either while the id sits in a hash set or map key
	 * makes it unfindable there.
	 */
	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}
	
	public String getVersionId() {
		return(this.versionId);
	}
	
	public void setVersionId( String versionId ) {
		this.versionId = versionId;
	}

	/**
	 * Null fields throw NullPointerException; versions are compared as text, so ("a","10") sorts
	 * before ("a","2") because "1" < "2".
	 */
	@Override
	public int compareTo(TestScriptId other) {
		if( other == this )
			return( 0 );
		// do the compare
		if( scriptId.compareTo(other.getScriptId()) == 0 )
			return( versionId.compareTo(other.getVersionId()) );
		else
			return( scriptId.compareTo(other.getScriptId()) );
	}
}
